/*
 * Declares what an image loader needs from a source: its bytes as a stream, a cache key, flags for
 * caching, network and remoteness, and a way to cancel.
 */
package bravevex.android.sdk.image;

import java.io.InputStream;

/**
 * 图片数据源
 */
public interface ImageSource {

    /**
     * 打开图片数据流；已取消时返回 null
     */
    InputStream openStream() throws Exception;

    String getCacheKey();

    boolean isCacheable();

    boolean needsNetwork();

    /**
     * 数据是否来自远端，远端的数据会写入文件缓存
     */
    boolean isRemote();

    void cancel();
}
