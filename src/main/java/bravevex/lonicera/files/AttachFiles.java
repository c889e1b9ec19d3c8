/*
 * Builds a File for a name inside the attachment folder; the file itself is not created.
 */
package bravevex.lonicera.files;

import android.content.Context;

import java.io.File;


public class AttachFiles {


    public static File getAttachFile(Context context, String fileName) {
        File dir = AttachDirs.getAttachDir(context);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }


}
