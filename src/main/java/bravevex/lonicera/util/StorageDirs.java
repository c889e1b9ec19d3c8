/*
 * Resolves app-specific directories: named subfolders of the external files storage, plus a
 * per-group folder under internal storage for widget images.
 */
package bravevex.lonicera.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageDirs {
    public static File getDownloadDir(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, and these methods
        // pass that null on.
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    public static File getImagePickerDir(Context context) {
        return context.getExternalFilesDir("Image_Picker");
    }

    public static File getTempDir(Context context) {
        return context.getExternalFilesDir("Temp");
    }

    public static File getBackupDir(Context context) {
        return context.getExternalFilesDir("Backup");
    }

    public static File getExportDir(Context context) {
        return context.getExternalFilesDir("Export");
    }

    /**
     * 小组件背景图片的目录，每组图片一个子目录
     */
    public static File getWidgetImageDir(Context context, String group) {
        // The group becomes a subfolder name. mkdirs creates any missing parents, and its result
        // is not checked.
        File dir = new File(context.getFilesDir(), "widget_images/" + group);
        dir.mkdirs();
        return dir;
    }
}
