package app.settings;

/**
 * A request with parameters of type P and a result of type R, run off the main thread by a
 * RequestDispatcher.
 */
public abstract class Request<P, R> {

    private volatile boolean canceled;

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Called once the request is done, delivered or dropped; a subclass releases here what it holds.
     */
    public void finish() {
    }

    /**
     * Does the work of the request; runs on a worker thread.
     */
    protected abstract R perform() throws Exception;
}
