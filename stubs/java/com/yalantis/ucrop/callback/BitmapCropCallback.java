/*
 * Small replacement for uCrop (not served by Maven Central): the result callback of
 * UCropView.cropAndSaveImage.
 */
package com.yalantis.ucrop.callback;

import android.net.Uri;

public interface BitmapCropCallback {

    void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight);

    void onCropFailure(Throwable t);
}
