/*
 * Static helper that draws one string centered inside a rectangle. It uses the paint's text bounds
 * for width and font metrics for height. The canvas is moved inside save/restore, so the caller's
 * transform is left unchanged.
 */
package bravevex.lonicera.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 文字居中绘制类
 *
 */
public class TextCenterDrawer {

    public static void drawCenteredText(Canvas canvas, Paint paint, String text, int left, int top, int right, int bottom) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        float lineHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
        canvas.save();
        canvas.translate(left, top);
        // For a 100-pixel-tall box with ascent -40 and descent 10, lineHeight is 50 and the
        // baseline sits at (100-50)/2+40 = 65 below top. Subtracting rect.left removes the glyph's
        // side bearing.
        canvas.translate((right - left - rect.width()) / 2 - rect.left, (bottom - top - lineHeight) / 2 - paint.getFontMetrics().ascent);
        canvas.drawText(text, 0, 0, paint);
        canvas.restore();
    }

}
