/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by Maven Central), written for
 * this project from the calls in bravevex.lonicera.widget: only the members the app uses, under their real
 * names. It holds the chart data and draws it plainly on a Canvas.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * Maps chart values to pixels inside the content rectangle and back. Values grow upwards, or
 * downwards when the axis is inverted.
 */
public class Transformer {
    protected final ViewPortHandler mViewPortHandler;
    private float mMinX = 0f, mRangeX = 1f, mMinY = 0f, mRangeY = 1f;
    private boolean mInverted = false;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.mViewPortHandler = viewPortHandler;
    }

    /** Sets the value window that fills the content rectangle. */
    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        mMinX = xChartMin;
        mRangeX = deltaX == 0f ? 1f : deltaX;
        mMinY = yChartMin;
        mRangeY = deltaY == 0f ? 1f : deltaY;
    }

    public void prepareMatrixOffset(boolean inverted) {
        mInverted = inverted;
    }

    private float xToPixel(float x) {
        return mViewPortHandler.contentLeft() + (x - mMinX) / mRangeX * mViewPortHandler.contentWidth();
    }

    private float yToPixel(float y) {
        float part = (y - mMinY) / mRangeY * mViewPortHandler.contentHeight();
        return mInverted ? mViewPortHandler.contentTop() + part : mViewPortHandler.contentBottom() - part;
    }

    /** Converts x, y pairs in place. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = xToPixel(pts[i]);
            pts[i + 1] = yToPixel(pts[i + 1]);
        }
    }

    /** Converts a rectangle of values in place; the result has top above bottom. */
    public void rectValueToPixel(RectF r) {
        r.set(xToPixel(r.left), yToPixel(r.top), xToPixel(r.right), yToPixel(r.bottom));
        r.sort();
    }

    public MPPointD getPixelForValues(float x, float y) {
        return new MPPointD(xToPixel(x), yToPixel(y));
    }

    /** The values under a pixel position. */
    public MPPointD getValuesByTouchPoint(float x, float y) {
        double vx = mMinX + (x - mViewPortHandler.contentLeft()) / Math.max(1f, mViewPortHandler.contentWidth()) * mRangeX;
        float part = mInverted ? y - mViewPortHandler.contentTop() : mViewPortHandler.contentBottom() - y;
        double vy = mMinY + part / Math.max(1f, mViewPortHandler.contentHeight()) * mRangeY;
        return new MPPointD(vx, vy);
    }
}
