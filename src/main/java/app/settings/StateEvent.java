package app.settings;

/**
 * An event of a task whose state changes until it finishes; a Listener hears of both.
 */
public class StateEvent {

    public interface Listener {

        void onStateChanged(StateEvent e);

        void onFinished(StateEvent e);
    }
}
