package app.settings;

/**
 * Context the providers are built from; it logs, when enabled, with a prefix, a tag and a message format
 * chosen by the subclass.
 */
public abstract class ProviderContext {

    protected final boolean enabled;

    protected ProviderContext(boolean enabled) {
        this.enabled = enabled;
    }

    protected abstract String getPrefix();

    protected abstract String getTag();

    protected abstract String formatMessage(String message, Object[] args);
}
