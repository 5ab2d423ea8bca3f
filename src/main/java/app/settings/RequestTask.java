package app.settings;

/**
 * Runs one request on a worker thread and delivers its result or its error, unless it was cancelled
 * in the meantime; the request is finished either way.
 */
class RequestTask implements Runnable {

    private final Request<?, ?> request;
    private final ResponseDelivery delivery;

    RequestTask(Request<?, ?> request, ResponseDelivery delivery) {
        this.request = request;
        this.delivery = delivery;
    }

    @Override
    public void run() {
        try {
            Object response = request.perform();
            if (!request.isCanceled()) {
                delivery.postResponse(request, response);
            }
        } catch (Throwable error) {
            if (!request.isCanceled()) {
                delivery.postError(request, error);
            }
        } finally {
            request.finish();
        }
    }
}
