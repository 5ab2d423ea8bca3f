/*
 * No-op StateEvent.Listener base; subclasses override only the callbacks they need.
 */
package app.settings;

public abstract class EventListenerAdapter implements StateEvent.Listener {

	@Override
	public void onFinished(StateEvent e) {
	}

	@Override
	public void onStateChanged(StateEvent e) {
	}

}
