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
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.renderer.LegendRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * The base of all charts: holds the data, the components and the highlighted values, draws the
 * "no data" text, the description and the marker, and turns a tap into a highlight.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {
    protected T mData = null;
    protected boolean mTouchEnabled = true;
    protected boolean mHighLightPerTapEnabled = true;
    protected Paint mDescPaint;
    protected Paint mInfoPaint;
    protected XAxis mXAxis;
    protected Description mDescription;
    protected Legend mLegend;
    protected OnChartValueSelectedListener mSelectionListener;
    /**
     * This stub's default is "No data", where MPAndroidChart shows "No chart data available."
     * until setNoDataText changes it.
     */
    private String mNoDataText = "No data";
    protected LegendRenderer mLegendRenderer;
    protected DataRenderer mRenderer;
    protected ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected ChartAnimator mAnimator = new ChartAnimator();
    private float mExtraTopOffset = 0f, mExtraRightOffset = 0f, mExtraBottomOffset = 0f, mExtraLeftOffset = 0f;
    protected boolean mOffsetsCalculated = false;
    protected Highlight[] mIndicesToHighlight;
    protected IMarker mMarker;
    protected boolean mDrawMarkers = true;
    private float mDownX, mDownY;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        setWillNotDraw(false);
        mDescription = new Description();
        mLegend = new Legend();
        mLegendRenderer = new LegendRenderer(mViewPortHandler, mLegend);
        mXAxis = new XAxis();
        mDescPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInfoPaint.setColor(Color.GRAY);
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(Utils.convertDpToPixel(12f));
    }

    /** Sets new data (null clears it) and refits the chart to it. */
    public void setData(T data) {
        mData = data;
        mOffsetsCalculated = false;
        mIndicesToHighlight = null;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    /** Drops the data and the highlight. */
    public void clear() {
        mData = null;
        mOffsetsCalculated = false;
        mIndicesToHighlight = null;
        invalidate();
    }

    /** Recomputes ranges and offsets after the data changed. */
    public abstract void notifyDataSetChanged();

    protected abstract void calcMinMax();

    protected abstract void calculateOffsets();

    /** The highlight for a tap at a pixel position, or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mInfoPaint.setColor(color);
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighLightPerTapEnabled = enabled;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public IMarker getMarker() {
        return mMarker;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    /** Extra space around the content, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeftOffset = Utils.convertDpToPixel(left);
        mExtraTopOffset = Utils.convertDpToPixel(top);
        mExtraRightOffset = Utils.convertDpToPixel(right);
        mExtraBottomOffset = Utils.convertDpToPixel(bottom);
    }

    public float getExtraLeftOffset() {
        return mExtraLeftOffset;
    }

    public float getExtraTopOffset() {
        return mExtraTopOffset;
    }

    public float getExtraRightOffset() {
        return mExtraRightOffset;
    }

    public float getExtraBottomOffset() {
        return mExtraBottomOffset;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setRenderer(DataRenderer renderer) {
        if (renderer != null) {
            mRenderer = renderer;
        }
    }

    public DataRenderer getRenderer() {
        return mRenderer;
    }

    public MPPointF getCenter() {
        return new MPPointF(getWidth() / 2f, getHeight() / 2f);
    }

    public boolean valuesToHighlight() {
        return mIndicesToHighlight != null && mIndicesToHighlight.length > 0 && mIndicesToHighlight[0] != null;
    }

    /** Highlights a value (null clears the highlight) and, if asked, tells the listener. */
    public void highlightValue(Highlight high, boolean callListener) {
        Entry e = null;
        if (high != null && mData != null) {
            e = mData.getEntryForHighlight(high);
        }
        mIndicesToHighlight = e == null ? null : new Highlight[]{high};
        if (callListener && mSelectionListener != null) {
            if (e == null) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(e, high);
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return false;
        }
        // Only a tap that stays within the touch slop is acted on here. MPAndroidChart passes each
        // event to its chart touch listener, which also handles the gestures.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (mHighLightPerTapEnabled && Math.abs(event.getX() - mDownX) < slop
                        && Math.abs(event.getY() - mDownY) < slop) {
                    Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
                    // A second tap on the highlighted value clears it.
                    if (h == null || (valuesToHighlight() && h.equalTo(mIndicesToHighlight[0]))) {
                        highlightValue(null, true);
                    } else {
                        highlightValue(h, true);
                    }
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            mViewPortHandler.setChartDimens(w, h);
        }
        notifyDataSetChanged();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * The body is empty in this stub, so child views get no layout. MPAndroidChart lays each child
     * out over the chart's full bounds.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) Utils.convertDpToPixel(50f);
        setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), resolveSize(size, widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(), resolveSize(size, heightMeasureSpec)));
    }

    /** Without data, draws the "no data" text in the middle. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null && mNoDataText != null && !mNoDataText.isEmpty()) {
            MPPointF c = getCenter();
            canvas.drawText(mNoDataText, c.x, c.y, mInfoPaint);
        }
    }

    protected void drawDescription(Canvas c) {
        if (!mDescription.isEnabled() || mDescription.getText().isEmpty()) {
            return;
        }
        mDescPaint.setTextSize(mDescription.getTextSize());
        mDescPaint.setColor(mDescription.getTextColor());
        mDescPaint.setTextAlign(Paint.Align.RIGHT);
        c.drawText(mDescription.getText(), getWidth() - mViewPortHandler.offsetRight() - mDescription.getXOffset(),
                getHeight() - mViewPortHandler.offsetBottom() - mDescription.getYOffset(), mDescPaint);
    }

    /** Draws the marker at each highlighted value. */
    protected void drawMarkers(Canvas canvas) {
        if (mMarker == null || !mDrawMarkers || !valuesToHighlight()) {
            return;
        }
        for (Highlight h : mIndicesToHighlight) {
            Entry e = mData.getEntryForHighlight(h);
            if (e == null) {
                continue;
            }
            mMarker.refreshContent(e, h);
            mMarker.draw(canvas, h.getDrawX(), h.getDrawY());
        }
    }
}
