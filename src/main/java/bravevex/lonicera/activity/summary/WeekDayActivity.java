/*
 * Shows one week's expense total for each day as a bar chart, with the selected day's date, total
 * and transaction count, and a flip layout whose lower view lists that day's expense transactions.
 * The week range is set the same way as in the category view: from the intent, or else the current
 * Monday-based week. Each page refresh reloads the day stats and keeps the earlier selection if it
 * is still present; otherwise it picks today, or else the last day. Tapping a bar records its x
 * position, so the arrow image can be moved under that bar when the details are refreshed.
 */
package bravevex.lonicera.activity.summary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.transactions.TransactionsFragment;
import bravevex.lonicera.data.bean.DayStat;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.bean.TransactionView;
import bravevex.lonicera.data.db.WeekSummaryDao;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.widget.BarChartView;
import bravevex.lonicera.widget.BarChartView.BarItem;
import bravevex.lonicera.widget.VerticalFlipLayout;

/**
 * 按星期查看支出情况
 */
public class WeekDayActivity extends TitleActivity {
    /**
     * Week bounds in milliseconds, used for the day stats query. The transaction filter instead
     * uses the selected day's year, month and day.
     */
    private long weekStart;
    private long weekEnd;

    private TextView empty;
    private VerticalFlipLayout flipLayout;
    private ImageView swipeIV;
    private ImageView arrowIV;

    private TransactionsFragment transactionsFragment;

    private BarChartView dayChart;
    private List<DayStat> dayStats;

    private TextView monthTV;
    private TextView swipeTV;
    private TextView amountTV;

