/*
 * Makes an image file visible in the device gallery by one of two routes, chosen by
 * FileUtils.isExternalStoragePath.
 */
package bravevex.lonicera.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 媒体索引工具类
 */
public class MediaIndexer {

    /**
     * 将本地图片文件添加到相册
     */
    public static void addToGallery(Context context, String filePath) {
        File file = new File(filePath);
        // External files are only announced to the media scanner with
        // ACTION_MEDIA_SCANNER_SCAN_FILE. Other files are decoded, rotated by their EXIF
        // orientation and inserted into MediaStore as a new image titled with the file name. The
        // bitmap is recycled in finally, even if insertion throws.
        if (FileUtils.isExternalStoragePath(filePath)) { //媒体文件直接通知媒体索引器出来
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            context.sendBroadcast(intent);
        } else { //将应用的沙盒里的图片复制到相册
            Bitmap bitmap = null;
            try {
                int orientation = ImageUtils2.readOrientation(file);
                bitmap = BitmapFactory.decodeFile(filePath);
                bitmap = ImageUtils2.applyExifOrientation(bitmap, orientation);
                MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, file.getName(), null);
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
    }

}
