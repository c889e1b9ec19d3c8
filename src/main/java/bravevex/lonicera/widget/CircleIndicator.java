/*
 * Draws a row of count filled circles, left-aligned inside the padding and vertically centered.
 * The circle at currentIndex takes the selected color and the rest take the plain color. By
 * default each circle is 6dp across with a gap of twice that, and onMeasure asks for just the
 * width and height the row needs. Each setter stores its value and redraws.
 */
package bravevex.lonicera.widget;


import bravevex.lonicera.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import bravevex.lonicera.util.DensityUtils;

public class CircleIndicator extends View {
    public final Paint paint = new Paint();
    public int circleSpace;
    public int count = 3;
    public int circleSize;
    public int circleColor;
    public int circleSelectedColor;

    public int currentIndex = 0;

    public CircleIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.circleSize = DensityUtils.dpToPx(context, 6.0f);
        this.circleSpace = circleSize * 2;
        this.circleSelectedColor = context.getResources().getColor(R.color.indicator_selected);
        this.circleColor = Color.parseColor("#FFE5E5E5");

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleColor);
    }

    public final void drawCircles(Canvas canvas) {
        // Coordinates are relative to the content area, because onDraw has already translated the
        // canvas by the left and top padding.
        float cy = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2.0f;
        float radius = circleSize / 2.0f;
        for (int i = 0; i < count; i++) {
            // Each step is one diameter plus one gap. With an 18px diameter and a 36px gap, the
            // three default centers land at 9, 63 and 117.
            float cx = circleSize * i + radius + (i * circleSpace);
            // An index outside 0..count-1 leaves every circle in the plain color.
            if (i == currentIndex) {
                paint.setColor(circleSelectedColor);
            } else {
                paint.setColor(circleColor);
            }
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    /**
     * Gives the same width that onMeasure computes. For example, three 18px circles with 36px gaps
     * need 126px plus padding.
     */
    public int getPreferredWidth() {
        return getPaddingLeft() + getPaddingRight()
                + circleSize * count
                + circleSpace * (count - 1);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        drawCircles(canvas);
        canvas.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int preferredHeight = getPaddingTop() + circleSize + getPaddingBottom();
        int preferredWidth = getPaddingLeft() + getPaddingRight() + circleSize * count + circleSpace * (count - 1);

        // resolveSize keeps the preferred size under an unbounded spec, caps it under an at-most
        // spec and takes the spec size under an exact spec.
        setMeasuredDimension(
                resolveSize(preferredWidth, widthMeasureSpec),
                resolveSize(preferredHeight, heightMeasureSpec)
        );
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        invalidate();
    }

    /**
     * The count, size and spacing setters only redraw; the measured size catches up on the next
     * layout pass.
     */
    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public void setCircleSize(int circleSize) {
        this.circleSize = circleSize;
        invalidate();
    }

    public void setCircleSpace(int circleSpace) {
        this.circleSpace = circleSpace;
        invalidate();
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        invalidate();
    }

    public void setCircleSelectedColor(int circleSelectedColor) {
        this.circleSelectedColor = circleSelectedColor;
        invalidate();
    }

}
