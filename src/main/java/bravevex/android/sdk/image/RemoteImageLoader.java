/*
 * Offers static shortcuts that each build an ImageRequest and set its target ImageView and one
 * cache, then start it with load(). The request does all of the loading.
 */
package bravevex.android.sdk.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import bravevex.android.sdk.cache.OnPermissionCallback;
import bravevex.android.sdk.download.FileCache;

/**
 * 把图片异步加载到 ImageView 的便捷方法，见 ImageRequest
 */
public class RemoteImageLoader {

    /**
     * 加载服务器上的图片，使用内存缓存
     */
    public static void load(Context context, String url, ImageView imageView, OnPermissionCallback memoryCache) {
        // Only a memory cache is set here; the file-cache overload below differs only in which
        // setter it calls.
        new ImageRequest(context, url).setImageView(imageView).setMemoryCache(memoryCache).load();
    }

    /**
     * 加载服务器上的图片，使用文件缓存
     */
    public static void load(Context context, String url, ImageView imageView, FileCache fileCache) {
        new ImageRequest(context, url).setImageView(imageView).setFileCache(fileCache).load();
    }

    /**
     * 加载本机的图片，加载完成前显示 emptyDrawable
     */
    public static void load(Context context, Uri uri, ImageView imageView, Integer retryTimes,
                            Drawable emptyDrawable, OnPermissionCallback memoryCache) {
        // Unlike the url overloads, this one takes a Uri and also sets a retry count and the
        // drawable shown before loading ends.
        new ImageRequest(context, uri).setImageView(imageView).setRetryTimes(retryTimes)
                .setEmptyDrawable(emptyDrawable).setMemoryCache(memoryCache).load();
    }
}
