/*
 * Stores values under a row key and a column key as a map of per-row HashMaps, creating a row's
 * inner map on its first put. Lookups give null or false when the row is absent, and equality and
 * hash codes come from the nested maps.
 */
package bravevex.lonicera.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 支持两个key的Map
 */
public class TwoKeyMap<R, C, V> implements Serializable {
    private final Map<R, Map<C, V>> table;
    /**
     * Initial capacity of each new row map; the no-arg constructor's -1, or any value up to 0,
     * means the HashMap default.
     */
    private final int innerCapacity;

    public TwoKeyMap() {
        this.innerCapacity = -1;
        this.table = new HashMap<>();
    }

    public TwoKeyMap(int capacity, int innerCapacity) {
        this.innerCapacity = innerCapacity;
        this.table = new HashMap<>(capacity);
    }

    /**
     * 获取指定key对应的value
     */
    public V get(R rowKey, C colKey) {
        Map<C, V> map = table.get(rowKey);
        if (map == null) {
            return null;
        }

        return map.get(colKey);
    }

    /**
     * 全部数据：行键对应的 map
     */
    public Map<R, Map<C, V>> toMap() {
        // Returns the internal table itself, so changes made through it change this map.
        return table;
    }

    /**
     * 返回指定key（rowKey）对应的map
     */
    public Map<C, V> row(R rowKey) {
        // Null if the row has never been put; otherwise the live inner map.
        return table.get(rowKey);
    }

    /**
     * 存放数据
     */
    public void put(R rowKey, C colKey, V value) {
        Map<C, V> map = table.get(rowKey);
        if (map == null) {
            if (innerCapacity > 0) {
                map = new HashMap<>(innerCapacity);
            } else {
                map = new HashMap<>();
            }
            table.put(rowKey, map);
        }

        map.put(colKey, value);
    }

    /**
     * 是否为空
     */
    public boolean isEmpty() {
        return table.isEmpty();
    }

    /**
     * 是否包含指定的两个key
     *
     * @param rowKey rowkey
     * @param colKey colkey
     */
    public boolean containsKey(R rowKey, C colKey) {
        Map<C, V> map = table.get(rowKey);
        if (map == null) {
            return false;
        }

        return map.containsKey(colKey);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        TwoKeyMap<?, ?, ?> map = (TwoKeyMap<?, ?, ?>) obj;
        return table.equals(map.table);
    }

    @Override
    public int hashCode() {
        return table.hashCode();
    }
}
