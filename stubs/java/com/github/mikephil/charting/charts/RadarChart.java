/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by Maven Central), written for
 * this project from the calls in bravevex.lonicera.widget: only the members the app uses, under their real
 * names. It holds the chart data and draws it plainly on a Canvas.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

/**
 * A radar (spider) chart: one spoke per entry index, a web at the y axis values, and a polygon
 * per data set. The x axis labels the spokes with its formatter, called with the spoke index.
 */
public class RadarChart extends PieRadarChartBase<RadarData> {
    private float mWebLineWidth;
    private float mInnerWebLineWidth;
    private int mWebColor;
    private int mWebColorInner;
    private int mWebAlpha;
    private YAxis mYAxis;
    private YAxisRenderer mYAxisRenderer;
    private Paint mWebPaint;
    private Paint mDataPaint;
    private Paint mLabelPaint;
    private Paint mValuePaint;

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mYAxis = new YAxis(YAxis.AxisDependency.LEFT);
        mYAxisRenderer = new YAxisRenderer(mViewPortHandler, mYAxis, new Transformer(mViewPortHandler));
        mWebLineWidth = Utils.convertDpToPixel(1.5f);
        mInnerWebLineWidth = Utils.convertDpToPixel(0.75f);
        // The web defaults to Color.GRAY here, where the library's RadarChart defaults both web
        // colours to Color.rgb(122, 122, 122).
        mWebColor = Color.GRAY;
        mWebColorInner = Color.GRAY;
        mWebAlpha = 150;
        mWebPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWebPaint.setStyle(Paint.Style.STROKE);
        mDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    /** The width of the spokes, in dp. */
    public void setWebLineWidth(float width) {
        mWebLineWidth = Utils.convertDpToPixel(width);
    }

    /** The width of the rings between the spokes, in dp. */
    public void setWebLineWidthInner(float width) {
        mInnerWebLineWidth = Utils.convertDpToPixel(width);
    }

    public void setWebColor(int color) {
        mWebColor = color;
    }

    public void setWebColorInner(int color) {
        mWebColorInner = color;
    }

    public void setWebAlpha(int alpha) {
        mWebAlpha = alpha;
    }

