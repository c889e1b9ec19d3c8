/*
 * Loading indicator of three dots whose opacities pulse in turn. A looping ValueAnimator sweeps
 * phase from 0 to 2π every 1200ms, and each update stores the value and redraws. onDraw turns the
 * phase into one alpha per dot. The animation runs while the view is attached and visible:
 * attaching starts it if the view is visible, visibility changes start or stop it, and detaching
 * stops it.
 */
package bravevex.lonicera.widget;


import bravevex.lonicera.R;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import bravevex.lonicera.util.DensityUtils;

public class DotProgressView extends View {
    public float dotRadius;        // 小圆点半径
    public float dotSpacing;       // 小圆点间隔
    public int dotColor;           // 颜色
    public float phase = 0f;       // 动画相位
    /**
     * Non-null only between startAnimation and stopAnimation; stopping discards it, so the next
     * start builds a fresh animator.
     */
    public ValueAnimator animator;
    public Paint paint;

    public DotProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public final void initPaint() {
        dotColor = getContext().getResources().getColor(R.color.dot_progress);
        dotRadius = DensityUtils.dpToPx(getContext(), 3.0f);
        dotSpacing = DensityUtils.dpToPx(getContext(), 6.0f);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(dotColor);
        paint.setStyle(Paint.Style.FILL);
    }

    public final void onAnimationUpdate(ValueAnimator animation) {
        this.phase = (float) animation.getAnimatedValue();
        invalidate();
    }

    public final void startAnimation() {
        // Returning early keeps repeated attach and visibility events from stacking a second
        // animator on the running one.
        if (animator != null && animator.isRunning()) return;

        animator = ValueAnimator.ofFloat(0f, 2f * (float) Math.PI);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this::onAnimationUpdate);
        animator.start();
    }

    public final void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            startAnimation();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (availableWidth <= 0 || availableHeight <= 0) return;

        // The row is three diameters and two gaps wide. At the default 3dp radius and 6dp spacing
        // that is 18dp + 12dp = 30dp, centered in the content area.
        float totalWidth = dotRadius * 2 * 3 + dotSpacing * 2;
        // startX is the center of the first dot, so half a diameter is added after centering the
        // row.
        float startX = getPaddingLeft() + (availableWidth - totalWidth) / 2f + dotRadius;
        float centerY = getPaddingTop() + availableHeight / 2f;

        // 三个点，每个相位错开 120°
        double p1 = phase;
        double p2 = phase - 2 * Math.PI / 3;
        double p3 = phase - 4 * Math.PI / 3;

        // 动画透明度计算逻辑
        float alpha1 = 0.3f + 0.7f * (0.5f + 0.5f * (float) Math.cos(p1));
        float alpha2 = 0.3f + 0.7f * (0.5f + 0.5f * (float) Math.cos(p2));
        float alpha3 = 0.3f + 0.7f * (0.5f + 0.5f * (float) Math.cos(p3));

        // Scaling to 0..255 and truncating turns those values into 255 and 121. A single Paint is
        // reused, so its alpha is set again before each dot.
        paint.setAlpha((int) (alpha1 * 255));
        canvas.drawCircle(startX, centerY, dotRadius, paint);

        paint.setAlpha((int) (alpha2 * 255));
        canvas.drawCircle(startX + dotRadius * 2 + dotSpacing, centerY, dotRadius, paint);

        paint.setAlpha((int) (alpha3 * 255));
        canvas.drawCircle(startX + dotRadius * 4 + dotSpacing * 2, centerY, dotRadius, paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float totalWidth = dotRadius * 2 * 3 + dotSpacing * 2;
        float totalHeight = dotRadius * 2;
        // Asks for just the row plus padding; truncating to int can drop a fraction of a pixel.
        int measuredWidth = (int) (getPaddingLeft() + totalWidth + getPaddingRight());
        int measuredHeight = (int) (getPaddingTop() + totalHeight + getPaddingBottom());
        setMeasuredDimension(
                resolveSizeAndState(measuredWidth, widthMeasureSpec, 0),
                resolveSizeAndState(measuredHeight, heightMeasureSpec, 0)
        );
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // visibility belongs to changedView, which may be this view or one of its ancestors.
        if (visibility == VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    public void setDotColor(int dotColor) {
        // Equal values return early, so no redraw is scheduled.
        if (this.dotColor == dotColor) return;
        this.dotColor = dotColor;
        paint.setColor(dotColor);
        invalidate();
    }

    public void setDotRadius(float dotRadius) {
        if (this.dotRadius == dotRadius) return;
        this.dotRadius = dotRadius;
        // Radius and spacing change the measured size, so these setters also request layout; a
        // color change only needs a redraw.
        requestLayout();
        invalidate();
    }

    public void setDotSpacing(float dotSpacing) {
        if (this.dotSpacing == dotSpacing) return;
        this.dotSpacing = dotSpacing;
        requestLayout();
        invalidate();
    }
}
