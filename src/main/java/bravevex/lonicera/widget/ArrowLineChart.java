/*
 * Draws a smoothed line through points given in data coordinates and ends it with a filled
 * arrowhead at the last point. Before each draw, PointTransform recomputes the data bounds, a
 * scale matrix that flips y upward and a translation that leaves room for the arrow and stroke.
 * The same matrices map both the path and the last point, so line and arrow line up. The arrow's
 * tip and base corners come from LineUtils.offsetSegment, fed with the pixel spans of the
 * transformed points. Size setters take dp and store pixels.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.geometry.DataRange;
import bravevex.android.sdk.geometry.LineSegment;
import bravevex.android.sdk.geometry.LineUtils;
import bravevex.lonicera.util.DensityUtils;

/**
 * 带箭头的折线图
 */
public class ArrowLineChart extends View {
    /**
     * Extra room above and below the data, as a percentage of the y span; computeBounds applies
     * it.
     */
    private float spaceTop = 0;
    private float spaceBottom = 0;
    /**
     * Held in data coordinates. onDraw draws nothing while the list is empty.
     */
    private List<PointF> points = new ArrayList<PointF>();

    private Path linePath;
    private Path arrowPath;
    private Paint linePaint = new Paint();
    private Paint arrowPaint;
    private int arrowWidth;
    private int arrowHeight;

