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
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

/**
 * A pie or ring chart. Slices follow each other clockwise from the rotation angle; a tapped
 * slice is pushed outwards. The hole can hold a centre text of several lines.
 */
public class PieChart extends PieRadarChartBase<PieData> {
    private CharSequence mCenterText;
    private boolean mDrawCenterText;
    private float mCenterTextRadiusPercent;
    private float mHoleRadiusPercent;
    private float mTransparentCircleRadiusPercent;
    private boolean mDrawHole;
    private boolean mDrawEntryLabels;
    private Paint mSlicePaint;
    private Paint mHolePaint;
    private Paint mTransparentCirclePaint;
    private Paint mCenterTextPaint;
    private Paint mValuePaint;
    private Paint mValueLinePaint;
    private Paint mEntryLabelPaint;
    private RectF mCircleBox;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mCenterText = "";
        mDrawCenterText = true;
        mCenterTextRadiusPercent = 100f;
        mHoleRadiusPercent = 50f;
        mTransparentCircleRadiusPercent = 55f;
        mDrawHole = true;
        mDrawEntryLabels = true;
        mCircleBox = new RectF();
        mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHolePaint.setColor(Color.WHITE);
        mTransparentCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTransparentCirclePaint.setColor(Color.WHITE);
        mTransparentCirclePaint.setAlpha(100);
        mCenterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterTextPaint.setColor(Color.BLACK);
        mCenterTextPaint.setTextSize(Utils.convertDpToPixel(12f));
        mCenterTextPaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValueLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValueLinePaint.setStyle(Paint.Style.STROKE);
        mEntryLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEntryLabelPaint.setColor(Color.WHITE);
        mEntryLabelPaint.setTextAlign(Paint.Align.CENTER);
        mEntryLabelPaint.setTextSize(Utils.convertDpToPixel(12f));
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    /** The size in dp. */
    public void setCenterTextSize(float size) {
        mCenterTextPaint.setTextSize(Utils.convertDpToPixel(size));
    }

    public void setCenterTextColor(int color) {
        mCenterTextPaint.setColor(color);
    }

    /** How much of the hole's width the centre text may use, in percent. */
    public void setCenterTextRadiusPercent(float percent) {
        mCenterTextRadiusPercent = percent;
    }

    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public void setHoleColor(int color) {
        mHolePaint.setColor(color);
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadiusPercent = percent;
    }

    /** Keeps the alpha set by setTransparentCircleAlpha. */
    public void setTransparentCircleColor(int color) {
        int alpha = mTransparentCirclePaint.getAlpha();
        mTransparentCirclePaint.setColor(color);
        mTransparentCirclePaint.setAlpha(alpha);
    }

    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCirclePaint.setAlpha(alpha);
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    private float selectionShift() {
        return Utils.convertDpToPixel(5f);
    }

    /** The pie's radius, leaving room for the selection shift and for values drawn outside. */
    private float pieRadius(PieDataSet set) {
        float radius = getRadius() - selectionShift();
        if (set.isDrawValuesEnabled() && set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE) {
            radius *= 0.7f;
        }
        return Math.max(0f, radius);
    }

