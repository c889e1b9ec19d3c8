/*
 * Draws a filled circle in the color given to setColor, sized to the view's content area, and can
 * center bold text over it. Each setter stores its value and calls invalidate, and onDraw reads
 * those values back. One lazily created Paint and the bounds Rect are reused for every draw.
 * setTextSize reads its argument as sp and goes through applyTextSize, which converts it to
 * pixels.
 */
package bravevex.lonicera.widget.bottomnav;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import bravevex.lonicera.util.DensityUtils;

public class BadgeView extends View {
    /**
     * Text area reused on each draw. It is allocated in the constructor so onDraw does not have to
     * allocate it.
     */
    private Rect bounds;
    /**
     * Shared by the circle and the text, so onDraw sets its style and color again on every pass.
     */
    private Paint paint;
    private String text;
    private int color;
    /**
     * Pixel size produced by applyTextSize. It stays 0 until a size is set.
     */
    private float textSize;
    private int textColor;

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.bounds = new Rect();
    }

    /**
     * Centers horizontally on the measured glyph bounds and vertically on the font's line height.
     * Example: rect width 40, glyph width 10 and left 1 give x = (40-10)/2 - 1 = 14. Height 40,
     * ascent -15 and descent 5 give baseline (40-20)/2 + 15 = 25.
     */
    private void drawText(Canvas canvas, Paint paint, String text, Rect rect) {
        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float textHeight = (paint.getFontMetrics().descent - paint.getFontMetrics().ascent);
        // save/restore keeps both translations from affecting later drawing on the same canvas.
        canvas.save();
        canvas.translate((float) rect.left, (float) rect.top);
        canvas.translate(((float) ((rect.width() - textBounds.width()) / 2) - (float) textBounds.left), ((float) rect.height() - textHeight) / 2.0f - paint.getFontMetrics().ascent);
        canvas.drawText(text, 0.0f, 0.0f, paint);
        canvas.restore();
    }

    /**
     * Uses the system resources when there is no context, so the conversion can still run.
     */
    public void applyTextSize(int unit, float size) {
        Context context = getContext();
        Resources resources;
        if (context == null) {
            resources = Resources.getSystem();
        } else {
            resources = context.getResources();
        }
        this.textSize = TypedValue.applyDimension(unit, size, resources.getDisplayMetrics());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        // paddingRight ends up as the content width and paddingBottom as the content height. For a
        // 30x20 view with 5px left and right padding, both are 20, giving a radius of 10.
        int paddingLeft = width - getPaddingLeft();
        int paddingRight = paddingLeft - getPaddingRight();

        int height = getHeight();
        int paddingTop = height - getPaddingTop();
        int paddingBottom = paddingTop - getPaddingBottom();

        int radius = Math.min(paddingRight, paddingBottom) / 2;

        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        // The circle is centered in the content area, offset by the left and top padding.
        canvas.drawCircle((float) ((paddingRight / 2) + getPaddingLeft()), (float) ((paddingBottom / 2) + getPaddingTop()), (float) radius, paint);

        // A null or empty text leaves only the circle.
        if (!TextUtils.isEmpty(text)) {
            paint.setColor(textColor);
            paint.setTextSize(textSize);
            paint.setFakeBoldText(true);
            bounds.left = getPaddingLeft();
            bounds.top = getPaddingTop();
            bounds.right = getWidth() - getPaddingRight();
            bounds.bottom = getHeight() - getPaddingBottom();
            // For the text "1", the right edge moves in by 1dp plus 1px, which shifts the centered
            // glyph left by about half that amount.
            if ("1".equals(text)) {
                bounds.right -= DensityUtils.dpToPx(getContext(), 1.0f) + 1;
            }
            drawText(canvas, paint, text, bounds);
        }
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setTextSize(float textSize) {
        applyTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }
}
