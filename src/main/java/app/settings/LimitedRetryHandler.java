/*
 * Error handler that swallows the first maxRetries errors and rethrows later ones. With 2 retries
 * the third onError call throws, and the default of 0 throws on the first call; the count is never
 * reset.
 */
package app.settings;

public class LimitedRetryHandler implements ErrorHandler
{
    private final int maxRetries;
    private int retryCount;

    public LimitedRetryHandler() {
        this(0);
    }

    public LimitedRetryHandler(int retries) {
        this.maxRetries = retries;
    }

    @Override
    public void onError(Throwable t)
        throws Throwable
    {
        retryCount++;
        if (!shouldRetry()) {
            throw t;
        }
    }

    protected boolean shouldRetry() {
        return (retryCount <= maxRetries);
    }
}
