/*
 * Builds a new image path in the image-picker storage folder and creates the folder if it is
 * absent; the file itself is not created.
 */
package bravevex.android.sdk.imagepicker;

import android.content.Context;

import java.io.File;

import bravevex.lonicera.util.StorageDirs;

public class ImageFileFactory {

    public static final String TAG = "bravevex.android.sdk.j.b";

    public static File createImageFile(Context context) {
        File folder = StorageDirs.getImagePickerDir(context);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // Two calls within the same millisecond get the same name.
        String filename = "image-" + System.currentTimeMillis() + ".jpg";
        return new File(folder, filename);
    }

}
