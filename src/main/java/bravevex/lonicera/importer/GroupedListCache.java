/*
 * Holds lists of items grouped under integer keys in two insertion-ordered maps, plus a version
 * counter and a position. Callers fill the maps through the getters, which return the live maps
 * rather than copies; getItem and getList read only the primary map. advance bumps the version and
 * resets position to 0.
 */
package bravevex.lonicera.importer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 分组对象cache
 */
public class GroupedListCache<V> {
    protected final Map<Integer, List<V>> primaryLists = new LinkedHashMap<>();
    protected final Map<Integer, List<V>> secondaryLists = new LinkedHashMap<>();
    protected int version = 0;
    /**
     * Nothing here moves position forward; only advance changes it, setting it back to 0.
     */
    protected int position = 0;

    /**
     * Returns null when no list exists for listPosition or itemPosition is past its end.
     */
    public V getItem(int listPosition, int itemPosition) {
        List<V> list = primaryLists.get(listPosition);
        if (list == null || list.isEmpty() || list.size() <= itemPosition) {
            return null;
        }

        return list.get(itemPosition);
    }

    public List<V> getList(int position) {
        return primaryLists.get(position);
    }

    public void advance() {
        version++;
        position = 0;
    }

    public int getVersion() {
        return version;
    }

    public int getPosition() {
        return position;
    }

    public Map<Integer, List<V>> getPrimaryLists() {
        return primaryLists;
    }

    public Map<Integer, List<V>> getSecondaryLists() {
        return secondaryLists;
    }
}
