/*
 * Shows a bar chart of per-day spending for the time range set through the two setters. loadData
 * reads DayStat rows from the host activity's backup database through WeekSummaryDao. refreshView
 * then turns each row into one bar, labelled with a short weekday name and sized by the absolute
 * amount. initViews sets the chart's axis, padding, label and currency formatting, and a tap on
 * the chart opens the weekday spending page for the same range.
 */
package bravevex.lonicera.activity.summary;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.data.bean.DayStat;
import bravevex.lonicera.data.db.WeekSummaryDao;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.widget.BarChartView;

public class DaySpendingFragment extends BaseFragment {
    /**
     * Start and end of the range in milliseconds; loadData passes them to the query, and the
     * chart's click handler passes them to the next page.
     */
    private long startTime;
    private long endTime;

    private BarChartView dayChart;
    private List<DayStat> dayStats;
    private TextView emptyTV;

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public void initListeners() {
    }

    @Override
    protected void loadData() {
        // The host activity must be a BaseActivity, or this cast throws ClassCastException; the
        // query covers startTime to endTime inclusive of whatever bounds the caller set.
        dayStats = WeekSummaryDao.getDaySpendingStats(((BaseActivity) getActivity()).getBackupDatabase(), startTime, endTime, false);

        refreshView();
    }

    private void refreshView() {
        // A null or empty result hides the chart and shows the empty text. initViews must have run
        // first, because the views are used here.
        if (dayStats == null || dayStats.isEmpty()) {
            emptyTV.setVisibility(View.VISIBLE);
            dayChart.setVisibility(View.GONE);
            return;
        }

        emptyTV.setVisibility(View.GONE);
        dayChart.setVisibility(View.VISIBLE);

        // Bars are added in list order, so the x axis follows the order the query returns.
        BarChartView.BarSet barSet = new BarChartView.BarSet();
        for (int i = 0; i < dayStats.size(); i++) {
            DayStat dayStat = dayStats.get(i);
            // The bar uses the magnitude of the amount, so a day stored as -35.5 gives a bar of
            // height 35.5.
            BarChartView.BarItem bar = new BarChartView.BarItem(FormatUtils.formatShortWeekDay(dayStat.year, dayStat.month, dayStat.day, true),
                    Math.abs(dayStat.amount), getResources().getColor(R.color.green), getResources().getColor(R.color.green_dark));
            barSet.add(bar);
        }

        // A new BarSet replaces the old one on every refresh, and invalidate forces a redraw with
        // it.
        dayChart.setBarSet(barSet);
        dayChart.invalidate();
    }

    @Override
    public void initViews() {
        emptyTV = (TextView) findView(R.id.empty_tv);

        dayChart = (BarChartView) findView(R.id.day_chart);
        // Y-axis values are shown as currency with zero decimals and the current currency symbol,
        // read from the activity each time a value is formatted.
        dayChart.setYValueDescriptor(new BarChartView.YValueFormatter() {
            @Override
            public String format(double value) {
                return FormatUtils.formatCurrency(getActivity(), value, 0, ((BaseActivity) getActivity()).getCurrentCurrency().symbol);
            }
        });
        dayChart.setYLineCount(3);
        dayChart.setAxisColor(getResources().getColor(R.color.bar_chart_y_lines));
        // Paddings and gaps are given in dp and turned into pixels, so the layout is the same on
        // any screen density.
        dayChart.setBarPaddingRight(DensityUtils.dpToPx(getActivity(), 38));
        dayChart.setBarPaddingLeft(DensityUtils.dpToPx(getActivity(), 60));
        dayChart.setLabelFontSize(12);
        dayChart.setXLabelPosGap(DensityUtils.dpToPx(getActivity(), 6));
        dayChart.setXLabelNegGap(DensityUtils.dpToPx(getActivity(), 4));
        dayChart.setLabelFontColor(getResources().getColor(R.color.gray));
        dayChart.setYLineThickness(DensityUtils.dpToPx(getActivity(), 1));
        dayChart.setShowYLines(false);
        dayChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startTime and endTime are read when the tap happens, so after a refresh the tap
                // uses the new range.
                PageRouter.jumpToWeekDaySpending(getActivity(), startTime, endTime);
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.summary_spending_fragment;
    }
}
