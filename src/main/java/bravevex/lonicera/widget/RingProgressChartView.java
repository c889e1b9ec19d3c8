/*
 * Draws a ring chart: a full background circle, then up to two arcs on top of it, one for an
 * expected ratio and one for actual progress, both starting at the same angle. Each draw fits the
 * largest square into the padded area according to gravity. It renders the ring into an offscreen
 * bitmap and copies that bitmap onto the view canvas. Setters only store values and don't
 * invalidate, so changes appear on the next draw.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import bravevex.lonicera.util.DensityUtils;

/**
 * 圆环图表，可用于显示进度和预期进度对比
 * <p>
 * 环形图表
 */
public class RingProgressChartView extends View {
    /**
     * 环形背景色
     */
    private int ringBackgroundColor;
    /**
     * 预期进度环颜色
     */
    private int ringExpectColor;
    /**
     * 预期进度环比例（0-1）
     */
    private float ringExpectRatio;
    /**
     * 进度环颜色
     */
    private int ringProgressColor;
    /**
     * 进度环比例（0-1）
     */
    private float ringProgressRatio;
    /**
     * 圆环图表的起始位置
     */
    private float startAngle;
    /**
     * 圆半径
     */
    private volatile int radius;
    /**
     * 对齐方式
     */
    private int gravity = Gravity.CENTER;
    /**
     * 绘制区域
     */
    private volatile Rect bounds = new Rect();
    /**
     * 画笔
     */
    private Paint paint;
    /**
     * 圆心坐标
     */
    private volatile PointF center;

    public RingProgressChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RingProgressChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        center = new PointF();
    }

    /**
     * 算出相对于0度起始的角度
     */
    private static float normalizeAngle(float angle) {
        // Java's % keeps the sign of the dividend, so negative angles are shifted up by 360: -90
        // gives 270, and 450 gives 90.
        angle = angle % 360;
        if (angle < 0) {
            return 360 + angle;
        } else {
            return angle;
        }
    }

    /**
     * 计算内容的显示边界
     */
    private void updateBounds() {
        Rect padding = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // This is half the smaller side of the padded area, doubled back into a square below.
        // Content of 200x120 with no padding gives a 120x120 square; an odd side loses one pixel.
        int diameter = Math.min(padding.width(), padding.height()) / 2;
        // With the default CENTER gravity, that square lands at left 40 and top 0, giving a centre
        // of (100, 60) and a radius of 60.
        Gravity.apply(gravity, diameter * 2, diameter * 2, padding, bounds);
        center.x = bounds.left + (bounds.width() / 2f);
        center.y = bounds.top + (bounds.height() / 2f);
        radius = bounds.width() / 2;
    }

    private void drawRing(Canvas canvas) {
        updateBounds();
        // Pulls the ring inward by half the stroke plus one pixel, so the stroke stays inside the
        // bounds. A stroke of 10 gives an offset of 6, a circle of radius 54 and an arc rect inset
        // by 6.
        float strokeOffset = 1;
        if (this.paint.getStrokeWidth() > 0) {
            strokeOffset += paint.getStrokeWidth() / 2;
        }
        paint.setColor(ringBackgroundColor);
        canvas.drawCircle(center.x, center.y, radius - strokeOffset, paint);
        RectF rect = new RectF(bounds);
        rect.inset(strokeOffset, strokeOffset);
        if (this.ringExpectRatio > 0) {
            paint.setColor(ringExpectColor);
            // The sweep is the ratio times 360, so 0.25 covers 90 degrees clockwise from
            // startAngle. Round caps extend each end by half the stroke.
            canvas.drawArc(rect, startAngle, ringExpectRatio * 360, false, paint);
        }
        // Drawn after the expected arc, so progress paints over it where the two overlap.
        if (ringProgressRatio > 0) {
            paint.setColor(ringProgressColor);
            canvas.drawArc(rect, startAngle, ringProgressRatio * 360, false, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();
        // The ring is drawn into a bitmap the size of the whole view, which is then copied at (0,
        // 0) and recycled once copied.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas bitmapCanvas = new Canvas(bitmap);

        drawRing(bitmapCanvas);

        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setRingBackgroundColor(int ringBackgroundColor) {
        this.ringBackgroundColor = ringBackgroundColor;
    }

    public void setRingExpectColor(int ringExpectColor) {
        this.ringExpectColor = ringExpectColor;
    }

    public void setRingExpectRatio(float ringExpectRatio) {
        this.ringExpectRatio = ringExpectRatio;
    }

    public void setRingProgressColor(int ringProgressColor) {
        this.ringProgressColor = ringProgressColor;
    }

    public void setRingProgressRatio(float ringProgressRatio) {
        this.ringProgressRatio = ringProgressRatio;
    }

    public void setRingWidth(int ringWidthDP) {
        // Takes dp. The stroke width also drives the inset that drawRing applies to the circle and
        // the arcs.
        paint.setStrokeWidth(DensityUtils.dpToPx(getContext(), ringWidthDP));
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = normalizeAngle(startAngle);
    }
}