    /**
     * Null only when there are no stats. Otherwise it is an element of dayStats, set either by
     * refresh or from a tapped bar's tag.
     */
    private DayStat selectedDayStat;
    /**
     * Horizontal position reported by the chart's bar listener. It stays 0 until a bar is tapped,
     * and while it is 0 the arrow is not moved.
     */
    private int arrowX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trends_week);
        initData();
        initView();
    }

    /**
     * 初始化开始结束时间
     */
    private void initData() {
        Intent i = getIntent();
        // -1 marks a missing extra, and the check below replaces both bounds if either one is
        // missing.
        weekStart = i.getLongExtra("weekStart", -1);
        weekEnd = i.getLongExtra("weekEnd", -1);

        long serverTime = getServerTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(serverTime);
        DateUtils.setToWeekDayStart(calendar, Calendar.MONDAY);
        long thisWeekStart = calendar.getTimeInMillis();

        DateUtils.setToWeekDayEnd(calendar, Calendar.MONDAY);
        long thisWeekEnd = calendar.getTimeInMillis();

        // Both bounds are replaced together, so a supplied start is never paired with a computed
        // end.
        if (weekStart <= 0 || weekEnd <= 0) {
            weekStart = thisWeekStart;
            weekEnd = thisWeekEnd;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatManager.onPageStart(this, getString(R.string.stat_weeksummary_day_spending));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_weeksummary_day_spending));
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        dayStats = WeekSummaryDao.getDaySpendingStats(getBackupDatabase(), weekStart, weekEnd, true);
        if (dayStats == null || dayStats.isEmpty()) {
            selectedDayStat = null;
        } else {
            DayStat todayStat = null;
            // Days are matched with equals, and the instance from the new list replaces the old
            // one. Today is noted during the loop as a fallback. When no match is found the loop
            // runs to the end, so today is found wherever it sits.
            if (selectedDayStat != null) {
                boolean find = false;
                for (int i = 0; i < dayStats.size(); i++) {
                    DayStat dayStat = dayStats.get(i);
                    if (dayStat.equals(selectedDayStat)) {
                        selectedDayStat = dayStat;
                        find = true;
                        break;
                    } else if (dayStat.isToday()) {
                        todayStat = dayStat;
                    }
                }

                // If the earlier day is gone, pick today, else the last entry. For a past week
                // with seven entries and no today, index 6 is chosen.
                if (!find) {
                    if (todayStat != null) {
                        selectedDayStat = todayStat;
                    } else {
                        selectedDayStat = dayStats.get(dayStats.size() - 1);
                    }
                }
            } else {
                // First refresh, with nothing selected yet: default to today if it falls in this
                // week, otherwise the last day.
                for (int i = 0; i < dayStats.size(); i++) {
                    DayStat dayStat = dayStats.get(i);
                    if (dayStat.isToday()) {
                        todayStat = dayStat;
                        break;
                    }
                }
                if (todayStat != null) {
                    selectedDayStat = todayStat;
                } else {
                    selectedDayStat = dayStats.get(dayStats.size() - 1);
                }
            }
        }

        refreshView();
    }

    private void refreshView() {
        if (dayStats == null || dayStats.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
            flipLayout.setVisibility(View.GONE);
            return;
        }

        empty.setVisibility(View.GONE);
        flipLayout.setVisibility(View.VISIBLE);

        // 刷新星期消费柱状图
        BarChartView.BarSet barSet = new BarChartView.BarSet();
        // One bar per day, in list order, labelled with the short weekday. Bar height is the
        // absolute amount, and only the bar equal to the selection is flagged as selected.
        for (int i = 0; i < dayStats.size(); ++i) {
            DayStat dayStat = dayStats.get(i);
            BarItem bar = new BarItem(FormatUtils
                    .formatShortWeekDay(dayStat.year, dayStat.month, dayStat.day, true),
                    Math.abs(dayStat.amount), getResources().getColor(R.color.green),
                    getResources().getColor(R.color.green_dark), dayStat);
            if (dayStat.equals(selectedDayStat)) {
                bar.selected = true;
            }
            barSet.add(bar);
        }
        dayChart.setBarSet(barSet);
        dayChart.invalidate();

        refreshSelectedDayStatView();
    }

    private void refreshSelectedDayStatView() {
        if (selectedDayStat == null) {
            return;
        }

        swipeTV.setText(getString(R.string.app_transactions, selectedDayStat.numTransactions));
        monthTV.setText(FormatUtils
                .formatWeek(selectedDayStat.year, selectedDayStat.month, selectedDayStat.day, true));
        amountTV.setText(FormatUtils
                .formatCurrency(this, Math.abs(selectedDayStat.amount), 0, getCurrentCurrencySymbol()));

        // 更新交易列表
        TransactionView qv = new TransactionView();
        qv.type = TransactionType.EXPENSE;
        qv.year = selectedDayStat.year;
        qv.month = selectedDayStat.month;
        qv.day = selectedDayStat.day;
        qv.amountView = TransactionView.AmountView.BASE;
        transactionsFragment.setFilter(qv.toFilter());

        // Centre the arrow under the tapped bar. With x = 200 and an arrow 24 px wide, the left
        // margin is 188.
        if (arrowX > 0) {
            setArrowLeftMargin(arrowX - arrowIV.getWidth() / 2);
        }

        transactionsFragment.refresh();
    }

    private void initView() {
        empty = (TextView) findViewById(R.id.empty);
        swipeIV = (ImageView) findViewById(R.id.swipe_iv);
        arrowIV = (ImageView) findViewById(R.id.arrow_iv);
        transactionsFragment = (TransactionsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.under_view);
        flipLayout = (VerticalFlipLayout) findViewById(R.id.flipLayout);
        flipLayout.setSwipeView(findViewById(R.id.swipe_view));
        flipLayout.setUnderView(findViewById(R.id.under_view));
        flipLayout.setUpperView(findViewById(R.id.upper_view));
        flipLayout.setFlipListener(new VerticalFlipLayout.FlipListener() {
            @Override
            public void onScrollToUpper() {
                if (selectedDayStat != null) {
                    swipeIV.setVisibility(View.VISIBLE);
                    swipeTV.setText(getString(R.string.app_transactions, selectedDayStat.numTransactions));
                }
            }

            @Override
            public void onScrollToUnder() {
                swipeTV.setText(getString(R.string.tr_show_trends));
                swipeIV.setVisibility(View.GONE);
            }
        });

        setTitle(R.string.summary_day_spenging);

        monthTV = (TextView) findViewById(R.id.month_tv);
        swipeTV = (TextView) findViewById(R.id.swipe_tv);
        amountTV = (TextView) findViewById(R.id.amount_tv);

        monthTV.setTypeface(getLanTing());
        swipeTV.setTypeface(getLanTing());

        dayChart = (BarChartView) findViewById(R.id.month_chart);
        // Y-axis values are shown as currency in the current currency symbol.
        dayChart.setYValueDescriptor(new BarChartView.YValueFormatter() {
            @Override
            public String format(double value) {
                return FormatUtils
                        .formatCurrency(getApplicationContext(), value, 0, getCurrentCurrencySymbol());
            }
        });
        dayChart.setYLineThickness(DensityUtils.dpToPx(getApplicationContext(), 1));
        dayChart.setYLineColor(getResources().getColor(R.color.bar_chart_y_lines));
        dayChart.setAxisColor(getResources().getColor(R.color.bar_chart_axis));
        dayChart.setBarPaddingRight(DensityUtils.dpToPx(getApplicationContext(), 16));
        dayChart.setBarPaddingLeft(DensityUtils.dpToPx(getApplicationContext(), 60));
        dayChart.setLabelFontSize(12f);
        dayChart.setXLabelPosGap(DensityUtils.dpToPx(getApplicationContext(), 6));
        dayChart.setXLabelNegGap(DensityUtils.dpToPx(getApplicationContext(), 4));
        dayChart.setLabelFontColor(getResources().getColor(R.color.gray));
        dayChart.setBarSelected(true);
        dayChart.setOnBarSelectedListener(new BarChartView.OnBarSelectedListener() {
            @Override
            public void onBarSelected(BarItem bar, int x) {
                // arrowX is stored before the details refresh, because that refresh reads it to
                // place the arrow.
                arrowX = x;
                selectedDayStat = (DayStat) bar.tag;
                refreshSelectedDayStatView();
            }
        });
    }

    /**
     * The arrow's layout params must be margin params or the cast fails. Setting them back makes
     * the view lay out again at the new margin.
     */
    public void setArrowLeftMargin(int left) {
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) arrowIV.getLayoutParams();
        params.leftMargin = left;
        arrowIV.setLayoutParams(params);
    }
}
