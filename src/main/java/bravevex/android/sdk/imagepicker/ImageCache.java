/*
 * Builds unique JPEG file URIs inside one folder on external storage and deletes that folder with
 * its contents. generateUri creates the folder on demand before naming a file in it, and
 * clearCache removes the files first and then the folder.
 */
package bravevex.android.sdk.imagepicker;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class ImageCache {
    public final static String TAG = ImageCache.class.getName();
    public final static String CACHE_FOLDER = "image_selector_cache";

    public static Uri generateUri() {
        File uriFileDir = new File(Environment.getExternalStorageDirectory() + File.separator + CACHE_FOLDER);
        if (!uriFileDir.exists()) {
            try {
                // Creation failure is only logged, never thrown, so a URI is still returned.
                boolean result = uriFileDir.mkdir();
                Log.d(TAG, "generateUri " + uriFileDir + " result: " + (result ? "succeeded" : "failed"));
            } catch (Exception e) {
                Log.e(TAG, "generateUri failed: " + uriFileDir, e);
            }
        }

        // The name comes from the current millisecond, so two calls within the same millisecond
        // yield the same path.
        return Uri.fromFile(uriFileDir).buildUpon().appendPath("image-" + System.currentTimeMillis() + ".jpg").build();

    }

    public static void clearCache() {
        File uriFileDir = new File(Environment.getExternalStorageDirectory() + File.separator + CACHE_FOLDER);
        if (!uriFileDir.exists() || uriFileDir.listFiles() == null)
            return;
        // Only direct entries are deleted, so the folder delete below fails if a non-empty
        // subfolder remains.
        for (File file : uriFileDir.listFiles()) {
            boolean result = file.delete();
            Log.d(TAG, "Delete " + file.getAbsolutePath() + (result ? " succeeded" : " failed"));
        }

        boolean result = uriFileDir.delete();
        Log.d(TAG, "Delete " + uriFileDir.getAbsolutePath() + (result ? " succeeded" : " failed"));
    }
}
