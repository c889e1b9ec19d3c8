/*
 * Resolves image names to files in the images folder under the app's private files directory,
 * making the folder when it is missing. contains checks whether a path sits directly in that
 * folder, so callers can tell images kept here from ones stored elsewhere.
 */
package bravevex.lonicera.files;

import android.content.Context;

import java.io.File;

/**
 * 图片文件管理
 */
public class ImageFileManager {

    /**
     * 获取一个图片文件对象
     */
    public static File get(Context context, String imageName) {
        return new File(getImageDir(context), imageName);
    }

    /**
     * 是否属于此管理范畴
     */
    public static boolean contains(Context context, String imageFilePath) {
        File imageDir = getImageDir(context);
        // Only the immediate parent is compared; a file in a subfolder of images, or a relative
        // path with no parent, returns false.
        return imageDir.equals(new File(imageFilePath).getParentFile());
    }


    /**
     * 図片存储目录
     */
    public static File getImageDir(Context context) {
        File imageDir = new File(context.getFilesDir(), "images");
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        return imageDir;
    }

}
