package app.settings;

import java.io.IOException;

/**
 * A zip archive that cannot be read or changed as asked.
 */
public class ZipException extends IOException {

    public ZipException(String message) {
        super(message);
    }
}
