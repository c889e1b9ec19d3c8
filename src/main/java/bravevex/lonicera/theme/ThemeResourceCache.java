/*
 * A process-wide static map that both ThemeLayoutInflaterFactory and ThemedResources fill and
 * read. A stored 0 records that no themed variant exists, while null means the pair has not been
 * looked up yet.
 */
package bravevex.lonicera.theme;

import bravevex.lonicera.util.TwoKeyMap;

/**
 * 为了加快获取皮肤资源，缓存获取过的原始资源ID和对应的某个主题风格下的资源ID
 */
public class ThemeResourceCache {
    /**
     * key1：原始资源ID
     * key2：主题风格key
     * value：key1和key2组成的组合对应的主题风格下的某资源ID
     */
    private static TwoKeyMap<Integer, String, Integer> cache = new TwoKeyMap<Integer, String, Integer>(64, 1);

    public static Integer getCachedId(int id, String skinKey) {
        return cache.get(id, skinKey);
    }

    public static void putCachedId(int id, String skinKey, int themedId) {
        cache.put(id, skinKey, themedId);
    }
}
