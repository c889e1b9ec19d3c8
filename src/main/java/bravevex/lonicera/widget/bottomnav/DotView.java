/*
 * Draws one filled, anti-aliased circle in the color from setColor. The circle is centered in the
 * content area, with a diameter equal to the smaller content dimension, so padding controls both
 * its size and its position.
 */
package bravevex.lonicera.widget.bottomnav;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotView extends View {
    private int color;
    private Paint paint;

    public DotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        // paddingRight ends up as the content width and paddingBottom as the content height, and
        // the radius is half the smaller of the two.
        int paddingLeft = width - getPaddingLeft();
        int paddingRight = paddingLeft - getPaddingRight();

        int height = getHeight();
        int paddingTop = height - getPaddingTop();
        int paddingBottom = paddingTop - getPaddingBottom();

        int radius = Math.min(paddingRight, paddingBottom) / 2;
        // The paint and its fill style are created once, and only the color is updated on each
        // draw.
        if (this.paint == null) {
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
            this.paint.setStyle(Paint.Style.FILL);
        }
        this.paint.setColor(this.color);
        canvas.drawCircle((float) ((paddingRight / 2) + getPaddingLeft()), (float) ((paddingBottom / 2) + getPaddingTop()), (float) radius, this.paint);
    }

    public void setColor(int i) {
        this.color = i;
        invalidate();
    }
}
