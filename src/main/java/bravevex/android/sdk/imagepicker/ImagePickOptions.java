/*
 * Holds the settings one pick operation reads: a target file chosen at construction, plus crop and
 * compress switches and their parameters. Cropping is on and compression is off by default.
 */
package bravevex.android.sdk.imagepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.Serializable;

import bravevex.lonicera.util.FileUris;

public class ImagePickOptions {
    public File file;
    public Context context;
    public boolean compressEnabled;
    public boolean cropEnabled;

    public CompressOptions compressOptions;
    public CropOptions cropOptions;

    public ImagePickOptions(Context context) {
        this.context = context;
        // Each options object gets a fresh timestamped path. Camera output and gallery copies are
        // written to this file.
        this.file = ImageFileFactory.createImageFile(context);

        this.cropEnabled = true;
        this.cropOptions = new CropOptions();

        this.compressEnabled = false;
        this.compressOptions = new CompressOptions();
    }


    /**
     * Plain file Uri form, passed to the crop screen and to the compressor.
     */
    public Uri getFileUri() {
        return Uri.fromFile(this.file);
    }

    /**
     * Form handed to the camera intent as EXTRA_OUTPUT, built by FileUris.
     */
    public Uri getContentUri() {
        return FileUris.getFileUri(context, file);
    }

    /**
     * Passed as a whole to the crop screen launcher; it is Serializable so it can travel with that
     * request.
     */
    public static class CropOptions implements Serializable {

        private static final String DEFAULT_FORMAT = Bitmap.CompressFormat.JPEG.toString();

        public String format;               // 图片输出格式
        public boolean scaleUp;             // 是否支持放大图片
        public boolean circleCrop;          // 是否裁切圆形图片
        public boolean saveResult;          // 是否保存结果
        public boolean returnData;          // 是否返回结果
        public float aspectX;               // 裁剪框x轴比例
        public float aspectY;               // 裁剪框y轴比例
        public int outputWidth;             // 裁剪框宽度
        public int outputHeight;            // 裁剪框高度

        public CropOptions() {
            this.format = DEFAULT_FORMAT;
            this.scaleUp = true;
            this.circleCrop = false;
            this.saveResult = true;
            this.returnData = true;

            this.aspectX = 1.0f;
            this.aspectY = 1.0f;
            this.outputWidth = 300;
            this.outputHeight = 300;
        }
    }


    public static class CompressOptions {
        public int quality;         //图片质量, [0-100]
        public int width;           //图片宽度
        public int height;          //图片高度

        /**
         * width and height reach compressImage as the minimum side (640) and the pixel budget
         * (640*854 = 546,560).
         */
        public CompressOptions() {
            this.quality = 90;
            this.width = 640;
            this.height = 854;
        }
    }
}
