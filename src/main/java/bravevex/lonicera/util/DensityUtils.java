package bravevex.lonicera.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * dp/sp 与像素之间的换算
 */
public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int spToPx(Context context, float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * 尺寸资源的像素值
     */
    public static float getDimension(Context context, int dimenId) {
        return context.getResources().getDimension(dimenId);
    }

    public static int getDimenPixel(Context context, int dimenId) {
        return context.getResources().getDimensionPixelSize(dimenId);
    }

    /**
     * 尺寸资源换算成 sp，供 TextView.setTextSize(float) 使用
     */
    public static float getTextSizeFromDimen(Context context, int dimenId) {
        return context.getResources().getDimension(dimenId)
                / context.getResources().getDisplayMetrics().scaledDensity;
    }
}
