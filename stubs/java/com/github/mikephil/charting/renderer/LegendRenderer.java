/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by Maven Central), written for
 * this project from the calls in bravevex.lonicera.widget: only the members the app uses, under their real
 * names. It holds the chart data and draws it plainly on a Canvas.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/** Draws the legend in one row under the content: a colour box and the label of each named data set. */
public class LegendRenderer {
    protected ViewPortHandler mViewPortHandler;
    protected Legend mLegend;
    protected Paint mLegendLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mLegendFormPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> mLabels = new ArrayList<>();
    private final List<Integer> mColors = new ArrayList<>();

    public LegendRenderer(ViewPortHandler viewPortHandler, Legend legend) {
        mViewPortHandler = viewPortHandler;
        mLegend = legend;
    }

    /** Collects the labels and colours of the data sets. */
    public void computeLegend(ChartData<?> data) {
        mLabels.clear();
        mColors.clear();
        if (data == null) {
            return;
        }
        for (IDataSet<?> set : data.getDataSets()) {
            if (set.getLabel() != null) {
                mLabels.add(set.getLabel());
                mColors.add(set.getColor());
            }
        }
    }

    /** The height the legend takes, 0 when it draws nothing. */
    public float getRequiredHeight() {
        if (!mLegend.isEnabled() || mLabels.isEmpty()) {
            return 0f;
        }
        mLegendLabelPaint.setTextSize(mLegend.getTextSize());
        return mLegendLabelPaint.getFontSpacing() + mLegend.getYOffset();
    }

    public void renderLegend(Canvas c) {
        if (getRequiredHeight() == 0f) {
            return;
        }
        mLegendLabelPaint.setColor(mLegend.getTextColor());
        float box = mLegend.getTextSize() * 0.8f;
        float x = mViewPortHandler.contentLeft();
        float baseline = mViewPortHandler.getChartHeight() - mLegend.getYOffset() - mLegendLabelPaint.descent();
        for (int i = 0; i < mLabels.size(); i++) {
            mLegendFormPaint.setColor(mColors.get(i));
            c.drawRect(x, baseline - box, x + box, baseline, mLegendFormPaint);
            x += box + Utils.convertDpToPixel(4f);
            c.drawText(mLabels.get(i), x, baseline, mLegendLabelPaint);
            x += mLegendLabelPaint.measureText(mLabels.get(i)) + Utils.convertDpToPixel(10f);
        }
    }
}
