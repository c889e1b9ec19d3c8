/*
 * Shows net income for the current month and the five before it as a bar chart, with the chosen
 * month's total and its transactions listed beneath. onPageRefresh loads the monthly stats and
 * picks a selected month, refreshView rebuilds the bars, and refreshSelectedMonthStatView fills
 * the header and points the embedded TransactionsFragment at that month. Tapping a bar stores its
 * MonthStat and x position in selectedMonthStat and arrowX and reruns
 * refreshSelectedMonthStatView, so chart, header and list all read one shared selection. initView
 * runs from onCreate and looks up every view the later methods use.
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
 * 月度净收入
 *
 */
public class NetIncomeActivity extends TitleActivity {

    private ImageView swipeIV;
    private TextView swipeTV;
    private ImageView arrowIV;
    private TextView monthTV;
    private TextView amountTV;
    private TextView empty;
    private BarChartView monthChart;
    private VerticalFlipLayout flipLayout;
    private TransactionsFragment transactionsFragment;

    /**
     * Centre x of the last tapped bar as reported by the chart; it stays 0 until a bar is tapped,
     * so the arrow keeps its layout position until then.
     */
    private int arrowX;

    private ArrayList<MonthStat> monthStats;
    /**
     * After a refresh with data this is one of the objects in monthStats, which is what lets
     * refreshView find it with equals; it is null when the query returned nothing.
     */
    private MonthStat selectedMonthStat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trends_net_income);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatManager.onPageStart(this, getString(R.string.stat_trend_month_netcome));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_trend_month_netcome));
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Range starts five months back from server time with the day set through
        // DateUtils.setDayOfMonthStart, so a refresh in June asks for January through now.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getServerTime());
        calendar.add(Calendar.MONTH, -5);
        DateUtils.setDayOfMonthStart(calendar, 1);
        long startTime = calendar.getTimeInMillis();
        long endTime = getServerTime();
        monthStats = TrendsDao.getMonthlyNetIncomeStats(getBackupDatabase(), startTime, endTime, true);
        if (monthStats != null && !monthStats.isEmpty()) {
            // Keeps the user's choice across reloads by matching year and month, then swaps in the
            // fresh object so its new amount and count show; if that month left the window, or
            // nothing was picked yet, the last entry is selected.
            if (selectedMonthStat != null) {
                boolean find = false;
                for (int i = 0; i < monthStats.size(); i++) {
                    MonthStat monthStat = monthStats.get(i);
                    if (monthStat.year == selectedMonthStat.year && monthStat.month == selectedMonthStat.month) {
                        selectedMonthStat = monthStat;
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
            // Null makes refreshSelectedMonthStatView skip all its view updates.
            selectedMonthStat = null;
        }
        refreshView();
    }

    private void refreshView() {
        if (monthStats != null && !monthStats.isEmpty()) {
            empty.setVisibility(View.GONE);
            flipLayout.setVisibility(View.VISIBLE);

            BarChartView.BarSet barSet = new BarChartView.BarSet();
            for (int i = 0; i < monthStats.size(); i++) {
                MonthStat monthStat = monthStats.get(i);
                BarChartView.BarItem bar = new BarChartView.BarItem(FormatUtils.formatMonth(monthStat.month),
                        monthStat.amount,
                        getResources().getColor(R.color.green),
                        getResources().getColor(R.color.green_dark),
                        monthStat);
                // Months with a loss are drawn red instead of green, in both normal and selected
                // states.
                if (monthStat.amount < 0) {
                    bar.color = getResources().getColor(R.color.red);
                    bar.selectedColor = getResources().getColor(R.color.red_dark);
                }
                // Only the bar holding the current selection starts highlighted, so the chart
                // matches the header after every reload.
                if (monthStat.equals(selectedMonthStat)) {
                    bar.selected = true;
                }
                barSet.add(bar);
            }
            monthChart.setBarSet(barSet);
            monthChart.invalidate();
            refreshSelectedMonthStatView();
        } else {
            empty.setVisibility(View.VISIBLE);
            flipLayout.setVisibility(View.GONE);
        }
    }

    private void refreshSelectedMonthStatView() {
        if (selectedMonthStat != null) {
            swipeTV.setText(getString(R.string.app_transactions, selectedMonthStat.numTransactions));
            monthTV.setText(FormatUtils.formatYearMonth(selectedMonthStat.year, selectedMonthStat.month));
            amountTV.setText(FormatUtils.formatCurrency(NetIncomeActivity.this, selectedMonthStat.amount, 0, getCurrentCurrencySymbol()));
            if (selectedMonthStat.amount < 0) {
                amountTV.setTextColor(getResources().getColor(R.color.trends_neg_amount));
            } else {
                amountTV.setTextColor(getResources().getColor(R.color.green));
            }

            TransactionView qv = new TransactionView();
            // Limits the list to expense and income rows of that month, the same kinds of
            // transactions the net figure is built from.
            qv.extraSelections = "type=" + TransactionType.EXPENSE.nativeInt + " or type=" + TransactionType.INCOME.nativeInt;
            qv.year = selectedMonthStat.year;
            qv.month = selectedMonthStat.month;
            qv.isContainHidden = false;
            qv.amountView = TransactionView.AmountView.BASE;
            transactionsFragment.setFilter(qv.toFilter());
            // Centres the arrow under the tapped bar: with x = 200 and a 24 px wide arrow the left
            // margin becomes 188.
            if (arrowX > 0) {
                setArrowLeftMargin(arrowX - arrowIV.getWidth() / 2);
            }
            // Runs after setFilter so the list reloads with the new month's filter.
            transactionsFragment.refresh();
        }
    }

    private void initView() {
        empty = (TextView) findViewById(R.id.empty);
        swipeIV = (ImageView) findViewById(R.id.swipe_iv);
        arrowIV = (ImageView) findViewById(R.id.arrow_iv);

        // The fragment is declared in the layout, so it already exists once setContentView has run
        // in onCreate.
        transactionsFragment = (TransactionsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.under_view);

        flipLayout = (VerticalFlipLayout) findViewById(R.id.flipLayout);
        flipLayout.setSwipeView(findViewById(R.id.swipe_view));
        flipLayout.setUnderView(findViewById(R.id.under_view));
        flipLayout.setUpperView(findViewById(R.id.upper_view));
        // Scrolling to the upper view shows the selected month's transaction count with the swipe
        // icon; scrolling under replaces it with a prompt to go back to the trends and hides the
        // icon.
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

        setTitle(R.string.app_net_income);

        monthTV = (TextView) findViewById(R.id.month_tv);
        swipeTV = (TextView) findViewById(R.id.swipe_tv);
        amountTV = (TextView) findViewById(R.id.amount_tv);

        monthTV.setTypeface(getLanTing());
        swipeTV.setTypeface(getLanTing());

        monthChart = (BarChartView) findViewById(R.id.month_chart);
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
        // Each tap stores the selection before refreshing, so later reloads in onPageRefresh can
        // keep it.
        monthChart.setOnBarSelectedListener(new BarChartView.OnBarSelectedListener() {
            @Override
            public void onBarSelected(BarChartView.BarItem bar, int x) {
                arrowX = x;
                // The cast works because refreshView passes each month's MonthStat as the last
                // argument when building its bar.
                selectedMonthStat = (MonthStat) bar.tag;
                refreshSelectedMonthStatView();
            }
        });
    }

    /**
     * Moves the arrow horizontally by rewriting its left margin; setLayoutParams is what makes the
     * new margin take effect.
     */
    public void setArrowLeftMargin(int left) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrowIV.getLayoutParams();
        params.leftMargin = left;
        arrowIV.setLayoutParams(params);
    }
}
