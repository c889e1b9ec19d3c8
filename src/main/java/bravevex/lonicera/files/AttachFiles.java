package bravevex.lonicera.files;

import android.content.Context;

import java.io.File;

import bravevex.lonicera.util.StorageDirs;

public class AttachFiles {


    public static File getAttachFile(Context context, String fileName) {
        File dir = StorageDirs.getAttachDir(context);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }


}
