/*
 * Stand-in for the AI service that suggests serial-number prefixes for category names. The model
 * behind it is not available, so every request answers that the service is unavailable
 * (NameServiceCallback.onFailure), as the real service does when it cannot answer.
 */
package bravevex.lonicera.ai;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class CategoryNameService {

    public static void fetch(List<String> names, final NameServiceCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure("category name service unavailable");
            }
        });
    }
}
