package bravevex.lonicera.net.image;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The local copies of images downloaded from the server, one file per image id.
 */
public class ImageStore {

    public static File getFile(Context context, String imageId) {
        File dir = new File(context.getFilesDir(), "images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            return new File(dir, URLEncoder.encode(imageId, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes the local copy of an image; an empty id or a missing file is ignored.
     */
    public static void remove(Context context, String imageId) {
        if (TextUtils.isEmpty(imageId)) {
            return;
        }
        File file = getFile(context, imageId);
        if (file.exists()) {
            file.delete();
        }
    }
}
