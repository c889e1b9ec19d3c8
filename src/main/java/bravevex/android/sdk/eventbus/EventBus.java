package bravevex.android.sdk.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A KISS local event bus. it is used to send a local event message. 
 */
public class EventBus {
    private static volatile EventBus instance;
    private final Map<String, List<EventListener>> listenerMap = new HashMap<String, List<EventListener>>();
    /**
     * Bound to the main looper, so listeners always run on the UI thread, whatever thread sends.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Double-checked lazy creation; volatile makes the fully built bus visible to other threads.
     */
    public static EventBus getInstance() {
        if (instance == null) {
            synchronized (EventBus.class) {
                if (instance == null) {
                    instance = new EventBus();
                }
            }
        }
        return instance;
    }

    /**
     * register the receiver
     * @param name event name
     * @param listener receiver
     * @throws NullPointerException one of the parameter is null
     */
    public void register(String name, EventListener listener) {
        // Empty names also throw NullPointerException, matching Event, which rejects them on send.
        if (TextUtils.isEmpty(name)) {
            throw new NullPointerException("name is null.");
        }
        if (listener == null) {
            throw new NullPointerException("listener is null.");
        }
        synchronized(listenerMap) {
            List<EventListener> listeners = listenerMap.get(name);
            if (listeners == null) {
                listeners = new ArrayList<EventListener>();
                listenerMap.put(name, listeners);
            }
            // No duplicate check: a listener registered twice receives each event twice.
            listeners.add(listener);
        }
    }

    /**
     * remove a event receiver
     * @param name target event name.
     * @param listener receiver.
     */
    public void unregister(String name, EventListener listener) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (listener == null) {
            return;
        }

        synchronized(listenerMap) {
            List<EventListener> listeners = listenerMap.get(name);
            if (listeners != null) {
                // Removes only the first match; the name's list stays in the map even when empty.
                listeners.remove(listener);
            }
        }
    }

    /**
     * remove all event receivers
     * @param name target event name.
     */
    public void unregisterAll(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        synchronized(listenerMap) {
            listenerMap.remove(name);            
        }
    }

    /**
     * remove all event receivers
     */
    public void clear() {
        synchronized(listenerMap) {
            listenerMap.clear();          
        }
    }

    /**
     * send an event
     * @param name event name
     */
    public void sendEvent(String name) {
        // An empty name throws IllegalArgumentException from Event.
        Event event = new Event(name);
        sendEvent(event);
    }

    /**
     * send an event
     * @param event target event
     * @throws NullPointerException event is null
     */
    public void sendEvent(Event event) {
        if (event == null) {
            throw new NullPointerException("event is null.");
        }
        List<EventListener> listeners;
        synchronized (listenerMap) {
            listeners = listenerMap.get(event.getName());
            if (listeners != null) {
                listeners = new ArrayList<EventListener>(listeners);
            }
        }
        // Events with no listeners are dropped; later registrants never see them.
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            final EventListener listener = listeners.get(i);
            // Delivery is posted, so onReceive runs after sendEvent returns, in send order.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(event);
                }
            });
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        listenerMap.clear();
    }
}
