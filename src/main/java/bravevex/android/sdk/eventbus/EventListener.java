package bravevex.android.sdk.eventbus;

/**
 * Defines methods that are called when the event is receiving.
 */
public interface EventListener {

    /**
     * Invoked on event received
     * @param event the event
     */
    void onEvent(Event event);
}