    /** The sweep of each slice in degrees, the values taken as absolute. */
    private float[] sweeps(PieDataSet set) {
        float sum = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            sum += Math.abs(set.getEntryForIndex(i).getY());
        }
        float[] sweeps = new float[set.getEntryCount()];
        for (int i = 0; i < sweeps.length; i++) {
            sweeps[i] = sum == 0f ? 0f : Math.abs(set.getEntryForIndex(i).getY()) / sum * 360f * mAnimator.getPhaseY();
        }
        return sweeps;
    }

    private boolean isHighlighted(int index) {
        if (!valuesToHighlight()) {
            return false;
        }
        for (Highlight h : mIndicesToHighlight) {
            if ((int) h.getX() == index) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getDataSet() == null) {
            return;
        }
        PieDataSet set = mData.getDataSet();
        MPPointF c = getCenterOffsets();
        float radius = pieRadius(set);
        float[] sweeps = sweeps(set);

        float angle = mRotationAngle;
        float gap = set.getSliceSpace() <= 0f || radius <= 0f ? 0f : (float) Math.toDegrees(set.getSliceSpace() / radius);
        for (int i = 0; i < sweeps.length; i++) {
            float sweep = sweeps[i];
            float sliceGap = gap > 0f && (sweep > gap * 2f || !set.isAutomaticallyDisableSliceSpacingEnabled()) ? gap : 0f;
            float r = isHighlighted(i) ? radius + selectionShift() : radius;
            mCircleBox.set(c.x - r, c.y - r, c.x + r, c.y + r);
            mSlicePaint.setColor(set.getColor(i));
            if (sweep - sliceGap > 0f) {
                canvas.drawArc(mCircleBox, angle + sliceGap / 2f, sweep - sliceGap, true, mSlicePaint);
            }
            if (isHighlighted(i)) {
                double mid = Math.toRadians(angle + sweep / 2f);
                for (Highlight h : mIndicesToHighlight) {
                    if ((int) h.getX() == i) {
                        h.setDraw(c.x + (float) (r * Math.cos(mid)), c.y + (float) (r * Math.sin(mid)));
                    }
                }
            }
            angle += sweep;
        }

        if (mDrawHole) {
            if (mTransparentCircleRadiusPercent > mHoleRadiusPercent) {
                canvas.drawCircle(c.x, c.y, radius * mTransparentCircleRadiusPercent / 100f, mTransparentCirclePaint);
            }
            canvas.drawCircle(c.x, c.y, radius * mHoleRadiusPercent / 100f, mHolePaint);
        }
        drawCenterText(canvas, c, radius);
        drawValues(canvas, set, c, radius, sweeps);
        mLegendRenderer.renderLegend(canvas);
        drawDescription(canvas);
        drawMarkers(canvas);
    }

    private void drawCenterText(Canvas canvas, MPPointF c, float radius) {
        if (!mDrawCenterText || mCenterText.length() == 0) {
            return;
        }
        // toString drops any spans in the centre text, so styled text loses its styling here.
        // MPAndroidChart lays out the CharSequence itself with a StaticLayout and keeps the spans.
        String[] lines = mCenterText.toString().split("\n");
        float maxWidth = (mDrawHole ? radius * mHoleRadiusPercent / 100f : radius) * 2f * mCenterTextRadiusPercent / 100f;
        Paint p = new Paint(mCenterTextPaint);
        float widest = 0f;
        for (String line : lines) {
            widest = Math.max(widest, p.measureText(line));
        }
        // Text wider than the hole allows is scaled down to fit.
        if (widest > maxWidth && maxWidth > 0f) {
            // Text that is too wide is shrunk so that its widest line fits, and lines only break
            // at explicit newlines. MPAndroidChart instead wraps the centre text to the box's
            // width.
            p.setTextSize(p.getTextSize() * maxWidth / widest);
        }
        float lineHeight = p.getFontSpacing();
        float y = c.y - lineHeight * (lines.length - 1) / 2f - (p.ascent() + p.descent()) / 2f;
        for (String line : lines) {
            canvas.drawText(line, c.x, y, p);
            y += lineHeight;
        }
    }

    private void drawValues(Canvas canvas, PieDataSet set, MPPointF c, float radius, float[] sweeps) {
        boolean drawValues = set.isDrawValuesEnabled();
        if (!drawValues && !mDrawEntryLabels) {
            return;
        }
        mValuePaint.setColor(set.getValueTextColor());
        mValuePaint.setTextSize(set.getValueTextSize());
        mValueLinePaint.setColor(set.getValueLineColor());
        float holeRadius = mDrawHole ? radius * mHoleRadiusPercent / 100f : 0f;
        float angle = mRotationAngle;
        for (int i = 0; i < sweeps.length; i++) {
            PieEntry e = set.getEntryForIndex(i);
            double mid = Math.toRadians(angle + sweeps[i] / 2f);
            float cos = (float) Math.cos(mid), sin = (float) Math.sin(mid);
            angle += sweeps[i];
            if (sweeps[i] == 0f) {
                continue;
            }
            float inner = (holeRadius + radius) / 2f;
            if (mDrawEntryLabels && e.getLabel() != null) {
                canvas.drawText(e.getLabel(), c.x + inner * cos, c.y + inner * sin, mEntryLabelPaint);
            }
            if (!drawValues) {
                continue;
            }
            String label = set.getValueFormatter().getPieLabel(e.getY(), e);
            if (set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE) {
                // A line leaves the slice, bends at 1.15 radius and runs sideways to the text.
                float start = radius * set.getValueLinePart1OffsetPercentage() / 100f;
                // The fixed factors 1.15 and 0.12 set where the line bends and how long it runs
                // sideways. MPAndroidChart reads these lengths from the data set's value line part
                // 1 and part 2 lengths.
                float bendX = c.x + radius * 1.15f * cos, bendY = c.y + radius * 1.15f * sin;
                float endX = bendX + (cos >= 0 ? 1 : -1) * radius * 0.12f;
                canvas.drawLine(c.x + start * cos, c.y + start * sin, bendX, bendY, mValueLinePaint);
                canvas.drawLine(bendX, bendY, endX, bendY, mValueLinePaint);
                mValuePaint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                float textX = endX + (cos >= 0 ? 1 : -1) * Utils.convertDpToPixel(2f);
                canvas.drawText(label, textX, bendY - (mValuePaint.ascent() + mValuePaint.descent()) / 2f, mValuePaint);
            } else {
                mValuePaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label, c.x + inner * cos, c.y + inner * sin, mValuePaint);
            }
        }
    }

    /** The slice under the tap, or null outside the ring. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        PieDataSet set = mData == null ? null : mData.getDataSet();
        if (set == null) {
            return null;
        }
        float radius = pieRadius(set);
        float distance = distanceToCenter(x, y);
        if (distance > radius + selectionShift() || (mDrawHole && distance < radius * mHoleRadiusPercent / 100f)) {
            return null;
        }
        float angle = (getAngleForPoint(x, y) - mRotationAngle + 720f) % 360f;
        float[] sweeps = sweeps(set);
        float sum = 0f;
        for (int i = 0; i < sweeps.length; i++) {
            sum += sweeps[i];
            if (angle < sum) {
                return new Highlight(i, set.getEntryForIndex(i).getY(), 0);
            }
        }
        return null;
    }
}
