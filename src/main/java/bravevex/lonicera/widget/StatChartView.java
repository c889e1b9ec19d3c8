/*
 * Draws a ChartData series inside this frame as an MPAndroidChart pie, line, bar or radar chart,
 * or draws two series together as grouped bars or overlaid lines. showChart and showComparison
 * reuse the single child chart when its class matches the effective chart type. Otherwise they
 * replace the child. A fill method then clears the old data, builds entries from the series items,
 * sets the average limit line, axis bounds, marker and selection listener, and invalidates. The
 * display flags, touchEnabled and whiteMode's axis colors are read only when a chart is created,
 * so new values reach the screen only after the child chart is rebuilt. Several fill paths add
 * placeholder items to, or sort, the list that series.getItems() returns, and the formatters and
 * markers later read that same list.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.data.RadarEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.datefilter.ChartData;
import bravevex.lonicera.datefilter.ChartItem;
import bravevex.lonicera.datefilter.ChartType;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.LocaleUtils2;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;

public class StatChartView extends FrameLayout {
    /**
     * Axis display flags, read by createLineChart and createBarChart when a chart is built.
     * adjustHeight also turns showXLines off for line charts when no fixed height ratio is set.
     */
    private boolean showXLines = true;
    private boolean showXGrid = false;
    private boolean showXLabels = true;
    private boolean showYLines = false;
    private boolean showYGrid = false;
    private boolean showYLabels = true;

    /**
     * Controls whether fillLineChart draws the gradient under a single line. It also makes the
     * line use alpha 220 instead of the full series color.
     */
    private boolean showFilled = true;

    /**
     * Fixed height-to-width ratio. Zero or less lets adjustHeight pick a ratio from the chart
     * type.
     */
    private float heightRatio = 0;
    /**
     * When false, adjustHeight still picks the ratio and may turn off the X axis line, but it
     * leaves the layout height alone.
     */
    private boolean autoAdjustHeight = true;

    /**
     * Switches line charts to white text, axis lines and fill on a transparent background. Bar,
     * pie and radar charts do not read it.
     */
    private boolean whiteMode = false;

    /**
     * Passed to each new line, bar and radar chart. createPieChart does not read it.
     */
    private boolean touchEnabled = true;

    public StatChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the layout height to width times a ratio. A positive heightRatio wins. Otherwise pie
     * keeps 0.48, line uses 0.28, bar 0.4 and radar 0.8. For example, a measured width of 1000 px
     * with a line chart gives a height of 280 px. Before the first measure, the width falls back
     * to the screen width minus 56 dp. Layout parameters must already exist because lp.height is
     * read directly. setLayoutParams runs only when the height actually changes, which avoids a
     * needless layout pass.
     */
    public void adjustHeight(ChartData series) {
        double ratio = 0.48D;
        if (heightRatio > 0) {
            ratio = heightRatio;
        } else {
            ChartType type = series.getEffectiveChartType();
            if (type != ChartType.PIE) {
                if (type == ChartType.LINE) {
                    // This runs before showChart creates a line chart, so a newly built line chart
                    // has no X axis line. The flag stays off for every chart created later.
                    setShowXLines(false);
                    ratio = 0.28D;
                } else if (type == ChartType.BAR) {
                    ratio = 0.4D;
                } else if (type == ChartType.RADAR) {
                    ratio = 0.8D;
                }
            }
        }

        if (!autoAdjustHeight) {
            return;
        }

        int width = getMeasuredWidth();
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(getContext(), 56.0f);
        }
        int height = (int) ((double) width * ratio);
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp.height != height) {
            lp.height = height;
            setLayoutParams(lp);
        }
    }

    /**
     * A null series is ignored. Height is adjusted first so that a line chart created below
     * already sees the X axis line setting made in adjustHeight. The existing child is reused only
     * when it is of the needed chart class. Otherwise all children are removed and a fresh chart
     * is added, so the frame holds at most one chart. Any type other than the four handled ones
     * throws.
     */
    public void showChart(final ChartData series) {
        if (series == null) {
            return;
        }

        adjustHeight(series);

        View chartView = null;
        if (getChildCount() > 0) {
            chartView = getChildAt(0);
        }

        final ChartType type = series.getEffectiveChartType();
        switch (type) {
            case PIE:
                if (!(chartView instanceof PieChart)) {
                    removeAllViews();
                    chartView = createPieChart();
                    addView(chartView);
                }
                fillPieChart((PieChart) chartView, series);
                break;
            case LINE:
                if (!(chartView instanceof LineChart)) {
                    removeAllViews();
                    chartView = createLineChart();
                    addView(chartView);
                }
                fillLineChart((LineChart) chartView, series);
                break;
            case BAR:
                if (!(chartView instanceof BarChart)) {
                    removeAllViews();
                    chartView = createBarChart();
                    addView(chartView);
                }
                fillBarChart((BarChart) chartView, series);
                break;
            case RADAR:
                if (!(chartView instanceof RadarChart)) {
                    removeAllViews();
                    chartView = createRadarChart();
                    addView(chartView);
                }
                fillRadarChart((RadarChart) chartView, series);
                break;
            default:
                throw new RuntimeException("Unsupported chart type:" + type);
        }
    }

    /**
     * Draws two series in one chart, using the first series' effective type. Only bar and line are
     * handled; any other type throws. Unlike showChart, this does not call adjustHeight. The
     * marker reads both series at the same item index, so their item lists are expected to line
     * up.
     */
    public void showComparison(final ChartData series, final ChartData compareSeries) {
        if (series == null || compareSeries == null) {
            return;
        }

        View chartView = null;
        if (getChildCount() > 0) {
            chartView = getChildAt(0);
        }

        final ChartType type = series.getEffectiveChartType();
        switch (type) {
            case BAR:
                if (!(chartView instanceof BarChart)) {
                    removeAllViews();
                    chartView = createBarChart();
                    addView(chartView);
                }
                fillDualBarChart((BarChart) chartView, series, compareSeries);
                break;
            case LINE:
                if (!(chartView instanceof LineChart)) {
                    removeAllViews();
                    chartView = createLineChart();
                    addView(chartView);
                }
                fillDualLineChart((LineChart) chartView, series, compareSeries);
                break;
            default:
                throw new RuntimeException("Unsupported chart type:" + type);
        }
    }

    /**
     * Clearing the data first lets the first addBarSeries call see a null BarData and create it;
     * the second call then appends its set. Limit lines are removed once here because addBarSeries
     * only adds them, which leaves one average line per series.
     */
    private void fillDualBarChart(final BarChart chart, final ChartData series, final ChartData compareSeries) {
        chart.setData(null);
        chart.notifyDataSetChanged();

        //左侧Y轴
        com.github.mikephil.charting.components.YAxis leftYAxis = chart.getAxisLeft();
        leftYAxis.removeAllLimitLines();
        leftYAxis.setValueFormatter(new AxisLabelFormatter());

        // Auto scaling makes the Y range follow the entries that stay visible after a drag or
        // zoom.
        chart.setAutoScaleMinMaxEnabled(true);

        //配置X轴
        chart.getXAxis().setValueFormatter(new XAxisFormatter(series, false));

        //配置Marker
        DualMarkerView marker = new DualMarkerView(getContext(), series, compareSeries);
        marker.setChartView(chart);
        chart.setMarker(marker);

        // The first series' average label is placed bottom-left and the comparison series' label
        // bottom-right, so each label sits at its own side of the chart.
        addBarSeries(chart, series, com.github.mikephil.charting.components.LimitLine.LimitLabelPosition.LEFT_BOTTOM);
        addBarSeries(chart, compareSeries, com.github.mikephil.charting.components.LimitLine.LimitLabelPosition.RIGHT_BOTTOM);

        // On selection, the highlight color becomes ColorUtils.shade of the selected bar's own
        // color, taken from whichever data set was hit. Each series therefore keeps its own tint
        // when highlighted.
        chart.setOnChartValueSelectedListener(new com.github.mikephil.charting.listener.OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry selEntry, com.github.mikephil.charting.highlight.Highlight highlight) {
                com.github.mikephil.charting.data.BarDataSet selSet = (com.github.mikephil.charting.data.BarDataSet) chart.getBarData().getDataSetByIndex(highlight.getDataSetIndex());
                int selColor = selSet.getColor(selSet.getEntryIndex(selEntry));
                selColor = ColorUtils.shade(selColor, -1);
                selSet.setHighLightColor(selColor);
                chart.invalidate();
            }

            @Override
            public void onNothingSelected() {

            }
        });

        // Each x slot holds two bars. groupBars receives barSpace as the gap between groups and 0
        // as the gap between bars, so the group width is barSpace + 2 * barWidth = 1 x unit. With
        // 12 or more items bars are 0.33 wide. With 6 items, 6 * 0.66 / 12 = 0.33. With 3 items
        // the width is 0.165, leaving a 0.67 gap. getBarData() here relies on the data created by
        // the two addBarSeries calls above.
        float barWidth = 0.33f;
        if (series.getItems().size() < 12) {
            barWidth = series.getItems().size() * 0.66f / 12;
        }
        float barSpace = 1f - 2f * barWidth;
        chart.getBarData().setBarWidth(barWidth);
        chart.groupBars(chart.getXAxis().getAxisMinimum(), barSpace, 0);

        chart.invalidate();
    }

    /**
     * Appends one series as a bar data set, creating the BarData on the first call. An empty
     * series gets 30 zero-valued placeholder items added to the list getItems returns, so the axis
     * still has 30 slots. For a compact series, the values and the average line are negated so
     * they plot below zero. The line's label text still uses the average without that sign change.
     */
    private void addBarSeries(BarChart chart, ChartData series, com.github.mikephil.charting.components.LimitLine.LimitLabelPosition averageValuePosition) {
        //如果没有数据，补一些假数据
        List<ChartItem> items = series.getItems();
        boolean isEmpty = items.isEmpty();
        boolean isNoData = series.hasNoValues();
        if (isEmpty) {
            for (int i = 1; i <= 30; i++) {
                items.add(new ChartItem(String.valueOf(i), String.valueOf(i), true, 0));
            }
        }

        com.github.mikephil.charting.components.LimitLine average = new com.github.mikephil.charting.components.LimitLine(
                (float) (series.isCompact() ? -series.getAverage() : series.getAverage()),
                MoneyFormatter.formatNumber(Double.valueOf(series.getAverage()), 0));
        average.setLineWidth(1.0f);
        average.enableDashedLine(10.0f, 10.0f, 0.0f);
        average.setLabelPosition(averageValuePosition);
        average.setTextSize(DensityUtils.getDimension(getContext(), R.dimen.font_note_small_size));
        average.setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        average.setTextStyle(Paint.Style.FILL);
        int averageColor = series.getIndexer().getColor();
        average.setLineColor(averageColor);

        com.github.mikephil.charting.components.YAxis yAxis = chart.getAxisLeft();
        // The average line is drawn only when real values exist and the series shows numbers. An
        // empty series, or one with no values, gets a fixed maximum of 100 instead. In a
        // comparison, the second call's maximum setting replaces the first's.
        if (!isEmpty && !isNoData && series.isShowNumbers()) {
            yAxis.addLimitLine(average);
        }
        if (isEmpty || isNoData) {
            yAxis.setAxisMaximum(100.0f);
        } else {
            yAxis.resetAxisMaximum();
        }

        // Only the first series, added while the data is still null, sets the X label count and
        // formatter. Labels therefore come from the first series.
        if (chart.getData() == null) {
            com.github.mikephil.charting.components.XAxis xAxis = chart.getXAxis();
            xAxis.setLabelCount(items.size());
            xAxis.setValueFormatter(new XAxisFormatter(series, false));
        }

        List<BarEntry> yVals = new ArrayList<BarEntry>();
        List<Integer> colors = new ArrayList<Integer>();

        for (int i = 0; i < items.size(); i++) {
            ChartItem item = items.get(i);
            float val = (float) (series.isCompact() ? -item.getValue() : item.getValue());
            yVals.add(new BarEntry(i, val, item));

            // Each bar takes the indexer's color for its raw value, before any compact negation.
            int color = series.getIndexer().getColorOf(item.getValue());
            colors.add(color);
        }

        com.github.mikephil.charting.data.BarDataSet valuesSet = new com.github.mikephil.charting.data.BarDataSet(yVals, null);
        valuesSet.setDrawValues(false);
        valuesSet.setAxisDependency(com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT);
        valuesSet.setColors(colors);
        // Highlight alpha 255 draws the selected bar fully opaque in the highlight color set by
        // the selection listener.
        valuesSet.setHighLightAlpha(255);
        valuesSet.setHighlightEnabled(true);

        com.github.mikephil.charting.data.BarData data = chart.getData();
        if (data == null) {
            data = new com.github.mikephil.charting.data.BarData(valuesSet);
            chart.setData(data);
        } else {
            data.addDataSet(valuesSet);
        }
    }

    /**
     * Builds one bar data set from the windowed slice of items (see limitToWindow), so long series
     * show only the span around their countable items. A compact series is shown by inverting the
     * Y axis, not by negating values as the comparison path does.
     */
    private void fillBarChart(final BarChart chart, final ChartData series) {
        chart.setData(null);
        chart.notifyDataSetChanged();

        List<ChartItem> items = limitToWindow(series.getItems());
        boolean isEmpty = items.isEmpty();
        boolean isNoData = series.hasNoValues();
        // limitToWindow returns the given list itself when it is empty, so these 30 placeholders
        // go into the series' own item list.
        if (isEmpty) {
            for (int i = 1; i <= 30; i++) {
                items.add(new ChartItem(String.valueOf(i), String.valueOf(i), true, 0));
            }
        }

        com.github.mikephil.charting.components.LimitLine average = new com.github.mikephil.charting.components.LimitLine((float) (series.getAverage()),
                MoneyFormatter.formatNumber(Double.valueOf(series.getAverage()), 0));
        average.setLineWidth(1.0f);
        average.enableDashedLine(10.0f, 10.0f, 0.0f);
        average.setLabelPosition(com.github.mikephil.charting.components.LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        average.setTextSize(DensityUtils.getDimension(getContext(), R.dimen.font_note_small_size));
        int averageColor = series.getIndexer().getColor();
        average.setLineColor(ColorUtils.withAlpha(averageColor, 100));
        average.setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        average.setTextStyle(Paint.Style.FILL);

        com.github.mikephil.charting.components.YAxis yAxis = chart.getAxisLeft();
        yAxis.removeAllLimitLines();
        if (!isEmpty && !isNoData && series.isShowNumbers()) {
            yAxis.addLimitLine(average);
        }
        if (isEmpty || isNoData) {
            yAxis.setAxisMaximum(100.0f);
            yAxis.setInverted(false);
        } else {
            yAxis.resetAxisMaximum();
            yAxis.setInverted(series.isCompact());
        }

        com.github.mikephil.charting.components.XAxis xAxis = chart.getXAxis();
        xAxis.setLabelCount(items.size());
        // trimItems true makes the formatter window the items the same way, so label index i
        // matches the entry built with x = i below.
        xAxis.setValueFormatter(new XAxisFormatter(series, true));

        // The marker reads the item stored in each entry, so it shows the same windowed item that
        // was touched.
        com.github.mikephil.charting.components.MarkerView mv = new ValueMarkerView(getContext(), series);
        // Set the marker to the chart
        mv.setChartView(chart);
        chart.setMarker(mv);

        List<BarEntry> yVals = new ArrayList<BarEntry>();
        final List<Integer> colors = new ArrayList<Integer>();

        // allPositive pins the axis minimum to 0 and allNegative pins the maximum to 0, so bars
        // grow from a zero baseline. For values 3, 0, 5, allNegative turns false at 3 while
        // allPositive stays true. The result is a minimum of 0 and a reset maximum.
        boolean allPositive = true, allNegative = true;
        for (int i = 0; i < items.size(); i++) {
            ChartItem item = items.get(i);
            yVals.add(new BarEntry(i, (float) item.getValue(), item));
            if (item.getValue() > 0) {
                allNegative = false;
            }
            if (item.getValue() < 0) {
                allPositive = false;
            }
            int color = series.getIndexer().getColorOf(item.getValue());
            // Bars are drawn at alpha 200. The selection listener shades this stored color, not
            // the opaque original.
            color = ColorUtils.withAlpha(color, 200);
            colors.add(color);
        }

        if (allNegative) {
            yAxis.setAxisMaximum(0.0f);
        } else {
            yAxis.resetAxisMaximum();
        }
        if (allPositive) {
            yAxis.setAxisMinimum(0.0f);
        } else {
            yAxis.resetAxisMinimum();
        }

        final com.github.mikephil.charting.data.BarDataSet valuesSet = new com.github.mikephil.charting.data.BarDataSet(yVals, null);
        new ArrayList<>().add(new PairEntry(ColorUtils.resolve(series.getIndexer().getColor())));
        valuesSet.setDrawValues(false);
        valuesSet.setAxisDependency(com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT);
        valuesSet.setColors(colors);
        valuesSet.setHighLightAlpha(255);
        valuesSet.setHighlightEnabled(true);
        com.github.mikephil.charting.data.BarData barData = new com.github.mikephil.charting.data.BarData(valuesSet);
        // Bars are 0.6 of an x unit wide. With fewer than 12 items they narrow in proportion: 5
        // items give 5 * 0.6 / 12 = 0.25.
        barData.setBarWidth(0.6f);
        if (items.size() < 12) {
            barData.setBarWidth(items.size() * 0.6f / 12);
        }

        chart.setOnChartValueSelectedListener(new com.github.mikephil.charting.listener.OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry selEntry, com.github.mikephil.charting.highlight.Highlight highlight) {
                // Entry x equals the index into colors because each entry was created with x = i.
                int index = (int) selEntry.getX();
                int selColor = colors.get(index).intValue();
                selColor = ColorUtils.shade(selColor, -1);
                valuesSet.setHighLightColor(selColor);
                chart.invalidate();
            }

            @Override
            public void onNothingSelected() {

            }
        });

        chart.setData(barData);
        chart.invalidate();
    }

    /**
     * Sorts the series' own item list in place by descending absolute value, pads it with blank
     * zero items to at least five, and plots only the first five, so the radar always has five
     * spokes. Because the sort is in place, RadarAxisFormatter sees the same order as the entries
     * when it reads series.getItems() by index. Points are plotted at absolute values, matching
     * the Y axis minimum of 0 set in createRadarChart.
     */
    private void fillRadarChart(RadarChart chart, final ChartData series) {
        chart.setData(null);
        chart.notifyDataSetChanged();

        List<ChartItem> items = series.getItems();
        //排序
        Collections.sort(items, new Comparator<ChartItem>() {
            @Override
            public int compare(ChartItem i1, ChartItem i2) {
                // Negating Double.compare of the absolute values puts the largest magnitude first.
                // Values -8, 3, 5 sort as -8, 5, 3.
                return -Double.compare(Math.abs(i1.getValue()), Math.abs(i2.getValue()));
            }
        });

        while (items.size() < 5) {
            // Padding items use the current size as name and an empty display name, so padded
            // spokes carry no label. Items beyond the fifth are sorted but not drawn.
            items.add(new ChartItem(String.valueOf(items.size()), "", false, 0));
        }

        //X轴
        com.github.mikephil.charting.components.XAxis axis = chart.getXAxis();
        axis.setValueFormatter(new RadarAxisFormatter(series));

        //配置Marker
        com.github.mikephil.charting.components.MarkerView marker = new ValueMarkerView(getContext(), series);
        marker.setChartView(chart);
        chart.setMarker(marker);

        List<RadarEntry> yVals = new ArrayList<RadarEntry>();
        for (int i = 0; i < 5; i++) {
            ChartItem item = items.get(i);
            yVals.add(new RadarEntry((float) Math.abs(item.getValue()), item));
        }

        // The line and the fill share the indexer color, with the fill at alpha 100. Point labels
        // come from RadarValueFormatter.
        com.github.mikephil.charting.data.RadarDataSet dataSet = new com.github.mikephil.charting.data.RadarDataSet(yVals, null);
        dataSet.setDrawFilled(true);
        dataSet.setFillAlpha(100);
        dataSet.setLineWidth(1.0f);
        dataSet.setColor(series.getIndexer().getColor());
        dataSet.setFillColor(series.getIndexer().getColor());
        dataSet.setValueFormatter(new RadarValueFormatter(series));
        dataSet.setValueTextSize(DensityUtils.getDimension(getContext(), R.dimen.font_note_small_size));
        dataSet.setValueTextColor(series.getIndexer().getColor());

        com.github.mikephil.charting.data.RadarData rData = new com.github.mikephil.charting.data.RadarData(dataSet);
        chart.setData(rData);

        chart.invalidate();
    }

    /**
     * Same flow as fillDualBarChart without bar grouping. Clearing the data lets the first
     * addLineSeries create LineData and the second append to it. Limit lines are cleared once here
     * because addLineSeries only adds them. X labels come from the first series without windowing,
     * matching the full item lists both line sets are built from.
     */
    private void fillDualLineChart(final LineChart chart, final ChartData series, final ChartData compareSeries) {
        chart.setData(null);
        chart.notifyDataSetChanged();

        //左侧Y轴
        com.github.mikephil.charting.components.YAxis leftYAxis = chart.getAxisLeft();
        leftYAxis.setValueFormatter(new AxisLabelFormatter());
        leftYAxis.removeAllLimitLines();

        chart.setAutoScaleMinMaxEnabled(true);

        //配置X轴
        chart.getXAxis().setValueFormatter(new XAxisFormatter(series, false));

        //配置Marker
        DualMarkerView marker = new DualMarkerView(getContext(), series, compareSeries);
        marker.setChartView(chart);
        chart.setMarker(marker);

        addLineSeries(chart, series, com.github.mikephil.charting.components.LimitLine.LimitLabelPosition.LEFT_BOTTOM);
        addLineSeries(chart, compareSeries, com.github.mikephil.charting.components.LimitLine.LimitLabelPosition.RIGHT_BOTTOM);

        chart.invalidate();
    }

    /**
     * Single-line counterpart of fillBarChart. It uses the same windowing, placeholders, average
     * line, axis inversion for compact series and zero-pinned bounds, then draws a smooth
     * horizontal bezier line without circles or values. whiteMode makes the average label, line
     * and fill white.
     */
    private void fillLineChart(final LineChart chart, final ChartData series) {
        chart.setData(null);
        chart.notifyDataSetChanged();

        List<ChartItem> items = limitToWindow(series.getItems());
        boolean isEmpty = items.isEmpty();
        boolean isNoData = series.hasNoValues();
        if (isEmpty) {
            for (int i = 1; i <= 30; i++) {
                items.add(new ChartItem(String.valueOf(i), String.valueOf(i), true, 0));
            }
        }

        com.github.mikephil.charting.components.LimitLine average = new com.github.mikephil.charting.components.LimitLine((float) (series.getAverage()),
                MoneyFormatter.formatNumber(Double.valueOf(series.getAverage()), 0));
        average.setLineWidth(1.0f);
        average.enableDashedLine(10.0f, 10.0f, 0.0f);
        average.setLabelPosition(com.github.mikephil.charting.components.LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        average.setTextSize(DensityUtils.getDimension(getContext(), R.dimen.font_note_small_size));
        average.setTextColor(whiteMode ? Color.WHITE : getResources().getColor(R.color.skin_content_foreground_secondary));
        average.setTextStyle(Paint.Style.FILL);
        int averageColor = series.getIndexer().getColor();
        average.setLineColor(ColorUtils.withAlpha(averageColor, 100));

        com.github.mikephil.charting.components.YAxis yAxis = chart.getAxisLeft();
        yAxis.removeAllLimitLines();
        if (!isEmpty && !isNoData && series.isShowNumbers()) {
            yAxis.addLimitLine(average);
        }
        if (isEmpty || isNoData) {
            yAxis.setAxisMaximum(100.0f);
            yAxis.setInverted(false);
        } else {
            yAxis.resetAxisMaximum();
            yAxis.setInverted(series.isCompact());
        }

        com.github.mikephil.charting.components.XAxis xAxis = chart.getXAxis();
        xAxis.setValueFormatter(new XAxisFormatter(series, true));

        // Set the marker to the chart
        com.github.mikephil.charting.components.MarkerView marker = new ValueMarkerView(getContext(), series);
        marker.setChartView(chart);
        chart.setMarker(marker);

        List<Entry> yVals = new ArrayList<Entry>();

        boolean allPositive = true, allNegative = true;
        for (int i = 0; i < items.size(); i++) {
            ChartItem item = items.get(i);
            yVals.add(new Entry(i, (float) item.getValue(), item));
            if (item.getValue() > 0) {
                allNegative = false;
            }
            if (item.getValue() < 0) {
                allPositive = false;
            }
        }

        if (allNegative) {
            yAxis.setAxisMaximum(0.0f);
        } else {
            yAxis.resetAxisMaximum();
        }
        if (allPositive) {
            yAxis.setAxisMinimum(0.0f);
        } else {
            yAxis.resetAxisMinimum();
        }

        com.github.mikephil.charting.data.LineDataSet lineDataSet = new com.github.mikephil.charting.data.LineDataSet(yVals, null);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawValues(false);
        lineDataSet.setDrawHorizontalHighlightIndicator(false);

        int fillColor = ColorUtils.withAlpha(series.getIndexer().getColor(), 100);
        // The fill fades bottom to top. It runs from the content background into the series color
        // at alpha 100, or from transparent into white in whiteMode.
        Drawable drawable = whiteMode ?
                new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{getContext().getResources().getColor(R.color.transparent),
                        getContext().getResources().getColor(R.color.white)}) :
                new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{getContext().getResources().getColor(R.color.skin_content_background),
                        fillColor});
        lineDataSet.setFillDrawable(drawable);
        // The drawable is always attached. Fill is drawn only when showFilled is on and
        // ViewUtils.isFillSupported() allows it.
        lineDataSet.setDrawFilled(showFilled && ViewUtils.isFillSupported());
        lineDataSet.setMode(com.github.mikephil.charting.data.LineDataSet.Mode.HORIZONTAL_BEZIER);
        lineDataSet.setAxisDependency(com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT);
        lineDataSet.setLineWidth(1.8f);
        int textColor;
        if (whiteMode) {
            textColor = getContext().getResources().getColor(R.color.white);
            lineDataSet.setColor(getContext().getResources().getColor(R.color.white));
        } else {
            textColor = series.getIndexer().getColor();
            // With a fill, the line uses alpha 220. Without a fill, it uses the full series color.
            lineDataSet.setColor(showFilled ? ColorUtils.withAlpha(series.getIndexer().getColor(), 220) : series.getIndexer().getColor());
        }
        // The vertical highlight line takes the text color, which is white in whiteMode.
        lineDataSet.setHighLightColor(textColor);

        chart.setData(new com.github.mikephil.charting.data.LineData(lineDataSet));
        chart.invalidate();
    }

    /**
     * Line counterpart of addBarSeries. An empty list gets placeholders, and a compact series gets
     * negated values and average. The average line appears only with real values, and the axis
     * maximum is fixed at 100 without them. LineData is created on the first call and appended to
     * afterwards. Lines are 2.0 wide in the series color, with no fill.
     */
    private void addLineSeries(LineChart chart, ChartData series, com.github.mikephil.charting.components.LimitLine.LimitLabelPosition averageValuePosition) {
        //如果没有数据，补一些假数据
        List<ChartItem> items = series.getItems();
        boolean isEmpty = items.isEmpty();
        boolean isNoData = series.hasNoValues();
        if (isEmpty) {
            for (int i = 1; i <= 30; i++) {
                items.add(new ChartItem(String.valueOf(i), String.valueOf(i), true, 0));
            }
        }

        float averageVal = (float) (series.isCompact() ? -series.getAverage() : series.getAverage());
        String averageText = MoneyFormatter.formatNumber(Double.valueOf(series.getAverage()), 0);
        com.github.mikephil.charting.components.LimitLine average = new com.github.mikephil.charting.components.LimitLine(averageVal, averageText);
        average.setLineWidth(1.0f);
        average.enableDashedLine(10.0f, 10.0f, 0.0f);
        average.setLabelPosition(averageValuePosition);
        average.setTextSize(DensityUtils.getDimension(getContext(), R.dimen.font_note_small_size));
        average.setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        average.setTextStyle(Paint.Style.FILL);
        int averageColor = series.getIndexer().getColor();
        average.setLineColor(averageColor);

        com.github.mikephil.charting.components.YAxis yAxis = chart.getAxisLeft();
        if (!isEmpty && !isNoData && series.isShowNumbers()) {
            yAxis.addLimitLine(average);
        }
        if (isEmpty || isNoData) {
            yAxis.setAxisMaximum(100.0f);
        } else {
            yAxis.resetAxisMaximum();
        }

        List<Entry> yVals = new ArrayList<Entry>();

        for (int i = 0; i < items.size(); i++) {
            ChartItem item = items.get(i);
            float val = (float) (series.isCompact() ? -item.getValue() : item.getValue());
            yVals.add(new Entry(i, val, item));
        }

        com.github.mikephil.charting.data.LineDataSet lineDataSet = new com.github.mikephil.charting.data.LineDataSet(yVals, null);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawValues(false);
        lineDataSet.setDrawHorizontalHighlightIndicator(false);
        lineDataSet.setMode(com.github.mikephil.charting.data.LineDataSet.Mode.HORIZONTAL_BEZIER);
        lineDataSet.setAxisDependency(com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT);
        lineDataSet.setColor(series.getIndexer().getColor());
        lineDataSet.setLineWidth(2.0f);

        int textColor = series.getIndexer().getColor();
        lineDataSet.setHighLightColor(textColor);

        com.github.mikephil.charting.data.LineData data = chart.getData();
        if (data == null) {
            com.github.mikephil.charting.interfaces.datasets.ILineDataSet[] lines = {lineDataSet};
            data = new com.github.mikephil.charting.data.LineData(lines);
            chart.setData(data);
        } else {
            data.addDataSet(lineDataSet);
        }
    }

    /**
     * Draws the series as a donut. Its center text shows the total, or the selected slice's
     * display name and value, and returns to the total when nothing is selected. isEmpty is
     * captured before the placeholder item is added. As a result, the listener ignores taps on the
     * placeholder slice and the empty ring draws no values.
     */
    private void fillPieChart(final PieChart chart, final ChartData series) {
        chart.setData(null);
        chart.notifyDataSetChanged();

        final List<ChartItem> items = series.getItems();
        final boolean isEmpty = items.isEmpty();

        chart.setCenterText(buildCenterText(getResources().getString(R.string.com_whole), series.getTotal()));
        chart.setOnChartValueSelectedListener(new com.github.mikephil.charting.listener.OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry selEntry, com.github.mikephil.charting.highlight.Highlight highlight) {
                if (isEmpty) {
                    return;
                }
                ChartItem item = (ChartItem) selEntry.getData();
                chart.setCenterText(buildCenterText(item.getDisplayName(), item.getValue()));
            }

            @Override
            public void onNothingSelected() {
                chart.setCenterText(buildCenterText(
                        getResources().getString(R.string.com_whole),
                        series.getTotal()));
            }
        });

        if (isEmpty) {
            // A single item with value 1 gives the empty chart one full-circle slice, colored with
            // the layout background below.
            items.add(new ChartItem("null", "null", true, 1));
        }

        List<PieEntry> yVals = new ArrayList<>();

        // Every item whose absolute ratio is below 0.02 is merged into one "other" item. That item
        // is added as the last slice only if at least one item was merged. For example, ratios
        // 0.6, 0.39 and 0.01 give two normal slices plus an "other" slice built from the 0.01
        // item.
        ChartItem otherItem = null;
        for (int i = 0; i < items.size(); i++) {
            ChartItem item = items.get(i);

            if (Math.abs(item.getRatio()) < 0.02D) {//占有率低于2%的的项归入“其他”
                if (otherItem == null) {
                    otherItem = new ChartItem("other", LoniceraApplication.getInstance().getString(R.string.com_other), true, 0);
                }
                otherItem.mergeFrom(item);
                continue;
            }

            // Slices use absolute values, so negative items are drawn by their size. The item is
            // stored as entry data for the value formatter and the selection listener.
            yVals.add(new PieEntry((float) Math.abs(item.getValue()), item.getDisplayName(), item));
        }
        if (otherItem != null) {
            yVals.add(new PieEntry((float) Math.abs(otherItem.getValue()), otherItem.getDisplayName(), otherItem));
        }

        com.github.mikephil.charting.data.PieDataSet dataSet = new com.github.mikephil.charting.data.PieDataSet(yVals, null);
        dataSet.setSliceSpace(0f);
        // Colors are applied in slice order and repeat when there are fewer colors than slices.
        // The "other" slice takes the color at its position.
        dataSet.setColors(series.getColors());
        // Value lines start at the slice edge and lead to labels drawn outside the slices.
        dataSet.setValueLinePart1OffsetPercentage(100.0f);
        dataSet.setValueLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
        dataSet.setYValuePosition(com.github.mikephil.charting.data.PieDataSet.ValuePosition.OUTSIDE_SLICE);
        dataSet.setAutomaticallyDisableSliceSpacing(true);
        dataSet.setValueFormatter(new PieValueFormatter());
        dataSet.setValueTextSize(DensityUtils.getDimension(getContext(), R.dimen.font_note_small_size));
        dataSet.setValueTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        dataSet.setDrawValues(!isEmpty);
        if (isEmpty) {
            dataSet.setColor(getResources().getColor(R.color.skin_layout_background));
        }
        com.github.mikephil.charting.data.PieData pieData = new com.github.mikephil.charting.data.PieData(dataSet);
        chart.setData(pieData);

        chart.invalidate();
    }

    /**
     * Builds two-line center text: the label, then the value formatted with no decimals.
     */
    private String buildCenterText(String label, double value) {
        return label + "\n" + MoneyFormatter.formatNumber(Double.valueOf(value), 0);
    }

    /**
     * Builds a pie chart with a hole of radius 70 percent, a translucent ring at 67, a rotation
     * start of 45 degrees, and entry labels and legend turned off. It reads neither the display
     * flags nor touchEnabled.
     */
    private PieChart createPieChart() {
        PieChart chart = new PieChart(getContext());
        chart.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 饼图的描述
        com.github.mikephil.charting.components.Description desc = chart.getDescription();
        desc.setEnabled(false);

        //图表偏移
        chart.setExtraOffsets(4, 4, 4, 4);

        //设置内圈是否透明
        chart.setTransparentCircleColor(getResources().getColor(R.color.skin_content_background));
        chart.setTransparentCircleAlpha(100);
        chart.setTransparentCircleRadius(67);
        chart.setHoleRadius(70);

        //圆心文字
        chart.setDrawCenterText(true);
        chart.setCenterTextSize(DensityUtils.getDimension(getContext(), R.dimen.font_note_size));
        chart.setCenterTextRadiusPercent(80);
        chart.setCenterTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));

        chart.setDrawHoleEnabled(true);
        chart.setHoleColor(getResources().getColor(R.color.skin_content_background));

        // 启用旋转
        chart.setRotationAngle(45);
        chart.setRotationEnabled(true);
        chart.setHighlightPerTapEnabled(true);

        chart.setDrawEntryLabels(false);

        chart.getLegend().setEnabled(false);

        return chart;
    }

    /**
     * Builds a line chart with dragging, scaling and pinch zoom enabled, and the right axis,
     * legend and description turned off. Axes follow the display flags and whiteMode as they are
     * at this moment. Later changes to those fields reach the axes only after a new chart replaces
     * this one.
     */
    private LineChart createLineChart() {
        final LineChart chart = new LineChart(getContext());
        chart.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        chart.setExtraOffsets(0f, 0f, 0f, 1);

        // 图表的描述
        com.github.mikephil.charting.components.Description desc = chart.getDescription();
        desc.setEnabled(false);

        chart.setNoDataText(getResources().getString(R.string.com_no_data));
        chart.setTouchEnabled(touchEnabled);

        //启用拖拽
        chart.setDragEnabled(true);
        //启用缩放
        chart.setScaleEnabled(true);
        //启用双指捏合
        chart.setPinchZoom(true);
        chart.setDrawGridBackground(false);

        //隐藏右侧轴
        chart.getAxisRight().setEnabled(false);


        //不显示备注
        com.github.mikephil.charting.components.Legend l = chart.getLegend();
        l.setEnabled(false);

        //配置X轴
        com.github.mikephil.charting.components.XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(showXGrid);
        xAxis.setDrawAxisLine(showXLines);
        xAxis.setDrawLabels(showXLabels);
        xAxis.setTextSize(DensityUtils.getDimension(getContext(), R.dimen.font_note_small_size));

        //配置Y轴
        com.github.mikephil.charting.components.YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawAxisLine(showYLines);
        leftAxis.setDrawGridLines(showYGrid);
        leftAxis.setDrawLabels(showYLabels);
        leftAxis.setValueFormatter(new AxisLabelFormatter());
        leftAxis.setTextSize(DensityUtils.getDimension(getContext(), R.dimen.font_note_small_size));
        // Y labels are formatted by AxisLabelFormatter, which thins them when the axis has more
        // than three entries.
        leftAxis.setPosition(com.github.mikephil.charting.components.YAxis.YAxisLabelPosition.OUTSIDE_CHART);

        if (whiteMode) {
            chart.setBackgroundColor(getResources().getColor(R.color.transparent));
            chart.setNoDataTextColor(Color.WHITE);

            xAxis.setAxisLineColor(Color.WHITE);
            xAxis.setTextColor(Color.WHITE);

            leftAxis.setGridColor(Color.WHITE);
            leftAxis.setTextColor(Color.WHITE);
        } else {
            chart.setBackgroundColor(getResources().getColor(R.color.skin_content_background));
            chart.setNoDataTextColor(getResources().getColor(R.color.skin_content_foreground_hint));

            xAxis.setAxisLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
            xAxis.setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));

            leftAxis.setGridColor(getResources().getColor(R.color.skin_content_foreground_hint));
            leftAxis.setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        }

        return chart;
    }

    /**
     * Same axis setup as createLineChart, except colors always come from the skin resources, since
     * whiteMode is not read here. RoundedBarRenderer is installed to draw the bars.
     */
    private BarChart createBarChart() {
        final BarChart chart = new BarChart(getContext());
        chart.setRenderer(new RoundedBarRenderer(chart, chart.getAnimator(), chart.getViewPortHandler()));
        chart.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        chart.setExtraOffsets(0f, 0f, 0f, 1);
        chart.setBackgroundColor(getResources().getColor(R.color.skin_content_background));

        // 图表的描述
        com.github.mikephil.charting.components.Description desc = chart.getDescription();
        desc.setEnabled(false);

        chart.setNoDataText(getResources().getString(R.string.com_no_data));
        chart.setNoDataTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
        chart.setTouchEnabled(touchEnabled);

        //启用拖拽
        chart.setDragEnabled(true);
        //启用缩放
        chart.setScaleEnabled(true);
        //启用双指捏合
        chart.setPinchZoom(true);
        chart.setDrawGridBackground(false);

        //隐藏右侧轴
        chart.getAxisRight().setEnabled(false);

        //不显示备注
        com.github.mikephil.charting.components.Legend l = chart.getLegend();
        l.setEnabled(false);

        //配置X轴
        com.github.mikephil.charting.components.XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(showXGrid);
        xAxis.setDrawAxisLine(showXLines);
        xAxis.setDrawLabels(showXLabels);

        xAxis.setAxisLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
        xAxis.setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        xAxis.setTextSize(DensityUtils.getDimension(getContext(), R.dimen.font_note_small_size));

        //配置Y轴
        com.github.mikephil.charting.components.YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setValueFormatter(new AxisLabelFormatter());
        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawAxisLine(showYLines);
        leftAxis.setDrawGridLines(showYGrid);
        leftAxis.setDrawLabels(showYLabels);

        leftAxis.setGridColor(getResources().getColor(R.color.skin_content_foreground_hint));
        leftAxis.setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        leftAxis.setTextSize(DensityUtils.getDimension(getContext(), R.dimen.font_note_small_size));
        leftAxis.setPosition(com.github.mikephil.charting.components.YAxis.YAxisLabelPosition.OUTSIDE_CHART);

        return chart;
    }

    /**
     * Builds a radar chart with a thin web in the hint color and spoke labels at the note font
     * size. Its Y axis starts at 0 with five forced label steps and hidden labels, which suits the
     * absolute values fillRadarChart plots.
     */
    private RadarChart createRadarChart() {
        final RadarChart chart = new RadarChart(getContext());
        chart.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        chart.setBackgroundColor(getResources().getColor(R.color.skin_content_background));

        // 图表的描述
        com.github.mikephil.charting.components.Description desc = chart.getDescription();
        desc.setEnabled(false);

        chart.setNoDataText(getResources().getString(R.string.com_no_data));
        chart.setNoDataTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
        chart.setTouchEnabled(touchEnabled);

        //不显示备注
        com.github.mikephil.charting.components.Legend l = chart.getLegend();
        l.setEnabled(false);

        chart.setWebLineWidth(0.5f);
        chart.setWebColor(getResources().getColor(R.color.skin_content_foreground_hint));
        chart.setWebLineWidthInner(0.5f);
        chart.setWebColorInner(getResources().getColor(R.color.skin_content_foreground_hint));
        chart.setWebAlpha(255);

        //配置X轴
        com.github.mikephil.charting.components.XAxis xAxis = chart.getXAxis();
        xAxis.setTextColor(getResources().getColor(R.color.skin_content_foreground));
        xAxis.setTextSize(DensityUtils.getDimension(getContext(), R.dimen.font_note_size));

        //配置Y轴
        com.github.mikephil.charting.components.YAxis yAxis = chart.getYAxis();
        yAxis.setLabelCount(5, true);
        yAxis.setAxisMinimum(0.0f);
        yAxis.setDrawLabels(false);

        return chart;
    }

    /**
     * A line chart already shown keeps its creation-time axis colors until it is replaced. Its
     * line, fill and average label colors change on the next fill.
     */
    public void setWhiteMode(boolean whiteMode) {
        this.whiteMode = whiteMode;
    }

    /**
     * Takes effect at the next showChart. showComparison never adjusts height.
     */
    public void setAutoAdjustHeight(boolean autoAdjustHeight) {
        this.autoAdjustHeight = autoAdjustHeight;
    }

    /**
     * A value above zero replaces the per-type ratio in adjustHeight on the next showChart.
     */
    public void setHeightRatio(float heightRatio) {
        this.heightRatio = heightRatio;
    }

    /**
     * Read only when a line, bar or radar chart is created.
     */
    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    /**
     * Read on every fillLineChart, so it applies at the next showChart of a line series.
     */
    public void setShowFilled(boolean showFilled) {
        this.showFilled = showFilled;
    }

    public void setShowXGrid(boolean showXGrid) {
        this.showXGrid = showXGrid;
    }

    public void setShowXLabels(boolean showXLabels) {
        this.showXLabels = showXLabels;
    }

    /**
     * adjustHeight sets this back to false whenever a line series is shown without a fixed
     * heightRatio.
     */
    public void setShowXLines(boolean showXLines) {
        this.showXLines = showXLines;
    }

    public void setShowYGrid(boolean showYGrid) {
        this.showYGrid = showYGrid;
    }

    public void setShowYLabels(boolean showYLabels) {
        this.showYLabels = showYLabels;
    }

    public void setShowYLines(boolean showYLines) {
        this.showYLines = showYLines;
    }

    /**
     * Returns a copy of the items cut to the span from the first to the last countable item,
     * widened to at least seven items. Null or empty input is returned as is. Copies with seven or
     * fewer items, or with no countable item, are returned whole. Example: 20 items with countable
     * items at 10 to 12 give 9..13, then 8..14, so subList(8, 15) returns seven items.
     */
    private List<ChartItem> limitToWindow(List<ChartItem> items) {
        if (items == null || items.isEmpty()) {
            return items;
        }
        items = new ArrayList<ChartItem>(items);

        if (items.size() <= 7) {
            return items;
        }

        int begin = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isCountable()) {
                begin = i;
                break;
            }
        }

        int end = -1;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).isCountable()) {
                end = i;
                break;
            }
        }

        if (begin == -1 || end == -1) {
            return items;
        }

        // One item is added on each side only when both sides have room. Otherwise the loop below
        // widens whichever side can still grow.
        if (begin > 0 && end < items.size() - 1) {
            begin--;
            end++;
        }

        // The copy has more than seven items here, so widening always reaches seven before both
        // ends hit the list bounds.
        while (end - begin + 1 < 7) {
            if (begin > 0) {
                begin--;
            }
            if (end < items.size() - 1) {
                end++;
            }
        }

        // subList excludes its upper bound, so end moves one past the last kept index. The result
        // is a view over the copy, not over the series list.
        end++;
        return items.subList(begin, end);
    }

    /**
     * Labels each slice with its display name and the item's ratio as a percentage with one
     * decimal. The ratio comes from the ChartItem, not from the drawn slice size.
     */
    private class PieValueFormatter extends com.github.mikephil.charting.formatter.ValueFormatter {

        @Override
        public String getPieLabel(float value, PieEntry entry) {
            ChartItem item = (ChartItem) entry.getData();
            return entry.getLabel() + " "
                    + MoneyFormatter.formatPercent(item.getRatio(), 1, false);
        }
    }

    /**
     * Y轴标签格式化器
     */
    private class AxisLabelFormatter extends com.github.mikephil.charting.formatter.ValueFormatter {

        /**
         * Thins Y labels when the axis has more than three entries: every third label is kept, or
         * every second when there are fewer than eight. Example: entries 0, 50, 100, 150, 200 use
         * interval 2, so 0, 100 and 200 are kept and 50 and 150 become blank. Kept labels are
         * shortened by MoneyFormatter.formatShort.
         */
        @Override
        public String getAxisLabel(float value, com.github.mikephil.charting.components.AxisBase axis) {
            if (axis.mEntryCount > 3) {
                int interval = 3;
                if (axis.mEntryCount < 8) {
                    interval = 2;
                }

                // When the last entry is 0, as on an axis of non-positive values, positions are
                // counted from the top so the zero label is always kept. For -200, -150, -100,
                // -50, 0, the value -50 maps from position 3 to 1 and is blanked.
                boolean reverse = axis.mEntries[axis.mEntries.length - 1] == 0;
                for (int i = 0; i < axis.mEntries.length; i++) {
                    if (value == axis.mEntries[i]) {
                        if (reverse) {
                            i = axis.mEntries.length - i - 1;
                        }
                        if (i % interval == 0) {
                            break;
                        } else {
                            return "";
                        }
                    }
                }
            }

            return MoneyFormatter.formatShort(value);
        }

    }

    /**
     * 雷达图X轴格式化器
     */
    private class RadarAxisFormatter extends com.github.mikephil.charting.formatter.ValueFormatter {
        private final ChartData series;

        private RadarAxisFormatter(ChartData series) {
            this.series = series;
        }

        /**
         * Maps a spoke index to the item at that position in the series list, which fillRadarChart
         * has already sorted. An index past the end falls back to the default label.
         */
        @Override
        public String getAxisLabel(float value, com.github.mikephil.charting.components.AxisBase axis) {
            if (series == null) {
                return super.getAxisLabel(value, axis);
            }

            List<ChartItem> items = series.getItems();
            if (items == null || items.isEmpty() || value > items.size() - 1) {
                return super.getAxisLabel(value, axis);
            }

            ChartItem item = items.get((int) value);
            String label = item.getDisplayName();
            // Labels longer than 3 code points are cut to 3 code points in CJK locales and to 4
            // elsewhere. Counting code points keeps surrogate pairs whole. Example: "Groceries"
            // becomes "Groc".
            if (!TextUtils.isEmpty(label) && label.codePointCount(0, label.length()) > 3) {
                label = label.substring(0,
                        LocaleUtils2.isCjkLocale(getContext()) ? label.offsetByCodePoints(0, 3) : label.offsetByCodePoints(0, 4));
            }
            return label;
        }
    }

    /**
     * 雷达图值格式化器
     */
    private class RadarValueFormatter extends com.github.mikephil.charting.formatter.ValueFormatter {
        private final ChartData series;

        private RadarValueFormatter(ChartData series) {
            this.series = series;
        }

        /**
         * Shows the item's signed value with no decimals, although the point is plotted at its
         * absolute value. An item of -250 is drawn at 250 but labeled from -250.
         */
        @Override
        public String getRadarLabel(RadarEntry entry) {
            if (series == null) {
                return super.getRadarLabel(entry);
            }

            List<ChartItem> items = series.getItems();
            if (items == null || items.isEmpty()) {
                return super.getRadarLabel(entry);
            }

            ChartItem item = (ChartItem) entry.getData();
            return MoneyFormatter.formatNumber(Double.valueOf(item.getValue()), 0);
        }
    }

    /**
     * X轴格式化器
     */
    private class XAxisFormatter extends com.github.mikephil.charting.formatter.ValueFormatter {
        /**
         * Labels index i with the display name of item i. With trimItems, the series list is
         * windowed again on every call, so indices line up with entries built from limitToWindow.
         * Without it, the full list is used, as in the comparison charts.
         */
        private final ChartData series;
        private boolean trimItems;

        private XAxisFormatter(ChartData series, boolean trimItems) {
            this.series = series;
            this.trimItems = trimItems;
        }

        @Override
        public String getAxisLabel(float value, com.github.mikephil.charting.components.AxisBase axis) {
            if (series == null) {
                return super.getAxisLabel(value, axis);
            }

            List<ChartItem> items = series.getItems();
            if (trimItems) {
                items = limitToWindow(items);
            }
            // Values past the last item fall back to the default label. In range, (int) truncates
            // a value such as 2.5 to item 2.
            if (items == null || items.isEmpty() || value > items.size() - 1) {
                return super.getAxisLabel(value, axis);
            }

            ChartItem item = items.get((int) value);
            return item.getDisplayName();
        }
    }

    /**
     * 单值标记视图
     */
    public class ValueMarkerView extends com.github.mikephil.charting.components.MarkerView {
        private TextView titleView, valueView, descView;
        private final ChartData series;

        public ValueMarkerView(Context context, ChartData series) {
            super(context, R.layout.app_chart_marker_view);

            this.series = series;

            titleView = (TextView) findViewById(R.id.title_tv);
            valueView = (TextView) findViewById(R.id.value_tv);
            descView = (TextView) findViewById(R.id.desc_tv);

            androidx.core.view.ViewCompat.setBackground(this, DrawableFactory.createTranslucentBackground(getContext()));
        }

        @Override
        public void refreshContent(Entry e, com.github.mikephil.charting.highlight.Highlight highlight) {
            ChartItem item = (ChartItem) e.getData();
            titleView.setText(item.getLabel());

            valueView.setVisibility(VISIBLE);
            valueView.setText(series.getValueFormatter().formatValue(item.getValue()));

            if (!item.isComparable()) {
                descView.setVisibility(GONE);
            } else {
                descView.setVisibility(VISIBLE);
                descView.setText(MoneyFormatter.formatChangeRatio(getContext(),
                        item.getChangeRate(series.isReversedSign()),
                        getResources().getDimensionPixelSize(R.dimen.font_note_small_size)));
            }

            super.refreshContent(e, highlight);
        }

        /**
         * Centers the marker horizontally on the point and lifts it by half the chart height, or
         * by its own height when it has no chart. For a 400 px chart and a 120 px wide marker, the
         * offset is (-60, -200).
         */
        @Override
        public com.github.mikephil.charting.utils.MPPointF getOffset() {
            float offsetY = -getHeight();
            Chart chart = getChartView();
            if (chart != null) {
                offsetY = -chart.getHeight() / 2.0f;
            }
            return new com.github.mikephil.charting.utils.MPPointF(-(getWidth() / 2.0f), offsetY);
        }
    }

    /**
     * Popup that shows both series at the touched position. The touched entry's index within its
     * own data set selects the item in each series. Each value line is prefixed with its report
     * title, and each change ratio is shown only when that item is comparable.
     */
    public class DualMarkerView extends com.github.mikephil.charting.components.MarkerView {
        private TextView title, value1, desc1, value2, desc2;
        private final ChartData series, compareSeries;

        public DualMarkerView(Context context, ChartData series, ChartData compareSeries) {
            super(context, R.layout.app_chart_dual_marker_view);

            this.series = series;
            this.compareSeries = compareSeries;

            title = (TextView) findViewById(R.id.title_tv);
            value1 = (TextView) findViewById(R.id.value1_tv);
            desc1 = (TextView) findViewById(R.id.desc1_tv);
            value2 = (TextView) findViewById(R.id.value2_tv);
            desc2 = (TextView) findViewById(R.id.desc2_tv);

            androidx.core.view.ViewCompat.setBackground(this, DrawableFactory.createTranslucentBackground(getContext()));
        }

        @Override
        public void refreshContent(Entry e, com.github.mikephil.charting.highlight.Highlight highlight) {
            int dataSetIndex = highlight.getDataSetIndex();
            // The index comes from the highlighted data set, so touching either series' bar or
            // line selects the same position in both. The comparison series needs at least that
            // many items.
            int index = getChartView().getData().getDataSetByIndex(dataSetIndex).getEntryIndex(e);

            ChartItem item1 = series.getItems().get(index);
            title.setText(item1.getLabel());

            value1.setVisibility(VISIBLE);
            value1.setText(series.getReport().getTitle() + ":" + series.getValueFormatter().formatValue(item1.getValue()));
            if (!item1.isComparable()) {
                desc1.setVisibility(GONE);
            } else {
                desc1.setVisibility(VISIBLE);
                desc1.setText(MoneyFormatter.formatChangeRatio(getContext(),
                        item1.getChangeRate(series.isReversedSign()),
                        getResources().getDimensionPixelSize(R.dimen.font_note_small_size)));
            }

            ChartItem item2 = compareSeries.getItems().get(index);
            value2.setVisibility(VISIBLE);
            value2.setText(compareSeries.getReport().getTitle() + ":" + compareSeries.getValueFormatter().formatValue(item2.getValue()));
            if (!item2.isComparable()) {
                desc2.setVisibility(GONE);
            } else {
                desc2.setVisibility(VISIBLE);
                desc2.setText(MoneyFormatter.formatChangeRatio(getContext(),
                        item2.getChangeRate(compareSeries.isReversedSign()),
                        getResources().getDimensionPixelSize(R.dimen.font_note_small_size)));
            }

            super.refreshContent(e, highlight);
        }

        @Override
        public com.github.mikephil.charting.utils.MPPointF getOffset() {
            float offsetY = -getHeight();
            Chart chart = getChartView();
            if (chart != null) {
                offsetY = -chart.getHeight() / 2.0f;
            }
            return new com.github.mikephil.charting.utils.MPPointF(-(getWidth() / 2.0f), offsetY);
        }

    }
}
