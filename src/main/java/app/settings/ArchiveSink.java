package app.settings;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output of the entries of an archive.
 */
public abstract class ArchiveSink extends OutputStream {

    /**
     * Ends the current entry; the stream stays open for the next one.
     */
    public abstract void closeEntry() throws IOException;

    public abstract long getBytesWritten();
}
