package bravevex.lonicera.utils;

import android.graphics.BitmapFactory;

/**
 * 图片工具
 */
public class BitmapUtil {

    /**
     * 获取图片文件的格式，如"png"、"jpeg"，无法识别时返回null。格式由文件内容决定，与扩展名无关。
     */
    public static String getImagePathFormat(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        String mimeType = options.outMimeType;
        if (mimeType == null || !mimeType.startsWith("image/")) {
            return null;
        }
        return mimeType.substring("image/".length());
    }
}
