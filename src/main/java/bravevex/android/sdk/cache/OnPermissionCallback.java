/*
 * Keeps bitmaps in an Android LruCache whose size is measured in bytes through getByteCount rather
 * than in entries. get, put and remove check for a null key first, because LruCache rejects null
 * keys; a null bitmap is dropped silently.
 */
package bravevex.android.sdk.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片的内存缓存，按位图占用的字节数计算大小，超出上限时淘汰最久未用的图片
 */
public class OnPermissionCallback {

    private final LruCache<String, Bitmap> cache;

    /**
     * @param maxBytes 缓存上限，单位：字节
     */
    public OnPermissionCallback(long maxBytes) {
        // LruCache takes an int limit and rejects a non-positive one, so maxBytes is clamped to
        // 1..Integer.MAX_VALUE; 0 becomes 1, and 5 GB becomes Integer.MAX_VALUE.
        cache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Math.max(1, maxBytes))) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public Bitmap get(String key) {
        return key == null ? null : cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    public void remove(String key) {
        if (key != null) {
            cache.remove(key);
        }
    }

    public void clear() {
        cache.evictAll();
    }
}
