package app.settings;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

/**
 * Automatically catch every I/O exception thrown by the underlying sink and report it to
 * {@link #onSinkError}.
 */
class SafeForwardingSink extends ForwardingSink {

    private boolean failed;

    SafeForwardingSink(Sink delegate) {
        super(delegate);
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
        // After a failure, the bytes are still consumed from the source, so the caller's buffer
        // drains as if written.
        if (failed) {
            source.skip(byteCount);
            return;
        }
        try {
            super.write(source, byteCount);
        } catch (IOException e) {
            // Only the first exception is reported. It is not rethrown, and later calls do
            // nothing.
            failed = true;
            onSinkError(e);
        }
    }

    @Override
    public void close() throws IOException {
        // Once failed, close and flush never reach the delegate.
        if (failed) {
            return;
        }
        try {
            super.close();
        } catch (IOException e) {
            failed = true;
            onSinkError(e);
        }
    }

    @Override
    public void flush() throws IOException {
        if (failed) {
            return;
        }
        try {
            super.flush();
        } catch (IOException e) {
            failed = true;
            onSinkError(e);
        }
    }

    /**
     * Called after an I/O exception was thrown when sending data to the delegate. Any further method
     * calls on this sink will have no effect and will not be executed.
     */
    protected void onSinkError(IOException e) {
        // Subclasses are expected to override this
        throw null;
    }

}
