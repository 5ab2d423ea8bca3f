package app.settings;

/**
 * Hands the outcome of a request to whoever waits for it.
 */
public interface ResponseDelivery {

    void postResponse(Request<?, ?> request, Object response);

    void postError(Request<?, ?> request, Throwable error);
}
