package app.settings;

import java.nio.charset.Charset;

/**
 * Parameters every archive task takes: the charset of the entry names.
 */
public abstract class TaskParameters {

    protected Charset charset;

    protected TaskParameters(Charset charset) {
        this.charset = charset;
    }
}
