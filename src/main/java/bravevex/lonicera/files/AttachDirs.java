/*
 * Returns the attach_files folder under the app's private files directory, creating it and any
 * missing parents first.
 */
package bravevex.lonicera.files;

import android.content.Context;

import java.io.File;

public class AttachDirs {

    public static File getAttachDir(Context context) {
        File accountImageDir = new File(context.getFilesDir(), "attach_files");
        if (!accountImageDir.exists()) {
            accountImageDir.mkdirs();
        }

        return accountImageDir;
    }
}
