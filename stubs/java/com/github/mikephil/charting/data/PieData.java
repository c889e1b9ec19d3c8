/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by Maven Central), written for
 * this project from the calls in bravevex.lonicera.widget: only the members the app uses, under their real
 * names. It holds the chart data and draws it plainly on a Canvas.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;

/** The one data set of a pie. A highlight's x is the slice index. */
public class PieData extends ChartData<PieDataSet> {

    public PieData(PieDataSet dataSet) {
        super(dataSet);
    }

    public PieDataSet getDataSet() {
        return mDataSets.isEmpty() ? null : mDataSets.get(0);
    }

    /** The sum of the slice values. */
    public float getYValueSum() {
        float sum = 0f;
        PieDataSet set = getDataSet();
        for (int i = 0; set != null && i < set.getEntryCount(); i++) {
            sum += set.getEntryForIndex(i).getY();
        }
        return sum;
    }

    @Override
    public Entry getEntryForHighlight(Highlight highlight) {
        PieDataSet set = getDataSet();
        int index = (int) highlight.getX();
        return set == null || index < 0 || index >= set.getEntryCount() ? null : set.getEntryForIndex(index);
    }
}
