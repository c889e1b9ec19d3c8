/*
 * Draws an image and, when enabled, a filled red dot over its top-right corner. The dot's size and
 * its inset from the corner are stored in pixels. setShowDot redraws only when the value actually
 * changes, while the other setters take effect on the next measure or draw.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import bravevex.lonicera.R;
import bravevex.lonicera.util.DensityUtils;

public class RedDotImageView extends AppCompatImageView {
    private int dotPadding;
    private Paint paint;
    /**
     * 是否显示原始大小
     */
    private boolean fitImageSize;

    private int dotSize;

    private boolean showDot = false;

    public RedDotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors start with the image's own measured size; setFitImageSize(false)
        // switches onMeasure to plain View sizing from the suggested minimum and the measure
        // specs.
        fitImageSize = true;
        init();
    }

    public RedDotImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fitImageSize = true;
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.red));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // Defaults to 8dp, converted to pixels once here; setDotSize and setDotPadding take raw
        // pixels instead.
        dotSize = DensityUtils.dpToPx(getContext(), 8);
        dotPadding = DensityUtils.dpToPx(getContext(), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.showDot) {
            // The circle's centre sits half a dot in from the right and top edges, plus the
            // padding. With a 16px dot, 0 padding and a width of 100, the centre is (92, 8) and
            // the radius is 8. Integer division drops a pixel for odd sizes.
            canvas.drawCircle(getWidth() - dotSize / 2 - dotPadding, dotSize / 2 + dotPadding, dotSize / 2, this.paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!fitImageSize) {
            int widthSize = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int heightSize = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(widthSize, heightSize);
            return;
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    public void setDotPadding(int padding) {
        this.dotPadding = padding;
    }

    public void setDotSize(int size) {
        this.dotSize = size;
    }

    public void setFitImageSize(boolean fitImageSize) {
        this.fitImageSize = fitImageSize;
    }

    public void setShowDot(boolean show) {
        if (show == showDot) {
            return;
        }
        this.showDot = show;
        invalidate();
    }
}
