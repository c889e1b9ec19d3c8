/*
 * A LinkedHashMap that also reads a key or value by insertion position.
 */
package bravevex.lonicera.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 保持插入顺序的 Map，可按位置取键和值
 */
public class OrderedMap<K, V> extends LinkedHashMap<K, V> {

    public K keyAt(int index) {
        // Copies all keys on each call, so a lookup costs linear time; an index out of range
        // throws.
        return new ArrayList<>(keySet()).get(index);
    }

    public V valueAt(int index) {
        return new ArrayList<>(values()).get(index);
    }
}