    @Override
    protected void calcMinMax() {
        mYAxis.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT));
        mXAxis.calculate(0f, Math.max(0, mData.getMaxEntryCount() - 1));
        mYAxisRenderer.computeAxis(mYAxis.mAxisMinimum, mYAxis.mAxisMaximum, false);
    }

    /** The web's radius, leaving room for the spoke labels. */
    private float webRadius() {
        mLabelPaint.setTextSize(mXAxis.getTextSize());
        float room = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled() ? mLabelPaint.getFontSpacing() * 1.5f : 0f;
        return Math.max(0f, getRadius() - room);
    }

    private float sliceAngle() {
        return 360f / Math.max(1, mData.getMaxEntryCount());
    }

    private MPPointF point(MPPointF c, float distance, float angleDeg) {
        double a = Math.toRadians(angleDeg);
        return new MPPointF(c.x + (float) (distance * Math.cos(a)), c.y + (float) (distance * Math.sin(a)));
    }

    private float distanceFor(float value, float radius) {
        float range = mYAxis.mAxisRange == 0f ? 1f : mYAxis.mAxisRange;
        // A value below the axis minimum is pinned to the centre here, and a zero range counts as
        // 1. The library scales by radius over the axis range with no such clamp.
        return Math.max(0f, (value - mYAxis.mAxisMinimum) / range * radius * mAnimator.getPhaseY());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        int count = mData.getMaxEntryCount();
        if (count == 0) {
            return;
        }
        MPPointF c = getCenterOffsets();
        float radius = webRadius();
        float slice = sliceAngle();

        mWebPaint.setColor(mWebColor);
        mWebPaint.setAlpha(mWebAlpha);
        mWebPaint.setStrokeWidth(mWebLineWidth);
        for (int i = 0; i < count; i++) {
            MPPointF p = point(c, radius, mRotationAngle + i * slice);
            canvas.drawLine(c.x, c.y, p.x, p.y, mWebPaint);
        }
        mWebPaint.setColor(mWebColorInner);
        mWebPaint.setAlpha(mWebAlpha);
        mWebPaint.setStrokeWidth(mInnerWebLineWidth);
        for (int j = 0; j < mYAxis.mEntryCount; j++) {
            float r = distanceFor(mYAxis.mEntries[j], radius);
            Path ring = new Path();
            for (int i = 0; i < count; i++) {
                MPPointF p = point(c, r, mRotationAngle + i * slice);
                if (i == 0) {
                    ring.moveTo(p.x, p.y);
                } else {
                    ring.lineTo(p.x, p.y);
                }
            }
            ring.close();
            canvas.drawPath(ring, mWebPaint);
        }

        for (RadarDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                MPPointF p = point(c, distanceFor(set.getEntryForIndex(i).getY(), radius), mRotationAngle + i * slice);
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            path.close();
            if (set.isDrawFilledEnabled()) {
                mDataPaint.setStyle(Paint.Style.FILL);
                mDataPaint.setColor(set.getFillColor());
                mDataPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(path, mDataPaint);
            }
            mDataPaint.setStyle(Paint.Style.STROKE);
            mDataPaint.setColor(set.getColor());
            mDataPaint.setStrokeWidth(set.getLineWidth());
            canvas.drawPath(path, mDataPaint);
        }

        if (valuesToHighlight()) {
            for (Highlight h : mIndicesToHighlight) {
                RadarDataSet set = mData.getDataSetByIndex(h.getDataSetIndex());
                int index = (int) h.getX();
                if (set == null || index < 0 || index >= set.getEntryCount()) {
                    continue;
                }
                MPPointF p = point(c, distanceFor(set.getEntryForIndex(index).getY(), radius), mRotationAngle + index * slice);
                mDataPaint.setStyle(Paint.Style.STROKE);
                mDataPaint.setColor(set.getColor());
                // This stub always marks a highlighted corner with a fixed 4 dp stroked ring in
                // the set's colour. The library's radar renderer draws the set's highlight lines
                // instead, and adds a highlight circle only when the set enables one.
                canvas.drawCircle(p.x, p.y, Utils.convertDpToPixel(4f), mDataPaint);
                h.setDraw(p.x, p.y);
            }
        }

        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            mLabelPaint.setColor(mXAxis.getTextColor());
            mLabelPaint.setTextSize(mXAxis.getTextSize());
            float labelDistance = radius + mLabelPaint.getFontSpacing() * 0.8f;
            for (int i = 0; i < count; i++) {
                MPPointF p = point(c, labelDistance, mRotationAngle + i * slice);
                String label = mXAxis.getValueFormatter().getAxisLabel(i, mXAxis);
                canvas.drawText(label, p.x, p.y - (mLabelPaint.ascent() + mLabelPaint.descent()) / 2f, mLabelPaint);
            }
        }

        for (RadarDataSet set : mData.getDataSets()) {
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            mValuePaint.setColor(set.getValueTextColor());
            mValuePaint.setTextSize(set.getValueTextSize());
            for (int i = 0; i < set.getEntryCount(); i++) {
                RadarEntry e = set.getEntryForIndex(i);
                MPPointF p = point(c, distanceFor(e.getY(), radius), mRotationAngle + i * slice);
                canvas.drawText(set.getValueFormatter().getRadarLabel(e), p.x, p.y - Utils.convertDpToPixel(4f), mValuePaint);
            }
        }

        if (mYAxis.isEnabled() && mYAxis.isDrawLabelsEnabled()) {
            mLabelPaint.setColor(mYAxis.getTextColor());
            mLabelPaint.setTextSize(mYAxis.getTextSize());
            for (int j = 0; j < mYAxis.mEntryCount; j++) {
                MPPointF p = point(c, distanceFor(mYAxis.mEntries[j], radius), mRotationAngle);
                canvas.drawText(mYAxis.getFormattedLabel(j), p.x + Utils.convertDpToPixel(8f), p.y, mLabelPaint);
            }
        }

        mLegendRenderer.renderLegend(canvas);
        drawDescription(canvas);
        drawMarkers(canvas);
    }

    /** The corner nearest to the tap, on the data set whose value there lies closest to it. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || mData.getMaxEntryCount() == 0) {
            return null;
        }
        float radius = webRadius();
        float distance = distanceToCenter(x, y);
        if (distance > radius * 1.1f) {
            return null;
        }
        float slice = sliceAngle();
        float angle = (getAngleForPoint(x, y) - mRotationAngle + 720f) % 360f;
        int index = Math.round(angle / slice) % mData.getMaxEntryCount();
        Highlight best = null;
        float bestDiff = Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            RadarDataSet set = mData.getDataSetByIndex(s);
            if (index >= set.getEntryCount() || !set.isHighlightEnabled()) {
                continue;
            }
            float value = set.getEntryForIndex(index).getY();
            float diff = Math.abs(distanceFor(value, radius) - distance);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = new Highlight(index, value, s);
            }
        }
        return best;
    }
}
