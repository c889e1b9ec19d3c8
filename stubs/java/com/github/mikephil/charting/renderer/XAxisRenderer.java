/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by Maven Central), written for
 * this project from the calls in bravevex.lonicera.widget: only the members the app uses, under their real
 * names. It holds the chart data and draws it plainly on a Canvas.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws the horizontal axis: labels below (or above) the content, vertical grid and limit lines. */
public class XAxisRenderer extends AxisRenderer {
    protected XAxis mXAxis;

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, trans, xAxis);
        mXAxis = xAxis;
    }

    private float pixelX(float value) {
        return (float) mTrans.getPixelForValues(value, 0f).x;
    }

    private boolean isBottom() {
        return mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
    }

    /** The height the labels take, for the chart's offsets. */
    public float getRequiredHeight() {
        Paint p = getPaintAxisLabels();
        return p.descent() - p.ascent() + mXAxis.getYOffset() * 2f;
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        Paint p = getPaintAxisLabels();
        p.setTextAlign(Paint.Align.CENTER);
        float y = isBottom() ? mViewPortHandler.contentBottom() + mXAxis.getYOffset() - p.ascent()
                : mViewPortHandler.contentTop() - mXAxis.getYOffset() - p.descent();
        // Labels that would run into the one before are left out.
        float lastRight = -Float.MAX_VALUE;
        for (int i = 0; i < mXAxis.mEntryCount; i++) {
            String label = mXAxis.getFormattedLabel(i);
            if (label == null || label.isEmpty()) {
                continue;
            }
            float x = pixelX(mXAxis.mEntries[i]);
            float half = p.measureText(label) / 2f;
            if (x - half < lastRight) {
                continue;
            }
            c.drawText(label, x, y, p);
            lastRight = x + half + mXAxis.getXOffset();
        }
    }

    @Override
    public void renderGridLines(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawGridLinesEnabled()) {
            return;
        }
        mGridPaint.setColor(mXAxis.getGridColor());
        for (int i = 0; i < mXAxis.mEntryCount; i++) {
            float x = pixelX(mXAxis.mEntries[i]);
            c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mGridPaint);
        }
    }

    @Override
    public void renderAxisLine(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawAxisLineEnabled()) {
            return;
        }
        mAxisLinePaint.setColor(mXAxis.getAxisLineColor());
        float y = isBottom() ? mViewPortHandler.contentBottom() : mViewPortHandler.contentTop();
        c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mAxisLinePaint);
    }

    @Override
    public void renderLimitLines(Canvas c) {
        for (LimitLine l : mXAxis.getLimitLines()) {
            if (!l.isEnabled()) {
                continue;
            }
            float x = pixelX(l.getLimit());
            mLimitLinePaint.setColor(l.getLineColor());
            mLimitLinePaint.setStrokeWidth(l.getLineWidth());
            mLimitLinePaint.setPathEffect(l.getDashPathEffect());
            c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mLimitLinePaint);
        }
    }
}
