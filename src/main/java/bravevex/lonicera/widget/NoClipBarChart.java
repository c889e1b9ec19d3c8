package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;

import unnamed.ChartPoint;
import unnamed.BarChartData;

/**
 * Bar chart that draws its data and highlights without clipping them to the content rect. Value
 * labels are clipped only when G() is true.
 */
public class NoClipBarChart extends BarChart {

    public NoClipBarChart(Context context) {
        super(context);
    }

    public NoClipBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoClipBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set once f() has run for the current data. Both g() and setData clear it, so the next draw
     * runs f() again.
     */
    public boolean offsetsCalculated = false;

    public String noDataText;

    /**
     * With b null, noDataText is drawn at getCenter() with h, and nothing is drawn when the text
     * is null or empty. Otherwise f() runs at most once until offsetsCalculated is cleared.
     */
    public final void drawNoDataText(Canvas canvas) {
        if (b == null) {
            if (!TextUtils.isEmpty(noDataText)) {
                ChartPoint c = getCenter();
                canvas.drawText(noDataText, c.x, c.y, h);
            }
        } else {
            if (!offsetsCalculated) {
                f();
                offsetsCalculated = true;
            }
        }
    }

    @Override
    public void g() {
        // Clear before delegating so the next onDraw re-runs f().
        offsetsCalculated = false;
        super.g();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Must come first, so the empty-state text or the one-time f() call happens before any
        // axis or data drawing.
        drawNoDataText(canvas);

        if (b == null)
            return;

        B(canvas);

        if (G) {
            y();
        }

        // execute all drawing commands
        if (V.isEnabled()) {
            a0.computeAxis(V.axisMinimum, V.axisMaximum, V.isInverted());
        }
        if (W.isEnabled()) {
            b0.computeAxis(W.axisMinimum, W.axisMaximum, W.isInverted());
        }
        if (i.isEnabled()) {
            e0.computeAxis(i.axisMinimum,
                    i.axisMaximum, false);
        }

        e0.renderAxisLine(canvas);
        a0.renderAxisLine(canvas);
        b0.renderAxisLine(canvas);

        // Each axis draws its grid lines exactly once: here when behind-data is enabled, otherwise
        // after the data below.
        if (i.isDrawGridLinesBehindDataEnabled())
            e0.renderGridLines(canvas);
        if (V.isDrawGridLinesBehindDataEnabled())
            a0.renderGridLines(canvas);
        if (W.isDrawGridLinesBehindDataEnabled())
            b0.renderGridLines(canvas);

        // Limit lines follow the same split, and they are drawn only for enabled axes.
        if (i.isEnabled() && i.isDrawLimitLinesBehindDataEnabled())
            e0.renderLimitLines(canvas);
        if (V.isEnabled() && V.isDrawLimitLinesBehindDataEnabled())
            a0.renderLimitLines(canvas);
        if (W.isEnabled() && W.isDrawLimitLinesBehindDataEnabled())
            b0.renderLimitLines(canvas);

        // the data is drawn without clipping it to the content area
        int clipRestoreCount = canvas.save();

        // No clipRect follows the save, so data, front grid lines and highlights stay unclipped.
        q.drawData(canvas);

        if (!i.isDrawGridLinesBehindDataEnabled())
            e0.renderGridLines(canvas);
        if (!V.isDrawGridLinesBehindDataEnabled())
            a0.renderGridLines(canvas);
        if (!W.isDrawGridLinesBehindDataEnabled())
            b0.renderGridLines(canvas);

        if (x()) {
            q.drawHighlighted(canvas, z);
        }

        // Pairs with the save above. Restoring to that count also drops any saves left unbalanced
        // by the drawing calls.
        canvas.restoreToCount(clipRestoreCount);

        q.drawExtras(canvas);

        if (i.isEnabled() && !i.isDrawLimitLinesBehindDataEnabled())
            e0.renderLimitLines(canvas);
        if (V.isEnabled() && !V.isDrawLimitLinesBehindDataEnabled())
            a0.renderLimitLines(canvas);
        if (W.isEnabled() && !W.isDrawLimitLinesBehindDataEnabled())
            b0.renderLimitLines(canvas);

        e0.renderAxisLabels(canvas);
        a0.renderAxisLabels(canvas);
        b0.renderAxisLabels(canvas);

        if (G()) {

            int clipRestoreCount2 = canvas.save();
            // Only this branch clips value labels to the content rect.
            canvas.clipRect(s.getContentRect());

            q.drawValues(canvas);

            canvas.restoreToCount(clipRestoreCount2);
        } else {
            q.drawValues(canvas);
        }

        p.renderLegend(canvas);

        i(canvas);
        j(canvas);
    }

    @Override
    public void setData(BarChartData data) {
        // New data needs a fresh f() call on the next draw.
        offsetsCalculated = false;
        super.setData(data);
    }

    @Override
    public void setNoDataText(String text) {
        super.setNoDataText(text);
        this.noDataText = text;
    }


}
