/*
 * Image view that clips its drawing to a shape with straight top and right edges and a cubic curve
 * sweeping from the right edge down to the left edge. The image is then drawn inside that clip.
 * While fitImageSize is off, the measured size ignores the drawable.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import bravevex.lonicera.util.DensityUtils;

public class CubicImageView extends AppCompatImageView {
    public final Path path = new Path();
    public float bezierHeightRatio = 0.41f;
    public boolean fitImageSize = false;

    public CubicImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CubicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float viewHeight = getHeight();
        float waveHeight = viewHeight * bezierHeightRatio;
        float viewWidth = getWidth();

        // The left end of the curve sits controlDeltaY above the bottom, which is at most 12dp and
        // at most a tenth of the height. For a 200px-tall view at 3x density, 36px is capped to
        // 20px, while the right edge stops at 200 - 82 = 118px.
        float controlDeltaY = Math.min(DensityUtils.dpToPx(getContext(), 12.0f), viewHeight * 0.1f);

        path.reset();
        path.moveTo(0, 0);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth(), viewHeight - waveHeight);
        path.cubicTo(
                viewWidth * 0.7f, viewHeight,
                viewWidth * 0.2f, viewHeight + controlDeltaY,
                0, viewHeight - controlDeltaY
        );
        path.lineTo(0, 0);
        // The clip has to be set before super.onDraw, so that the image is never painted outside
        // the curve.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec size for both exact and at-most specs, so wrap_content
        // fills the available space instead of matching the image.
        if (!fitImageSize) {
            setMeasuredDimension(
                    getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec)
            );
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Neither setter invalidates or requests layout; new values take effect at the next draw or
     * measure.
     */
    public void setBezierHeightRatio(float bezierHeightRatio) {
        this.bezierHeightRatio = bezierHeightRatio;
    }

    public void setFitImageSize(boolean fitImageSize) {
        this.fitImageSize = fitImageSize;
    }
}
