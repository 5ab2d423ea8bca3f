package app.settings;

/**
 * Hands the analytics service's callbacks to its event processor.
 */
public class ServiceCallbackAdapter {

    private final ServiceCallbacks callbacks;

    public ServiceCallbackAdapter(ServiceCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
