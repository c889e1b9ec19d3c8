package bravevex.android.sdk.imagepicker;

import android.net.Uri;

/**
 * Handle result from {@link ImagePicker} such as cropping or selection errors
 */
public interface ImageResultListener {

    /**
     * Called when an error occurs
     *
     * @param message error message
     */
    void onError(String message);

    /**
     * Called when an image is picked successfully
     *
     * @param resultUri the uri of the picked image
     */
    void onSuccess(Uri resultUri);

    /**
     * Called when an image picking is cancelled
     */
    void onCancel();
}
