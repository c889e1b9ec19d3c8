/*
 * Loads one image from a URI, a network address or a file. load checks the in-memory cache on the
 * calling thread. On a miss, a shared pool of three threads reads the bytes, from the file cache
 * for remote cacheable sources and otherwise from the source, then decodes them with downsampling
 * and tries up to retryTimes more times. The result goes through the main-thread handler to
 * deliver, which sets the ImageView and calls the listener. load should run on the main thread,
 * because it writes LATEST and the view. The setters have to come before load, since the worker
 * reads their fields.
 */
package bravevex.android.sdk.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import bravevex.android.sdk.cache.OnPermissionCallback;
import bravevex.android.sdk.download.CopyListener;
import bravevex.android.sdk.download.FileCache;
import bravevex.android.sdk.image.source.FileImageSource;
import bravevex.android.sdk.image.source.NetworkImageSource;
import bravevex.android.sdk.image.source.UriImageSource;

/**
 * 一次图片加载：先查内存缓存，再查文件缓存(仅远端图片)，最后读取数据源；
 * 在后台线程解码，在主线程设置到 ImageView 并回调。失败时按 retryTimes 重试。
 */
public class ImageRequest {

    /**
     * 解码后位图的最大边长，超过时按 2 的幂缩小采样
     */
    private static final int MAX_SIZE = 2048;

    /**
     * One pool is shared by every request, so at most three images are read and decoded at a time;
     * later loads wait in the pool's queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * 每个 ImageView 最后一次的请求，只在主线程读写
     */
    private static final Map<ImageView, ImageRequest> LATEST = new WeakHashMap<>();

    private final ImageSource source;
    private ImageView imageView;
    private int retryTimes;
    private ImageLoadListener callback;
    private Drawable emptyDrawable;
    private OnPermissionCallback memoryCache;
    private FileCache fileCache;

    public ImageRequest(Context context, Uri uri) {
        this.source = new UriImageSource(context, uri);
    }

    public ImageRequest(Context context, String url) {
        this.source = new NetworkImageSource(context, url);
    }

    public ImageRequest(File file) {
        this.source = new FileImageSource(file.getAbsolutePath());
    }

    public ImageRequest setImageView(ImageView imageView) {
        this.imageView = imageView;
        return this;
    }

    public ImageRequest setRetryTimes(Integer retryTimes) {
        // A null or negative count becomes 0, meaning one attempt and no retries; 2 allows up to
        // three attempts.
        this.retryTimes = retryTimes != null ? Math.max(0, retryTimes) : 0;
        return this;
    }

    public ImageRequest setCallback(ImageLoadListener callback) {
        this.callback = callback;
        return this;
    }

    public ImageRequest setEmptyDrawable(Drawable emptyDrawable) {
        this.emptyDrawable = emptyDrawable;
        return this;
    }

    public ImageRequest setMemoryCache(OnPermissionCallback memoryCache) {
        this.memoryCache = memoryCache;
        return this;
    }

    public ImageRequest setFileCache(FileCache fileCache) {
        this.fileCache = fileCache;
        return this;
    }

    public void load() {
        final String key = source.getCacheKey();
        Bitmap cached = memoryCache != null && source.isCacheable() ? memoryCache.get(key) : null;
        if (imageView != null) {
            // 复用的 ImageView 只接受最后一次请求的结果
            LATEST.put(imageView, this);
        }
        if (cached != null) {
            deliver(cached, null);
            return;
        }
        // The placeholder is shown only while a background load is pending, never on a
        // memory-cache hit.
        if (imageView != null && emptyDrawable != null) {
            imageView.setImageDrawable(emptyDrawable);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Throwable error = null;
                // attempt runs from 0 to retryTimes inclusive; only the last attempt's error is
                // reported.
                for (int attempt = 0; attempt <= retryTimes; attempt++) {
                    try {
                        Bitmap bitmap = decode(readBytes(key));
                        // BitmapFactory returns null for data it cannot decode, so throwing here
                        // makes that case retried and reported like a read failure.
                        if (bitmap == null) {
                            throw new IOException("cannot decode image: " + key);
                        }
                        if (memoryCache != null && source.isCacheable()) {
                            memoryCache.put(key, bitmap);
                        }
                        post(bitmap, null);
                        return;
                    } catch (Throwable t) {
                        error = t;
                    }
                }
                post(null, error);
            }
        });
    }

    private byte[] readBytes(String key) throws Exception {
        boolean useFileCache = fileCache != null && source.isRemote() && source.isCacheable();
        if (useFileCache) {
            File file = fileCache.get(key);
            // An empty cached file counts as a miss, so the image is fetched again from the
            // source.
            if (file.isFile() && file.length() > 0) {
                return toBytes(new FileInputStream(file));
            }
        }
        InputStream in = source.openStream();
        if (in == null) {
            // A null stream, as after cancel, fails this attempt; the loop can still retry it.
            throw new IOException("image request cancelled: " + key);
        }
        byte[] bytes = toBytes(in);
        if (useFileCache) {
            fileCache.put(key, new ByteArrayInputStream(bytes), bytes.length, false, new CopyListener() {
                @Override
                public boolean onBytesCopied(long totalBytesRead, long expectedLength) {
                    return true;
                }
            });
        }
        return bytes;
    }

    /**
     * Reads the stream to the end in 8 KB chunks and closes it even when reading fails.
     */
    private static byte[] toBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static Bitmap decode(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions. The sample size then doubles until both sides
        // fit MAX_SIZE: 5000x3000 gives 4, which decodes to 1250x750. Unreadable data reports -1
        // bounds, so the loop stops at 1 and the second decode returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int sampleSize = 1;
        while (options.outWidth / sampleSize > MAX_SIZE || options.outHeight / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        // New options clear inJustDecodeBounds, so the second pass actually returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private void post(final Bitmap bitmap, final Throwable error) {
        // Hands the result to the main thread, because deliver touches the ImageView and LATEST.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                deliver(bitmap, error);
            }
        });
    }

    private void deliver(Bitmap bitmap, Throwable error) {
        // A result for a view that has since been given a newer request is dropped, and the
        // listener is not called either.
        if (imageView != null && LATEST.get(imageView) != this) {
            return;
        }
        if (bitmap != null) {
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
            if (callback != null) {
                callback.onLoadingComplete(bitmap, imageView);
            }
        } else if (callback != null) {
            callback.onLoadingFailed(error, imageView);
        }
    }

    /**
     * 取消加载，数据源随后返回 null
     */
    public void cancel() {
        source.cancel();
    }
}