    public ArrowLineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrowLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        arrowPaint = new Paint();
        arrowPaint.setAntiAlias(true);
        arrowPaint.setStyle(Paint.Style.FILL);
        pointTransform = new PointTransform();
        linePath = new Path();
        arrowPath = new Path();
        setArrowWidth(8);
        setArrowHeight(8);
    }

    /**
     * Gives the arrowhead's base corners. It passes 1 / y span, the x span of the pixel range, the
     * transformed last point and half the arrow width to LineUtils.offsetSegment, then uses the
     * returned start and end.
     */
    private LineSegment getArrowLeftRight() {
        PointF lastPoint = points.get(points.size() - 1);
        PointF lastPointTransformed = pointTransform.transform(lastPoint);
        double k = pointTransform.getYSpan() / 1;
        double b = pointTransform.getXSpan();
        return LineUtils.offsetSegment(1 / k, b, lastPointTransformed, arrowWidth / 2.0F);
    }

    /**
     * Offsets the transformed last point by arrowHeight, using −y span and x span. It keeps the
     * end that lies further right as the tip, taking start on a tie.
     */
    private PointF getArrowTop() {
        PointF lastPoint = points.get(points.size() - 1);
        PointF lastPointTransformed = pointTransform.transform(lastPoint);
        LineSegment line = LineUtils.offsetSegment(-pointTransform.getYSpan(), pointTransform.getXSpan(), lastPointTransformed, arrowHeight);
        PointF top;
        if (line.start.x >= line.end.x) {
            top = line.start;
        } else {
            top = line.end;
        }
        return top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (points == null || points.isEmpty()) {
            return;
        }

        // Must run first: it rebuilds the matrices and the range used by the path and by
        // getArrowTop and getArrowLeftRight.
        pointTransform.update();

        linePath.reset();
        PointF prev = points.get(0);
        linePath.moveTo(prev.x, prev.y);
        for (int i = 1; i < points.size(); ++i) {
            PointF point = points.get(i);
            // Each segment is a cubic whose two control points share the horizontal midpoint, one
            // at the previous y and one at the new y, which gives a smooth step. E.g. (0,0) to
            // (2,4) uses controls (1,0) and (1,4).
            float x0 = prev.x + (point.x - prev.x) / 2;
            float y0 = prev.y;
            float x1 = x0;
            float y1 = point.y;
            float x2 = point.x;
            float y2 = y1;
            linePath.cubicTo(x0, y0, x1, y1, x2, y2);
            prev = point;
        }
        // The path is built in data units and only now mapped to pixels, in the same order as
        // transform(PointF).
        pointTransform.apply(linePath);
        canvas.drawPath(linePath, linePaint);

        arrowPath.reset();
        PointF arrowTop = getArrowTop();
        LineSegment arrowLeftRight = getArrowLeftRight();
        PointF left = arrowLeftRight.start;
        PointF right = arrowLeftRight.end;
        arrowPath.moveTo(arrowTop.x, arrowTop.y);
        arrowPath.lineTo(left.x, left.y);
        arrowPath.lineTo(right.x, right.y);
        arrowPath.close();
        canvas.drawPath(arrowPath, arrowPaint);
    }

    /**
     * Takes dp and stores pixels. Nothing here invalidates the view, so the change shows at the
     * next draw.
     */
    public void setArrowHeight(int arrowHeight) {
        this.arrowHeight = DensityUtils.dpToPx(getContext(), arrowHeight);
    }

    public void setArrowWidth(int arrowWidth) {
        this.arrowWidth = DensityUtils.dpToPx(getContext(), arrowWidth);
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        arrowPaint.setColor(color);
    }

    /**
     * Percent of the y span added below the lowest point.
     */
    public void setSpaceBottom(float spaceBottom) {
        this.spaceBottom = spaceBottom;
    }

    public void setSpaceTop(float spaceTop) {
        this.spaceTop = spaceTop;
    }

    /**
     * The stroke width also counts toward the margins reserved in computeScale and
     * computeTranslation.
     */
    public void setStrokeWidth(float strokeWidth) {
        linePaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), strokeWidth));
    }

    /**
     * Maps data points to view pixels. update() must run before transform, apply or the span
     * getters.
     */
    private class PointTransform {
        private Matrix scaleMatrix = new Matrix();
        private Matrix translateMatrix = new Matrix();
        private float originX;
        private float originY;
        private float spanX;
        private float spanY;

        /**
         * Bounds of the transformed points in pixels, rebuilt by buildRange on every update.
         */
        private DataRange range;

        private double getXSpan() {
            return range.getXSpan();
        }

        private double getYSpan() {
            return range.getYSpan();
        }

        /**
         * Applies scale first, then translation, matching transform(PointF).
         */
        private void apply(Path path) {
            path.transform(scaleMatrix);
            path.transform(translateMatrix);
        }

        private PointF transform(PointF point) {
            float[] arr = new float[2];
            arr[0] = point.x;
            arr[1] = point.y;
            scaleMatrix.mapPoints(arr);
            translateMatrix.mapPoints(arr);
            return new PointF(arr[0], arr[1]);
        }

        /**
         * Runs last in update() because it needs both matrices. The outer pointTransform it calls
         * is this same instance.
         */
        private void buildRange() {
            range = new DataRange(true);
            for (int i = 0; i < points.size(); ++i) {
                PointF point = points.get(i);
                PointF transformedPoint = pointTransform.transform(point);
                range.add(transformedPoint.x, transformedPoint.y);
            }
        }

        private void computeBounds() {
            float minX = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;

            for (int i = 0; i < points.size(); ++i) {
                PointF point = points.get(i);
                minX = Math.min(minX, point.x);
                maxX = Math.max(maxX, point.x);
                minY = Math.min(minY, point.y);
                maxY = Math.max(maxY, point.y);
            }

            // A zero span, as from a single point or equal values, is widened by 1 on each side to
            // 2, so the scale stays finite. E.g. all y = 5 gives minY 4 and maxY 6.
            spanX = Math.abs(maxX - minX);
            if (spanX == 0) {
                maxX += 1.0F;
                minX -= 1.0F;
            }
            originX = minX;
            spanX = Math.abs(maxX - minX);

            spanY = Math.abs(maxY - minY);
            if (spanY == 0) {
                maxY += 1.0F;
                minY -= 1.0F;
            }
            spanY = Math.abs(maxY - minY);

            // Padding is a percentage of the span: with spanY 50 and spaceTop 10, maxY grows by 5.
            // originY is taken after padding, so the padded minimum sits on the baseline.
            minY -= spanY / 100.0F * spaceBottom;
            maxY += spanY / 100.0F * spaceTop;
            spanY = Math.abs(minY - maxY);
            originY = minY;
        }

        private void computeScale() {
            // Total pixels kept free. computeTranslation puts half the arrow width plus half the
            // stroke on the left, which leaves the arrow height plus half the stroke on the right.
            // The arrow height plus half the stroke is left at both top and bottom.
            int extraWidth = (int) (arrowWidth / 2.0F + arrowHeight + linePaint.getStrokeWidth());
            int extraHeight = (int) (arrowHeight * 2 + linePaint.getStrokeWidth());
            int width = getWidth() - getPaddingLeft() - getPaddingRight() - extraWidth;
            int height = getHeight() - getPaddingTop() - getPaddingBottom() - extraHeight;
            float scaleX = width / spanX;
            float scaleY = height / spanY;
            // An infinite scale is replaced by 0, which collapses that axis onto the baseline.
            if (Float.isInfinite(scaleX)) {
                scaleX = 0.0F;
            }
            if (Float.isInfinite(scaleY)) {
                scaleY = 0.0F;
            }

            scaleMatrix.reset();
            // Moves the origin to 0 and scales y by a negative factor, so larger values map to
            // smaller screen y and the data rises from 0.
            scaleMatrix.postTranslate(-originX, -originY);
            scaleMatrix.postScale(scaleX, -scaleY);
        }

        private void computeTranslation() {
            translateMatrix.reset();
            // Places the data origin at the left padding plus half the arrow width and stroke.
            // Vertically it sits at the bottom content edge, raised by arrowHeight and half the
            // stroke.
            float x = getPaddingLeft() + arrowWidth / 2.0F + linePaint.getStrokeWidth() / 2;
            float y = getHeight() - getPaddingBottom() - (arrowHeight + linePaint.getStrokeWidth() / 2.0F);
            translateMatrix.postTranslate(x, y);
        }

        /**
         * Order matters: scale needs the bounds, and buildRange needs both matrices.
         */
        private void update() {
            computeBounds();
            computeScale();
            computeTranslation();
            buildRange();
        }
    }

    private PointTransform pointTransform;
}
