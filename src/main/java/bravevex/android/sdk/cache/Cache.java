package bravevex.android.sdk.cache;

/**
 * 缓存接口
 */
public interface Cache {

    /**
     * 初始化缓存
     */
    void initialize();

    /**
     * 从缓存中获取指定键的Entry
     *
     * @param key 缓存键
     * @return 若缓存中存在，返回指定键的Entry；若不存在，则返回null
     */
    Entry get(String key);

    /**
     * 往缓存中放入指定键的Entry
     *
     * @param key   缓存键
     * @param entry 缓存实体
     */
    void put(String key, Entry entry);

    /**
     * 从缓存中删除指定键的Entry（如果存在的话）
     *
     * @param key 缓存键
     */
    void remove(String key);

    /**
     * 从缓存中清空所有的Entry
     */
    void clear();

    /**
     * 获取整个缓存的大小
     *
     * @return 返回缓存大小，单位：字节
     */
    long getCacheSize();

    /**
     * 使得缓存中指定键的Entry失效
     *
     * @param key 缓存键
     */
    void invalidate(String key);
}
