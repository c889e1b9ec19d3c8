/*
 * Draws MPAndroidChart bars with rounded corners by replacing the library's per-dataset drawing.
 * drawDataSet turns shadow bars and data bars into pixel rectangles and hands each to
 * drawRoundedRect. That method rounds the end facing away from the zero line, with a radius of a
 * quarter of the bar width. Colors, gradients and borders follow the dataset's per-bar colors,
 * gradient settings and border width.
 */
package bravevex.lonicera.widget;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * 圆角柱子的渲染器
 */
public class RoundedBarRenderer extends com.github.mikephil.charting.renderer.BarChartRenderer {

    /**
     * Reused for every background bar in drawDataSet(), so that loop allocates no rectangle per index. Its
     * contents only hold until the next iteration.
     */
    private final RectF bounds = new RectF();//这就是矩形对象

    /**
     * Passes the chart, animator and viewport to the library renderer, which keeps them in the
     * mChart, mAnimator and mViewPortHandler fields used below.
     */
    public RoundedBarRenderer(com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider chart, com.github.mikephil.charting.animation.ChartAnimator animator, com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    //画圆角框（使用Path方式）
    private void drawRoundedRect(Canvas canvas, Paint paint, RectF rectF, com.github.mikephil.charting.utils.Transformer transformer) {

        // Screen y grows downward, so a bar whose bottom lies at or above the zero line's pixel y
        // stands on positive values and gets its top corners rounded; any other bar gets its
        // bottom corners rounded.
        com.github.mikephil.charting.utils.MPPointD zeroPoint = transformer.getPixelForValues(0, 0);//得到零点的坐标
        Path path = new Path();
        path.reset();// 重置
        // For example, a 40 px wide bar gets 10 px corners; the radius is recomputed on each call,
        // so it scales with zoom.
        float shapeRadius = rectF.width() / 4;
        if (rectF.bottom <= zeroPoint.y) {//柱子在零点上方，顶部圆角
            float[] cornerRadius = new float[]{shapeRadius, shapeRadius, shapeRadius, shapeRadius, 0, 0, 0, 0};
            path.addRoundRect(rectF, cornerRadius, Path.Direction.CW);
        } else {//柱子在零点下方，底部圆角
            float[] cornerRadius = new float[]{0, 0, 0, 0, shapeRadius, shapeRadius, shapeRadius, shapeRadius};
            path.addRoundRect(rectF, cornerRadius, Path.Direction.CW);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * index is the dataset's position in the chart's bar data and selects its entry in
     * mBarBuffers.
     */
    @Override
    protected void drawDataSet(Canvas canvas, com.github.mikephil.charting.interfaces.datasets.IBarDataSet dataSet, int index) {
        com.github.mikephil.charting.utils.Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        mBarBorderPaint.setColor(dataSet.getBarBorderColor());
        mBarBorderPaint.setStrokeWidth(com.github.mikephil.charting.utils.Utils.convertDpToPixel(dataSet.getBarBorderWidth()));
        final boolean drawBorder = dataSet.getBarBorderWidth() > 0.f;
        float phaseY = mAnimator.getPhaseY();
        float phaseX = mAnimator.getPhaseX();
        if (mChart.isDrawBarShadowEnabled()) {
            mShadowPaint.setColor(dataSet.getBarShadowColor());
            float barWidth = mChart.getBarData().getBarWidth();
            float halfWidth = barWidth / 2.0f;
            float x;
            // The count grows with phaseY and is capped at getEntryCount(). For example, 10 entries and phaseY =
            // 0.35 gives ceil(3.5) = 4 indices.
            for (int i = 0, count = Math.min((int) Math.ceil((float) (dataSet.getEntryCount()) * phaseY), dataSet.getEntryCount()); i < count; i++) {
                x = dataSet.getEntryForIndex(i).getX();
                // Left and right are set in value units and then converted to pixels in place; top
                // and bottom are then overwritten with the content area's edges, so each shadow
                // spans the full chart height.
                bounds.left = x - halfWidth;
                bounds.right = x + halfWidth;
                trans.rectValueToPixel(bounds);
                // Indices failing isInBoundsLeft are skipped. The first index failing isInBoundsRight ends the loop, so
                // no later index is drawn.
                if (mViewPortHandler.isInBoundsLeft(bounds.right)) {
                    if (!mViewPortHandler.isInBoundsRight(bounds.left))
                        break;
                    bounds.top = mViewPortHandler.contentTop();
                    bounds.bottom = mViewPortHandler.contentBottom();
                    drawRoundedRect(canvas, mShadowPaint, bounds, trans);
                }
            }
        }
        // feed fills the buffer with four values per bar (left, top, right, bottom) scaled by the
        // animation phases, and the transform then turns them into pixels in place.
        com.github.mikephil.charting.buffer.BarBuffer buffer = mBarBuffers[index];
        buffer.setPhases(phaseY, phaseX);
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
        buffer.setBarWidth(mChart.getBarData().getBarWidth());
        buffer.feed(dataSet);
        trans.pointValuesToPixel(buffer.buffer);
        // With a single color the paint is set once; otherwise each bar takes its color by bar
        // index j / 4.
        final boolean isSingleColor = dataSet.getColors().size() == 1;
        if (isSingleColor) {
            mRenderPaint.setColor(dataSet.getColor());
        }
        for (int j = 0; j < buffer.size(); j += 4) {
            // Bars wholly left of the viewport are skipped, and the first bar starting past its
            // right edge ends the loop.
            if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2])) {
                continue;
            }
            if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j])) {
                break;
            }
            if (!isSingleColor) {
                mRenderPaint.setColor(dataSet.getColor(j / 4));
            }

            if (dataSet.getGradientColor() != null) {
                com.github.mikephil.charting.model.GradientColor gs = dataSet.getGradientColor();
                final int[] colors = (gs instanceof PairEntry) ? ((
                        PairEntry) gs)
                        .getValues() : new int[]{gs.getStartColor(), gs.getEndColor()};
                // The gradient runs vertically from the bar's bottom (j + 3) to its top (j + 1); a
                // PairEntry supplies its own color array, and any other gradient supplies its
                // start and end colors.
                final Shader vertical = new LinearGradient(buffer.buffer[j], buffer.buffer[j + 3], buffer.buffer[j], buffer.buffer[j + 1], colors, null,
                        Shader.TileMode.MIRROR);
                mRenderPaint.setShader(vertical);

            }
            // Runs after the single-gradient branch, so when a dataset has per-bar gradients, the
            // one for this bar is the shader used.
            if (dataSet.getGradientColors() != null) {
                com.github.mikephil.charting.model.GradientColor gs = dataSet.getGradientColor(j / 4);

                final int[] colors = (gs instanceof PairEntry) ? ((
                        PairEntry) gs)
                        .getValues() : new int[]{gs.getStartColor(), gs.getEndColor()};
                final Shader vertical = new LinearGradient(buffer.buffer[j], buffer.buffer[j + 3], buffer.buffer[j], buffer.buffer[j + 1], colors, null,
                        Shader.TileMode.MIRROR);
                mRenderPaint.setShader(vertical);

            }
            drawRoundedRect(canvas, mRenderPaint, new RectF(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3]), trans);
            if (drawBorder) {
                // The border reuses the rounded path with the border paint, so it follows the same
                // corners as the fill.
                drawRoundedRect(canvas, mBarBorderPaint, new RectF(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3]), trans);
            }
        }
    }
}
