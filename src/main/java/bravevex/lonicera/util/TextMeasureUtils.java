package bravevex.lonicera.util;

import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 文本尺寸测量的工具类
 */
public class TextMeasureUtils {

    /**
     * 文本按该画笔绘制时的宽度(像素)
     */
    public static float measureWidth(Paint paint, String text) {
        return text == null ? 0 : paint.measureText(text);
    }

    /**
     * 文本按该画笔绘制时字形包围盒的高度(像素)
     */
    public static int measureTextHeight(Paint paint, String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }
}
