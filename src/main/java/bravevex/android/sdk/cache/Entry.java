/*
 * Pairs a cache key with its raw body bytes; the constructor keeps the array as given and does not
 * copy it.
 */
package bravevex.android.sdk.cache;

/**
 * 缓存实体：缓存键及其数据
 */
public class Entry {

    private final String key;
    private final byte[] body;

    public Entry(String key, byte[] body) {
        this.key = key;
        this.body = body;
    }

    public String getKey() {
        return key;
    }

    public byte[] getBody() {
        return body;
    }
}
