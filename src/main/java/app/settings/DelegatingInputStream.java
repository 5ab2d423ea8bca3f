/*
 * Forwards reads, close, attachStream and buffer lookup to a wrapped EntryDataStream, so
 * subclasses can add behavior on top of that source. Every read overload ends in the
 * three-argument read, which passes straight to the source. The one-byte read goes through the
 * array read using a reused one-element array.
 */
package app.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * A delegating input stream reads data from another stream.
 */
abstract class DelegatingInputStream extends InputStream {

    private EntryDataStream source;
    protected byte[] singleByte = new byte[1];

    public DelegatingInputStream(EntryDataStream source) {
        this.source = source;
    }

    public void attachStream(InputStream stream) throws IOException {
        source.attachStream(stream);
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    protected byte[] getBuffer() {
        return source.getBuffer();
    }

    @Override
    public int read() throws IOException {
        // Reads through the shared one-element array, so the single-byte path and the array path
        // return the same data; -1 means the end of the stream.
        int readCnt = read(singleByte);
        if (readCnt == -1) {
            return -1;
        }

        // Masking with 0xff turns a byte such as 0xFF into 255 rather than -1, which keeps it
        // apart from the end-of-stream value.
        return singleByte[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        return source.read(buffer, off, len);
    }

    public void setPushback(PushbackInputStream stream) throws IOException {
    }
}
