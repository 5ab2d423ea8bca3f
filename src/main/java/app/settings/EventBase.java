package app.settings;

/**
 * Base type of the traced network events.
 */
public abstract class EventBase {

    EventBase() {
    }
}
