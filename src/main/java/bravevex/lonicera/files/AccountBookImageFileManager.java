/*
 * Maps account book image names to files inside one folder, account_book_images, under the app's
 * private files directory. Every method reaches the folder through getImageDir, which makes it on
 * first use, so a returned file's parent folder exists unless creating it failed.
 */
package bravevex.lonicera.files;

import android.content.Context;

import java.io.File;

/**
 * 账本图片文件管理
 */
public class AccountBookImageFileManager {

    /**
     * 获取一个文件对象
     */
    public static File get(Context context, String name) {
        // The name is joined as a path, so a name with separators such as "a/b.jpg" points into a
        // subfolder, which contains then rejects.
        return new File(getImageDir(context), name);
    }

    /**
     * 是否属于此管理范畴
     */
    public static boolean contains(Context context, String path) {
        File imageDir = getImageDir(context);
        // Only direct children match; a bare relative name like "x.jpg" has a null parent, so it
        // gives false.
        return imageDir.equals(new File(path).getParentFile());
    }


    /**
     * 図片存储目录
     */
    public static File getImageDir(Context context) {
        File imageDir = new File(context.getFilesDir(), "account_book_images");
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        return imageDir;
    }

}
