package bravevex.android.sdk.eventbus;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents an event to be sent.
 */
public class Event implements Serializable {
    /**
     * Fixed serial id, so serialized events stay readable while fields are unchanged.
     */
    private static final long serialVersionUID = -9145583142097996380L;

    /**
     * event name
     */
    private final String name;

    /**
     * event data
     */
    private Map<String, Serializable> data;

    /**
     * Creates an event with given name.
     * @param name event name
     * @throws IllegalArgumentException name is null or empty
     */
    public Event(String name) {
        // Empty names are rejected too, since listeners are looked up by name.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Event name is null.");
        }
        this.name = name;
    }

    /**
     * Gets event name.
     * @return event name
     */
    public String getName() {
        return name;
    }

    /**
     * put event data
     * @param key key
     * @param value value
     * @return this event
     */
    public Event put(String key, Serializable value) {
        // The map is created on the first put, so an event without data returns null for every
        // key.
        if (data == null) {
            data = new HashMap<String, Serializable>();
        }
        // A second put with the same key replaces the value; returning this allows chained puts.
        data.put(key, value);
        return this;
    }

    /**
     * Get event data.
     * @param key key
     * @return value or null
     */
    public Serializable get(String key) {
        return data == null ? null : data.get(key);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Event:" + name);
        if (data != null) {
            sb.append("," + data.toString());
        }
        return sb.toString();
    }
}
