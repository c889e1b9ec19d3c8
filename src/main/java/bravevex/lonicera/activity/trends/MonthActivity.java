/*
 * Shows a bar chart of spending per month over a window ending at the current server time, with
 * the transactions of the selected month in a fragment beneath. initView wires the views, the flip
 * layout and the chart, whose bar listener stores the tapped bar's x position and stat.
 * onPageRefresh loads the stats, re-resolves the selection and calls refreshView. That method
 * rebuilds every bar, marks the selected one, then calls refreshSelectedMonthStatView to update
 * the labels, the fragment filter and the arrow's left margin.
 */
package bravevex.lonicera.activity.trends;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.transactions.TransactionsFragment;
import bravevex.lonicera.data.bean.MonthStat;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.bean.TransactionView;
import bravevex.lonicera.data.db.TrendsDao;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.widget.BarChartView;
import bravevex.lonicera.widget.VerticalFlipLayout;

/**
 * 月份花费统计界面
 */
public class MonthActivity extends TitleActivity {
    private TextView empty;
    private VerticalFlipLayout flipLayout;
    /**
     * setArrowLeftMargin moves this arrow horizontally to the selected bar.
     */
    private ImageView arrowIV;
    private TextView monthTV;
    private TextView swipeTV;
    private ImageView swipeIV;
    private TextView amountTV;

    private BarChartView monthChart;
    private TransactionsFragment transactionsFragment;

