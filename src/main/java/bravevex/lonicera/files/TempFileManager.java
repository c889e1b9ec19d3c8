/*
 * Manages a temp folder under the app's private files directory: copying a file into it by name,
 * handing out named or randomly named files, and making named subfolders. Each method rebuilds the
 * folder path and creates it when needed, so they work in any order, even after clear has deleted
 * the whole folder.
 */
package bravevex.lonicera.files;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import bravevex.lonicera.utils.FileUtils;
import bravevex.lonicera.util.FileIoUtils;
import bravevex.lonicera.util.IdGenerator;

/**
 * 临时文件管理
 */
public class TempFileManager {

    public static void putFile(Context context, String name, String filePath) throws Exception {
        File tempDir = new File(context.getFilesDir(), "temp");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        // Copies the bytes of the file at filePath into temp/name, throwing if the source cannot
        // be opened.
        FileIoUtils.writeStream(new File(tempDir, name), new FileInputStream(filePath), false);
    }

    public static File getFile(Context context, String name) {
        File tempDir = new File(context.getFilesDir(), "temp");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return new File(tempDir, name);
    }

    public static File getRandomFile(Context context, String postfix) {
        File tempDir = new File(context.getFilesDir(), "temp");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        // Only the name is produced, for example "<id>.jpg" for postfix "jpg"; no file is created
        // on disk.
        return new File(tempDir, IdGenerator.generate() + "." + postfix);
    }

    /**
     * A folder of that name in the temp folder, made if missing; clear removes it too.
     */
    public static File getTempDir(Context context, String name) {
        // mkdirs on the subfolder also makes temp itself when it is missing.
        File dir = new File(new File(context.getFilesDir(), "temp"), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static void clear(Context context) {
        File tempDir = new File(context.getFilesDir(), "temp");
        if (tempDir.exists()) {
            try {
                // An IOException while deleting is printed and not rethrown, so the caller cannot
                // tell whether the folder is gone.
                FileUtils.deleteFile(tempDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
