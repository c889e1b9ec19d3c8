/*
 * Draws a horizontal dashed line across the content area, alternating dashWidth-long dashes with
 * dashGap-long gaps from the left padding. The stroke is as thick as the content height and runs
 * along its vertical center, so the view's height sets the dash thickness.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import bravevex.lonicera.util.DensityUtils;

public class DashLineView extends View {

    /**
     * Field initializers run after the View constructor has set the context, so getContext() is
     * usable here.
     */
    private int dashGap = DensityUtils.dpToPx(getContext(), 1.0F);
    private int dashWidth = DensityUtils.dpToPx(getContext(), 2.0F);
    private int dashColor = Color.parseColor("#FFE0E0E0");

    private Paint paint = new Paint();

    public DashLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DashLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint.setAntiAlias(true);
        paint.setColor(dashColor);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        int size = getHeight() - getPaddingTop() - getPaddingBottom();
        paint.setStrokeWidth(size);

        int x = getPaddingLeft();
        int maxSize = getWidth() - getPaddingRight();

        int cx = x;
        int cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        boolean draw = true;

        // Alternate between drawing a dash and skipping a gap until the right edge is reached
        while (true) {
            if (draw) {
                if (cx + dashWidth <= maxSize) {
                    canvas.drawLine(cx, cy, cx + dashWidth, cy, paint);
                } else {
                    if (cx < maxSize) {
                        canvas.drawLine(cx, cy, cx + dashWidth, cy, paint);
                    }
                    break;
                }
                cx += dashWidth;
                draw = false;
            } else {
                if (cx + dashGap <= maxSize) {
                    cx += dashGap;
                } else {
                    break;
                }
                draw = true;
            }
        }
    }


    public void setDashColor(int dashColor) {
        this.dashColor = dashColor;
        // The color goes straight onto the paint, while gap and width are only read on the next
        // onDraw.
        paint.setColor(dashColor);
    }

    public void setDashGap(int dashGap) {
        this.dashGap = dashGap;
    }

    public void setDashWidth(int dashWidth) {
        this.dashWidth = dashWidth;
    }
}
