package bravevex.lonicera.util;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;

/**
 * 颜色计算的工具类
 */
public class ColorUtils {

    /**
     * 替换颜色的透明度
     *
     * @param alpha 透明度[0-255]
     */
    public static int withAlpha(int color, int alpha) {
        alpha = Math.max(0, Math.min(255, alpha));
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * 替换颜色的透明度
     *
     * @param fraction 不透明的比例[0-1]
     */
    public static int withAlpha(int color, double fraction) {
        return withAlpha(color, (int) Math.round(fraction * 255));
    }

    /**
     * 按比例缩放颜色原有的透明度
     */
    public static int withAlphaScale(int color, double scale) {
        return withAlpha(color, (int) Math.round(Color.alpha(color) * scale));
    }

    /**
     * 按级调整颜色的明度，每级 10%，负数变暗，正数变亮
     */
    public static int shade(int color, int steps) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.max(0f, Math.min(1f, hsv[2] * (1f + steps * 0.1f)));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static int darken(int color) {
        return shade(color, -1);
    }

    /**
     * 颜色的亮度是否低于一半
     */
    public static boolean isDarkColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5;
    }

    /**
     * 按黄金角依次取色相，得到 count 个（至少两个）可区分的颜色
     */
    public static int[] resolve(int count) {
        int[] colors = new int[Math.max(count, 2)];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.HSVToColor(new float[]{(i * 137.5f) % 360, 0.6f, 0.85f});
        }
        return colors;
    }

    /**
     * 生成 count 个可区分的颜色，从主题绿色的色相开始，按黄金角依次取色相
     */
    public static List<Integer> createPalette(Context context, int count) {
        List<Integer> colors = new ArrayList<>(count);
        float[] hsv = new float[3];
        Color.colorToHSV(context.getResources().getColor(R.color.green), hsv);
        float startHue = hsv[0];
        for (int i = 0; i < count; i++) {
            float hue = (startHue + i * 137.508f) % 360f;
            // 明度在两档之间交替，相邻色相更易区分
            float value = i % 2 == 0 ? 0.85f : 0.7f;
            colors.add(Color.HSVToColor(new float[]{hue, 0.6f, value}));
        }
        return colors;
    }
}
