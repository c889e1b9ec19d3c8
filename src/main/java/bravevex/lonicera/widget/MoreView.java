/*
 * Draws a filled or stroked circle with three dots in a row at its centre, forming a more icon.
 * Colors come from the two paints, set through setBackgroundColor and setForegroundColor, and the
 * size defaults to 8dp plus padding when the parent allows it.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import bravevex.lonicera.util.DensityUtils;

/**
 * "更多"视图
 */
public class MoreView extends View {
    public final Paint backgroundPaint;
    public final Paint foregroundPaint;

    public MoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);

        foregroundPaint = new Paint();
        foregroundPaint.setAntiAlias(true);
    }

    public Paint getBackgroundPaint() {
        return backgroundPaint;
    }

    public Paint getForegroundPaint() {
        return foregroundPaint;
    }

    /**
     * Overrides the View method to color the circle's paint instead of setting a view background.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    public void setForegroundColor(int color) {
        foregroundPaint.setColor(color);
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // resolveSize keeps 8dp plus padding for wrap_content, caps it at the offered size under
        // AT_MOST, and uses the exact size when one is given.
        int defaultWidth = DensityUtils.dpToPx(getContext(), 8f) + getPaddingLeft() + getPaddingRight();
        int defaultHeight = DensityUtils.dpToPx(getContext(), 8f) + getPaddingTop() + getPaddingBottom();
        int widthSize = resolveSize(defaultWidth, widthMeasureSpec);
        int heightSize = resolveSize(defaultHeight, heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The circle fits the shorter side of the padded area.
        float contentRadius = Math.min(width, height) / 2f;

        // With a stroked paint the radius shrinks by half the stroke width, so the stroke stays
        // inside the content area.
        if (backgroundPaint.getStyle() == Paint.Style.STROKE) {
            canvas.drawCircle(width / 2f, height / 2f, contentRadius - backgroundPaint.getStrokeWidth() / 2f, backgroundPaint);
        } else {
            canvas.drawCircle(width / 2f, height / 2f, contentRadius, backgroundPaint);
        }

        //画圆点
        float dotRadius = contentRadius / 6f;
        // Each dot's radius is a sixth of the circle's radius, and the side dots sit three dot
        // radii from the centre. For a 24px content area the circle radius is 12 and the dot
        // radius 2, at x offsets of -6, 0 and +6, which leaves 4px to the edge.
        float centerX = width / 2f;
        float centerY = height / 2f;
        canvas.drawCircle(centerX, centerY, dotRadius, foregroundPaint);
        canvas.drawCircle(centerX - (2 * dotRadius) - dotRadius, centerY, dotRadius, foregroundPaint);
        canvas.drawCircle(centerX + (2 * dotRadius) + dotRadius, centerY, dotRadius, foregroundPaint);
        canvas.restore();
    }

}
