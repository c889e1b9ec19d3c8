/*
 * Picks one of three loading paths for an image source string and configures an ImageRequest for
 * it, each showing the same placeholder drawable and using the activity's memory cache. Strings
 * starting with "/" load as files, strings with a scheme other than http or https load as URIs,
 * and everything else, including http links and relative strings, loads as a network address. The
 * "Quietly" variants wrap the same calls with a listener that only shows a toast on failure when
 * quiet is false.
 */
package bravevex.lonicera.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import bravevex.android.sdk.image.ImageLoadListener;
import bravevex.android.sdk.image.ImageRequest;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;

/**
 * 图片加载工具类
 */
public class ImageLoader {

    /**
     * Builds the request from the application instance rather than the activity and sets no file
     * cache, so URI images are held only in the memory cache.
     */
    private static void loadUri(final BaseActivity activity, Uri uri, ImageView imageView, Integer retryTimes, ImageLoadListener callback) {
        new ImageRequest(LoniceraApplication.getInstance(), uri).setRetryTimes(retryTimes).setCallback(callback)
                .setEmptyDrawable(activity.getResources().getDrawable(R.drawable.skin_content_press_background_round)).setMemoryCache(activity.getImageCache())
                .setImageView(imageView).load();
    }

    /**
     * Returns true only when the string parses with a scheme other than http or https; empty input gives false.
     */
    private static boolean isUrl(String src) {
        if (TextUtils.isEmpty(src)) {
            return false;
        }
        Uri uri = Uri.parse(src);
        String scheme = uri.getScheme();
        return !uri.isRelative() && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
    }

    /**
     * 加载网络图片
     */
    public static void loadNetworkImage(final BaseActivity activity, String url, ImageView imageView, Integer retryTimes, ImageLoadListener callback) {
        // This is the only path that also sets the activity's file cache alongside the memory
        // cache.
        new ImageRequest(activity, url)
                .setImageView(imageView)
                .setRetryTimes(retryTimes)
                .setCallback(callback)
                .setMemoryCache(activity.getImageCache())
                .setFileCache(activity.getFileCache())
                .setEmptyDrawable(activity.getResources().getDrawable(R.drawable.skin_content_press_background_round))
                .load();
    }

    /**
     * The success callback does nothing; a failure shows the com_error_loading_image toast unless
     * quiet is true.
     */
    public static void loadNetworkImageQuietly(final BaseActivity activity, String url, ImageView imageView, Integer retryTimes, final boolean quiet) {
        loadNetworkImage(activity, url, imageView, retryTimes, new ImageLoadListener() {
            @Override
            public void onLoadingComplete(Bitmap bitmap, View view) {

            }

            @Override
            public void onLoadingFailed(Throwable throwable, View view) {
                if (!quiet) {
                    activity.showToastRes(R.string.com_error_loading_image);
                }
            }
        });
    }

    private static void loadFileImage(final BaseActivity activity, String filepath, ImageView imageView, Integer retryTimes, ImageLoadListener callback) {
        // File images get a memory cache but no file cache, and the request is built from a File
        // rather than a context.
        new ImageRequest(new File(filepath)).setRetryTimes(retryTimes).setCallback(callback)
                .setEmptyDrawable(activity.getResources().getDrawable(R.drawable.skin_content_press_background_round))
                .setMemoryCache(activity.getImageCache())
                .setImageView(imageView).load();
    }

    private static void loadFileImageQuietly(final BaseActivity activity, String filepath, ImageView imageView, Integer retryTimes, final boolean quiet) {
        loadFileImage(activity, filepath, imageView, retryTimes, new ImageLoadListener() {
            @Override
            public void onLoadingComplete(Bitmap bitmap, View view) {

            }

            @Override
            public void onLoadingFailed(Throwable throwable, View view) {
                if (!quiet) {
                    activity.showToastRes(R.string.com_error_loading_image);
                }
            }
        });
    }

    private static void loadUriImageQuietly(final BaseActivity activity, String url, ImageView imageView, Integer retryTimes, final boolean quiet) {
        loadUri(activity, Uri.parse(url), imageView, retryTimes, new ImageLoadListener() {
            @Override
            public void onLoadingComplete(Bitmap bitmap, View view) {

            }

            @Override
            public void onLoadingFailed(Throwable throwable, View view) {
                if (!quiet) {
                    activity.showToastRes(R.string.com_error_loading_image);
                }
            }
        });
    }

    public static void loadImage(BaseActivity activity, String src, ImageView icon, Integer retryTimes, ImageLoadListener callback) {
        if (src.startsWith("/")) { //本地文件
            loadFileImage(activity, src, icon, retryTimes, callback);
        } else if (isUrl(src)) { //URI
            loadUri(activity, Uri.parse(src), icon, retryTimes, callback);
        } else { //网络地址
            loadNetworkImage(activity, src, icon, retryTimes, callback);
        }
    }

    /**
     * Follows the same three-way choice as loadImage, but each branch supplies its own
     * toast-on-failure listener instead of taking one from the caller.
     */
    public static void loadImageQuietly(BaseActivity activity, String src, ImageView icon, Integer retryTimes, boolean quiet) {
        if (src.startsWith("/")) { //本地文件
            loadFileImageQuietly(activity, src, icon, retryTimes, quiet);
        } else if (isUrl(src)) { //URI
            loadUriImageQuietly(activity, src, icon, retryTimes, quiet);
        } else { //网络地址
            loadNetworkImageQuietly(activity, src, icon, retryTimes, quiet);
        }
    }
}
