/*
 * Base for output streams that write to an ArchiveSink, with an encoder that the subclass's
 * createEncoder builds during construction. Only write(byte[], int, int) passes data through
 * encoder.encryptData before the same range goes to the sink; write(int), write(byte[]) and
 * writeRaw send bytes as given. close closes the sink, flushSink closes its current entry, and
 * getBytesWritten reports the sink's count.
 */
package app.settings;

import java.io.IOException;
import java.io.OutputStream;

abstract class EncryptedOutputStream<T extends Encoder> extends OutputStream {
    private T encoder;
    private ArchiveSink sink;

    public EncryptedOutputStream(ArchiveSink sink, EncryptionParams cipherParameters, char password[]) throws IOException, CryptoException{
        this.sink = sink;

        encoder = createEncoder(sink, cipherParameters, password);
    }

    public void flushSink() throws IOException {
        sink.closeEntry();
    }

    @Override
    public void close() throws IOException {
        sink.close();
    }

    protected T getEncoder(){
        return encoder;
    }

    public long getBytesWritten(){
        return sink.getBytesWritten();
    }

    public void writeRaw(byte[] buffer) throws IOException {
        sink.write(buffer);
    }

    @Override
    public void write(int b) throws IOException {
        sink.write(b);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        sink.write(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        encoder.encryptData(buffer, offset, count);
        sink.write(buffer, offset, count);
    }

    protected abstract T createEncoder(OutputStream sink, EncryptionParams cipherParameters, char password[]) throws IOException, CryptoException;
}
