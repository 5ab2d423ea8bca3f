/*
 * Holds shared constants: the UTF-8 Charset and the platform's file separator string.
 */
package app.settings;

import java.io.File;
import java.nio.charset.Charset;

public final class FileConstants {
    public static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * SEPARATOR of files.
     */
    public static final String SEPARATOR = File.separator;
}
