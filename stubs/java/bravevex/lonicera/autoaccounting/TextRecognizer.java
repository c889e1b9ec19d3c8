/*
 * Stand-in for the OCR text recogniser, which is an outside engine that this build does not have.
 * It reads no text: every request reports an error on the main thread, so callers go on with their
 * no-text path.
 */
package bravevex.lonicera.autoaccounting;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public class TextRecognizer {

    public interface Callback {
        void onSuccess(String text);

        void onError(Throwable t);
    }

    public static void recognize(Bitmap bitmap, final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new UnsupportedOperationException("No text recognition engine"));
            }
        });
    }
}
