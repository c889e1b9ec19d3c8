package bravevex.lonicera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import bravevex.lonicera.R;

/**
 * 图片相关的工具类
 */
public class ImageUtils {

    /**
     * 图片文件的扩展名(小写，不含点)，没有扩展名时返回空字符串
     */
    public static String getImageExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    public static String getImageExtension(Uri uri) {
        return uri == null ? "" : getImageExtension(uri.getPath());
    }

    /**
     * 带点的扩展名，例如 ".jpg"，没有扩展名时返回空字符串
     */
    public static String getSuffix(Uri uri) {
        String extension = getImageExtension(uri);
        return extension.isEmpty() ? "" : "." + extension;
    }

    /**
     * 按扩展名或 MIME 类型选择压缩格式，png 与 webp 之外的都按 JPEG 处理
     */
    public static Bitmap.CompressFormat getCompressFormat(String extensionOrMimeType) {
        String type = extensionOrMimeType == null ? "" : extensionOrMimeType.toLowerCase(Locale.US);
        if (type.endsWith("png")) {
            return Bitmap.CompressFormat.PNG;
        }
        if (type.endsWith("webp")) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    public static boolean isJpeg(String extensionOrMimeType) {
        return getCompressFormat(extensionOrMimeType) == Bitmap.CompressFormat.JPEG;
    }

    public static void saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(format, quality, out)) {
                throw new IOException("compress failed: " + file);
            }
        } finally {
            out.close();
        }
    }

    private static Bitmap createCircle(Context context, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(R.color.green));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return bitmap;
    }

    /**
     * 绿色圆形底上居中画白色图标，图标距边缘 padding 像素
     */
    public static Bitmap createCircleImage(Context context, int size, int padding, int drawableRes) {
        Bitmap bitmap = createCircle(context, size);
        Drawable icon = context.getResources().getDrawable(drawableRes).mutate();
        icon.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        icon.setBounds(new Rect(padding, padding, size - padding, size - padding));
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 绿色圆形底上居中写白色文字，文字高度为 size - 2 * padding
     */
    public static Bitmap createCircleText(Context context, int size, int padding, String text) {
        Bitmap bitmap = createCircle(context, size);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(1, size - 2 * padding));
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseline = size / 2f - (fm.ascent + fm.descent) / 2f;
        new Canvas(bitmap).drawText(text, size / 2f, baseline, paint);
        return bitmap;
    }
}
