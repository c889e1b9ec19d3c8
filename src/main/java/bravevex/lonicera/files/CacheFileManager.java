/*
 * Resolves names to files in a private folder named cache under the app's files directory, making
 * the folder on first use. contains tells whether a path sits directly in that folder.
 */
package bravevex.lonicera.files;

import android.content.Context;

import java.io.File;

/**
 * 缓存文件
 */
public class CacheFileManager {

    /**
     * 获取一个文件对象
     */
    public static File get(Context context, String name) {
        return new File(getCacheDir(context), name);
    }

    /**
     * 是否属于此管理范畴
     */
    public static boolean contains(Context context, String path) {
        File imageDir = getCacheDir(context);
        // File.equals compares path strings, so the same folder written another way, for example
        // with "..", does not match.
        return imageDir.equals(new File(path).getParentFile());
    }


    /**
     * 目录
     */
    public static File getCacheDir(Context context) {
        File imageDir = new File(context.getFilesDir(), "cache");
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        return imageDir;
    }

}
