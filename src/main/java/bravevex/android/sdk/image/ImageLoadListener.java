/*
 * Receives the loaded bitmap or the error together with the target view, which may be null.
 */
package bravevex.android.sdk.image;

import android.graphics.Bitmap;
import android.view.View;

/**
 * 图片加载结果的回调，在主线程调用
 */
public interface ImageLoadListener {

    void onLoadingComplete(Bitmap bitmap, View view);

    void onLoadingFailed(Throwable throwable, View view);
}
