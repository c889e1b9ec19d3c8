/*
 * Wraps a single string that is read, in order, as a decimal ARGB integer, then as GradientColor
 * text, then as an image path. getTextColor and getDrawable both follow this order, so text that
 * parses as an integer is never tried as a gradient, and anything that is neither is treated as an
 * image.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.io.Serializable;

import bravevex.lonicera.smallwidget.GradientColor;
import bravevex.lonicera.smallwidget.GradientColorDrawable;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.ImageUtils2;

/**
 * 颜色选择的结果：纯色(十进制 ARGB)、渐变色(GradientColor 的文本)或图片文件路径
 */
public class ColorValue implements Serializable {
    private final String value;

    public ColorValue(String value) {
        this.value = value;
    }

    private Integer getColor() {
        try {
            // Integer.valueOf accepts negative decimals, which is how colours with a high alpha
            // are stored. A null value also lands in the catch, because parsing null throws
            // NumberFormatException.
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 显示在这个颜色上的文字颜色：深色背景用白色，浅色背景用黑色，图片用白色
     */
    public int getTextColor() {
        Integer color = getColor();
        if (color == null) {
            GradientColor gradient = GradientColor.parse(value);
            if (gradient == null) {
                // A value that is neither a colour nor a gradient is an image, and white is
                // returned without reading the image.
                return Color.WHITE;
            }
            // Only the gradient's start colour decides the contrast.
            color = gradient.startColor;
        }
        return ColorUtils.isDarkColor(color) ? Color.WHITE : Color.BLACK;
    }

    /**
     * 与 getTextColor 相同的颜色，以纯色文本返回
     */
    public String getContrastColor() {
        return String.valueOf(getTextColor());
    }

    /**
     * 宽高为 width x height 像素的图形；rounded 为 true 时带 8dp 圆角。图片读不出时抛出异常
     */
    public Drawable getDrawable(Context context, int width, int height, boolean rounded) {
        // The corner radius applies only to the colour and gradient shapes; the bitmap path
        // ignores rounded.
        float radius = rounded ? DensityUtils.dpToPx(context, 8) : 0;
        Integer color = getColor();
        // The gradient is parsed even when an integer colour was found, but the colour branch is
        // checked first and wins.
        GradientColor gradient = GradientColor.parse(value);
        GradientDrawable shape = null;
        if (color != null) {
            shape = new GradientDrawable();
            shape.setColor(color);
        } else if (gradient != null) {
            shape = new GradientColorDrawable(gradient);
        }
        if (shape != null) {
            shape.setSize(width, height);
            shape.setCornerRadius(radius);
            return shape;
        }
        // The image path is decoded at the requested width and height, and a null result becomes
        // an exception instead of being returned.
        Bitmap bitmap = ImageUtils2.decodeSampledBitmap(width, height, value);
        if (bitmap == null) {
            throw new IllegalStateException("cannot read image:" + value);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    @Override
    public String toString() {
        return value;
    }
}
