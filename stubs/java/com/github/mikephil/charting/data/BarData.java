/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by Maven Central), written for
 * this project from the calls in bravevex.lonicera.widget: only the members the app uses, under their real
 * names. It holds the chart data and draws it plainly on a Canvas.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/** Bar data sets and the width of a bar, in x units. */
public class BarData extends ChartData<IBarDataSet> {
    private float mBarWidth = 0.85f;

    public BarData(IBarDataSet... dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    /**
     * Places the entries of equal index side by side. Group i starts at fromX plus i group widths;
     * inside it, each data set in turn gets barSpace / 2, its bar, and barSpace / 2, with
     * groupSpace / 2 before and after the bars.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        int setCount = mDataSets.size();
        float groupWidth = getGroupWidth(groupSpace, barSpace);
        int groups = getMaxEntryCount();
        for (int i = 0; i < groups; i++) {
            float x = fromX + i * groupWidth + groupSpace / 2f;
            for (int s = 0; s < setCount; s++) {
                IBarDataSet set = mDataSets.get(s);
                float center = x + barSpace / 2f + mBarWidth / 2f;
                if (i < set.getEntryCount()) {
                    set.getEntryForIndex(i).setX(center);
                }
                x += barSpace + mBarWidth;
            }
        }
        notifyDataChanged();
    }

    public float getGroupWidth(float groupSpace, float barSpace) {
        return mDataSets.size() * (mBarWidth + barSpace) + groupSpace;
    }
}
