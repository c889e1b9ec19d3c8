package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Line chart that draws its data and highlights without clipping them to the content rect. Value
 * labels are clipped only when isClipValuesToContentEnabled() is true.
 */
public class NoClipLineChart extends LineChart {

    public NoClipLineChart(Context context) {
        super(context);
    }

    public NoClipLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoClipLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set once calculateOffsets() has run for the current data. Both clear() and setData clear it, so
     * the next draw runs calculateOffsets() again.
     */
    public boolean offsetsCalculated = false;

    public String noDataText;

    /**
     * With mData null, noDataText is drawn at getCenter() with mInfoPaint, and nothing is drawn when
     * the text is null or empty. Otherwise calculateOffsets() runs at most once until
     * offsetsCalculated is cleared.
     */
    private void drawNoDataText(Canvas canvas) {
        if (mData == null) {
            if (!TextUtils.isEmpty(noDataText)) {
                MPPointF c = getCenter();
                canvas.drawText(noDataText, c.x, c.y, mInfoPaint);
            }
        } else {
            if (!offsetsCalculated) {
                calculateOffsets();
                offsetsCalculated = true;
            }
        }
    }


    @Override
    public void clear() {
        // Clear before delegating so the next onDraw re-runs calculateOffsets().
        offsetsCalculated = false;
        super.clear();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Must come first, so the empty-state text or the one-time calculateOffsets() call happens before any
        // axis or data drawing.
        drawNoDataText(canvas);
        if (mData == null)
            return;

        drawGridBackground(canvas);

        if (mAutoScaleMinMaxEnabled) {
            autoScale();
        }

        // execute all drawing commands
        if (mAxisLeft.isEnabled()) {
            mAxisRendererLeft.computeAxis(mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMaximum, mAxisLeft.isInverted());
        }
        if (mAxisRight.isEnabled()) {
            mAxisRendererRight.computeAxis(mAxisRight.mAxisMinimum, mAxisRight.mAxisMaximum, mAxisRight.isInverted());
        }
        if (mXAxis.isEnabled()) {
            mXAxisRenderer.computeAxis(mXAxis.mAxisMinimum,
                    mXAxis.mAxisMaximum, false);
        }

        mXAxisRenderer.renderAxisLine(canvas);
        mAxisRendererLeft.renderAxisLine(canvas);
        mAxisRendererRight.renderAxisLine(canvas);

        // Each axis draws its grid lines exactly once: here when behind-data is enabled, otherwise
        // after the data below.
        if (mXAxis.isDrawGridLinesBehindDataEnabled())
            mXAxisRenderer.renderGridLines(canvas);
        if (mAxisLeft.isDrawGridLinesBehindDataEnabled())
            mAxisRendererLeft.renderGridLines(canvas);
        if (mAxisRight.isDrawGridLinesBehindDataEnabled())
            mAxisRendererRight.renderGridLines(canvas);

        // Limit lines follow the same split, and they are drawn only for enabled axes.
        if (mXAxis.isEnabled() && mXAxis.isDrawLimitLinesBehindDataEnabled())
            mXAxisRenderer.renderLimitLines(canvas);
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLimitLinesBehindDataEnabled())
            mAxisRendererLeft.renderLimitLines(canvas);
        if (mAxisRight.isEnabled() && mAxisRight.isDrawLimitLinesBehindDataEnabled())
            mAxisRendererRight.renderLimitLines(canvas);

        // the data is drawn without clipping it to the content area
        int clipRestoreCount = canvas.save();

        // No clipRect follows the save, so data, front grid lines and highlights stay unclipped.
        mRenderer.drawData(canvas);

        if (!mXAxis.isDrawGridLinesBehindDataEnabled())
            mXAxisRenderer.renderGridLines(canvas);
        if (!mAxisLeft.isDrawGridLinesBehindDataEnabled())
            mAxisRendererLeft.renderGridLines(canvas);
        if (!mAxisRight.isDrawGridLinesBehindDataEnabled())
            mAxisRendererRight.renderGridLines(canvas);

        if (valuesToHighlight()) {
            mRenderer.drawHighlighted(canvas, mIndicesToHighlight);
        }

        // Pairs with the save above. Restoring to that count also drops any saves left unbalanced
        // by the drawing calls.
        canvas.restoreToCount(clipRestoreCount);

        mRenderer.drawExtras(canvas);

        if (mXAxis.isEnabled() && !mXAxis.isDrawLimitLinesBehindDataEnabled())
            mXAxisRenderer.renderLimitLines(canvas);
        if (mAxisLeft.isEnabled() && !mAxisLeft.isDrawLimitLinesBehindDataEnabled())
            mAxisRendererLeft.renderLimitLines(canvas);
        if (mAxisRight.isEnabled() && !mAxisRight.isDrawLimitLinesBehindDataEnabled())
            mAxisRendererRight.renderLimitLines(canvas);

        mXAxisRenderer.renderAxisLabels(canvas);
        mAxisRendererLeft.renderAxisLabels(canvas);
        mAxisRendererRight.renderAxisLabels(canvas);

        if (isClipValuesToContentEnabled()) {

            int clipRestoreCount2 = canvas.save();
            // Only this branch clips value labels to the content rect.
            canvas.clipRect(mViewPortHandler.getContentRect());

            mRenderer.drawValues(canvas);

            canvas.restoreToCount(clipRestoreCount2);
        } else {
            mRenderer.drawValues(canvas);
        }

        mLegendRenderer.renderLegend(canvas);

        drawDescription(canvas);
        drawMarkers(canvas);
    }

    @Override
    public void setData(LineData data) {
        // New data needs a fresh calculateOffsets() call on the next draw.
        offsetsCalculated = false;
        super.setData(data);
    }

    @Override
    public void setNoDataText(String text) {
        super.setNoDataText(text);
        this.noDataText = text;
    }

}
