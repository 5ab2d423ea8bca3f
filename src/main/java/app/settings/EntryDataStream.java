package app.settings;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data of one archive entry from an underlying stream, keeping the raw bytes last read.
 */
public abstract class EntryDataStream extends InputStream {

    public abstract void attachStream(InputStream stream) throws IOException;

    public abstract byte[] getBuffer();
}
