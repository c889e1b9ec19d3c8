/*
 * Receives one image pick outcome: ready URI, failure message, or cancellation.
 */
package bravevex.android.sdk.imagepicker;

import android.net.Uri;

public interface OnImageReadyListener {
    public void onImageReady(Uri uri);

    public void onFailed(String message);

    public void onCancel();
}