    private ArrayList<MonthStat> monthStats;
    private MonthStat selectedMonthStat;
    /**
     * The x reported for the last selected bar. It stays 0 until a bar is selected, and while it
     * is 0 the arrow margin is left unchanged.
     */
    private int arrowX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trends_month);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatManager.onPageStart(this, getString(R.string.stat_trend_month_spending));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_trend_month_spending));
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // The start is moved back five months and adjusted by DateUtils.setDayOfMonthStart with
        // day 1. The end is the current server time, read a second time.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(getServerTime());
        start.add(Calendar.MONTH, -5);
        DateUtils.setDayOfMonthStart(start, 1);
        long startTime = start.getTimeInMillis();
        long endTime = getServerTime();
        monthStats = TrendsDao.getMonthlyNetSpendingStats(getBackupDatabase(), startTime, endTime, true);
        if (monthStats != null && !monthStats.isEmpty()) {
            // Keeps the same year and month selected across reloads, taking the fresh object;
            // otherwise, or with no prior selection, the last stat in the list is chosen.
            if (selectedMonthStat != null) {
                boolean find = false;
                for (int i = 0; i < monthStats.size(); i++) {
                    MonthStat temp = monthStats.get(i);
                    if (temp.year == selectedMonthStat.year
                            && temp.month == selectedMonthStat.month) {
                        selectedMonthStat = temp;
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    selectedMonthStat = monthStats.get(monthStats.size() - 1);
                }
            } else {
                selectedMonthStat = monthStats.get(monthStats.size() - 1);
            }
        } else {
            selectedMonthStat = null;
        }

        refreshView();
    }

    /**
     * 刷新月统计界面
     */
    private void refreshView() {
        if (monthStats == null || monthStats.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
            flipLayout.setVisibility(View.GONE);
        } else {
            empty.setVisibility(View.GONE);
            flipLayout.setVisibility(View.VISIBLE);

            // Bars are rebuilt from scratch on each refresh. Heights use Math.abs of the amount,
            // and each bar carries its MonthStat as the tag for the listener.
            BarChartView.BarSet monthBarSet = new BarChartView.BarSet();
            BarChartView.BarItem monthBar;
            String month;
            for (int i = 0; i < monthStats.size(); i++) {
                MonthStat monthStat = monthStats.get(i);
                month = FormatUtils.formatMonth(monthStat.month);
                monthBar = new BarChartView.BarItem(month, Math.abs(monthStat.amount)
                        , getResources().getColor(R.color.green)
                        , getResources().getColor(R.color.green_dark), monthStat);
                // Marks the bar whose stat equals the selection resolved in onPageRefresh.
                if (monthStat.equals(selectedMonthStat)) {
                    monthBar.selected = true;
                }
                monthBarSet.add(monthBar);
            }
            monthChart.setBarSet(monthBarSet);
            monthChart.invalidate();

            refreshSelectedMonthStatView();
        }
    }

    /**
     * 刷新选中的月统计
     */
    private void refreshSelectedMonthStatView() {
        if (selectedMonthStat == null) {
            return;
        }
        swipeTV.setText(getString(R.string.app_transactions, selectedMonthStat.numTransactions));
        monthTV.setText(FormatUtils.formatYearMonth(selectedMonthStat.year, selectedMonthStat.month));
        amountTV.setText(FormatUtils.formatCurrency(this, Math.abs(selectedMonthStat.amount)
                , 0, getCurrentCurrencySymbol()));

        // Filters on the month only, with no category: expense transactions of that year and
        // month, hidden ones left out.
        TransactionView transactionView = new TransactionView();
        transactionView.type = TransactionType.EXPENSE;
        transactionView.year = selectedMonthStat.year;
        transactionView.month = selectedMonthStat.month;
        transactionView.isContainHidden = false;
        transactionView.amountView = TransactionView.AmountView.BASE;
        transactionsFragment.setFilter(transactionView.toFilter());

        // Centers the arrow on the bar by subtracting half the arrow width from the bar's x; this
        // is skipped until a bar has reported a position.
        if (arrowX > 0) {
            setArrowLeftMargin(arrowX - arrowIV.getWidth() / 2);
        }
        transactionsFragment.refresh();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        empty = findViewById(R.id.empty);
        swipeIV = findViewById(R.id.swipe_iv);
        arrowIV = findViewById(R.id.arrow_iv);
        transactionsFragment = (TransactionsFragment) getSupportFragmentManager().findFragmentById(R.id.under_view);
        flipLayout = findViewById(R.id.flipLayout);
        flipLayout.setSwipeView(findViewById(R.id.swipe_view));
        flipLayout.setUnderView(findViewById(R.id.under_view));
        flipLayout.setUpperView(findViewById(R.id.upper_view));
        flipLayout.setFlipListener(new VerticalFlipLayout.FlipListener() {
            @Override
            public void onScrollToUpper() {
                if (selectedMonthStat != null) {
                    swipeIV.setVisibility(View.VISIBLE);
                    swipeTV.setText(getString(R.string.app_transactions, selectedMonthStat.numTransactions));
                }
            }

            @Override
            public void onScrollToUnder() {
                swipeTV.setText(getString(R.string.tr_show_trends));
                swipeIV.setVisibility(View.GONE);
            }
        });

        setTitle(R.string.app_spenging);
        monthTV = findViewById(R.id.month_tv);

        swipeTV = findViewById(R.id.swipe_tv);
        amountTV = findViewById(R.id.amount_tv);
        monthTV.setTypeface(getLanTing());
        swipeTV.setTypeface(getLanTing());

        monthChart = findViewById(R.id.month_chart);
        // Axis values are shown as currency with the current symbol.
        monthChart.setYValueDescriptor(new BarChartView.YValueFormatter() {
            @Override
            public String format(double value) {
                return FormatUtils.formatCurrency(getApplicationContext(), value, 0, getCurrentCurrencySymbol());
            }
        });
        monthChart.setYLineThickness(DensityUtils.dpToPx(getApplicationContext(), 1));
        monthChart.setYLineColor(getResources().getColor(R.color.bar_chart_y_lines));
        monthChart.setAxisColor(getResources().getColor(R.color.bar_chart_axis));
        monthChart.setBarPaddingRight(DensityUtils.dpToPx(getApplicationContext(), 16));
        monthChart.setBarPaddingLeft(DensityUtils.dpToPx(getApplicationContext(), 60));
        monthChart.setLabelFontSize(12);
        monthChart.setXLabelPosGap(DensityUtils.dpToPx(getApplicationContext(), 6));
        monthChart.setXLabelNegGap(DensityUtils.dpToPx(getApplicationContext(), 4));
        monthChart.setLabelFontColor(getResources().getColor(R.color.gray));
        monthChart.setBarSelected(true);
        // The listener stores x before refreshing so that the arrow moves during the same refresh.
        monthChart.setOnBarSelectedListener(new BarChartView.OnBarSelectedListener() {
            @Override
            public void onBarSelected(BarChartView.BarItem bar, int x) {
                arrowX = x;
                selectedMonthStat = (MonthStat) bar.tag;
                refreshSelectedMonthStatView();
            }
        });
    }

    /**
     * 设置箭头左边距
     */
    public void setArrowLeftMargin(int pixels) {
        // The cast requires the arrow's parent to supply MarginLayoutParams, and passing the
        // params back through setLayoutParams makes the new margin take effect.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrowIV.getLayoutParams();
        params.leftMargin = pixels;
        arrowIV.setLayoutParams(params);
    }

}
