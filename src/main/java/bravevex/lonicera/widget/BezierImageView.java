/*
 * Clips an image so its bottom edge becomes a downward bulge drawn as a quadratic Bézier curve:
 * the sides stop at (1 - bezierHeightRatio) of the height, and the curve joins them through a
 * control point at the bottom centre. When fitImageSize is off, measuring ignores the image and
 * uses the default size rules.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 可定义下边缘贝塞尔曲线样式的图片
 */
public class BezierImageView extends AppCompatImageView {

    private final Path path = new Path();
    /**
     * 下边缘贝塞尔曲线的高度占图片自身高度的比例
     */
    private float bezierHeightRatio = 0.2f;

    //是否按图片自身大小测量控件
    private boolean fitImageSize = true;


    public BezierImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BezierImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float startX = 0;
        float endX = getWidth();
        float startY = 0;
        // With height 300 and ratio 0.2 the sides end at 240; with the control point at 300, the
        // curve's lowest point at mid-width is 0.25*240 + 0.5*300 + 0.25*240 = 270.
        float endY = getHeight() - getHeight() * bezierHeightRatio;
        // Integer division happens before the value becomes a float.
        float ctrlX0 = getWidth() / 2;
        float ctrlY0 = getHeight();
        path.reset();
        path.moveTo(startX, startY);
        path.lineTo(endX, startY);
        path.lineTo(endX, endY);
        path.quadTo(ctrlX0, ctrlY0, startX, endY);
        path.lineTo(startX, startY);
        // The clip is set before the image draws, so pixels outside the path are never painted.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!fitImageSize) {
            int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Stores the ratio only; it applies at the next draw.
     */
    public void setBezierHeightRatio(float bezierHeightRatio) {
        this.bezierHeightRatio = bezierHeightRatio;
    }

    public void setFitImageSize(boolean fitImageSize) {
        this.fitImageSize = fitImageSize;
    }
}
