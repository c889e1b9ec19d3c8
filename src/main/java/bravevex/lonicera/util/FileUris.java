/*
 * Builds a Uri for a local file: from Android N on through the FileProvider authority
 * bravevex.lonicera.fileprovider, and on older releases as a plain file Uri.
 */
package bravevex.lonicera.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUris {

    public static Uri getFileUri(Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "bravevex.lonicera.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

}
