/*
 * Builds the trends overview page with three cards: this month's spending by category as a pie
 * with a short legend, monthly spending over the last six months, and monthly net income over the
 * same months. onPageRefresh queries TrendsDao for all three data sets and stores them, together
 * with the date range and month, in fields that refreshView then draws. Each card with data
 * becomes clickable and opens its detail page through PageRouter; a card without data shows its
 * empty text and loses its click handler. The init methods only look up and style views, and
 * initViewAnimation slides the three cards in once when the page is created.
 */
package bravevex.lonicera.activity.trends;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.NavigationActivity;
import bravevex.lonicera.data.bean.CategoryStat;
import bravevex.lonicera.data.bean.MonthStat;
import bravevex.lonicera.data.db.TrendsDao;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.widget.BarChartView;
import bravevex.lonicera.widget.ColorDescView;
import bravevex.lonicera.widget.PieChartView;

/**
 * 图表和趋势
 *
 */
public class TrendsActivity extends NavigationActivity {
    /**
     * Legend length: only the first four categories get a colour and name beside the pie, while
     * the pie itself shows up to pieColors.length slices.
     */
    private final int maxDescCount = 4;
    /**
     * Slice colours in order; its length is also the category limit passed to TrendsDao, so the
     * pie never needs more colours than listed here.
     */
    private final int pieColors[] = {R.color.pie_color_1, R.color.pie_color_2,
            R.color.pie_color_3, R.color.pie_color_4, R.color.pie_color_5,
            R.color.pie_color_6, R.color.pie_color_7, R.color.pie_color_8,
            R.color.pie_color_9, R.color.pie_color_10};

    private PieChartView categoryChart;
    private ColorDescView categoryDescChart;
    private TextView categoryTV;
    private TextView categoryEmptyTV;
    private View categoryChartLL;
    private BarChartView monthChart;
    private TextView monthTV;
    private TextView monthEmptyTV;
    private BarChartView netIncomeChart;
    private TextView netIncomeTV;
    private TextView netIncomeEmptyTV;

    /**
     * Range of the two bar charts, kept so refreshView can print it above each chart.
     */
    private long startTime;
    private long endTime;
    private int year;
    /**
     * Zero-based month from Calendar.MONTH, used both for the category query and for the pie
     * card's label.
     */
    private int month;

    private ArrayList<CategoryStat> categorySpendingStats;
    private ArrayList<MonthStat> monthSpendingStats;
    private ArrayList<MonthStat> netIncomeStats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trends);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatManager.onPageStart(this, getString(R.string.stat_trend));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_trend));
    }

    private void initView() {
        setTitle(R.string.app_trend);
        setNavSelection(5);
        initCategoryView();
        initMonthView();
        initNetIncomeView();
        initViewAnimation();
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getServerTime());
        // Year and month of the current server time select the month whose spending is split by
        // category.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        categorySpendingStats = TrendsDao.getMonthCategorySpendingStats(getBackupDatabase(),
                year,
                month,
                pieColors.length);

        // Reuses the same Calendar: it is reset to server time before stepping back five months,
        // so the bar charts cover the current month and the five before it, e.g. January to June
        // when refreshed in June.
        calendar.setTimeInMillis(getServerTime());
        calendar.add(Calendar.MONTH, -5);
        DateUtils.setDayOfMonthStart(calendar, 1);
        startTime = calendar.getTimeInMillis();
        endTime = getServerTime();
        monthSpendingStats = TrendsDao.getMonthlyNetSpendingStats(getBackupDatabase(), startTime, endTime, false);
        // Both bar queries share startTime and endTime, so the spending and net income charts
        // always show the same months.
        netIncomeStats = TrendsDao.getMonthlyNetIncomeStats(getBackupDatabase(), startTime, endTime, false);

        refreshView();
    }

    private void refreshView() {
        categoryTV.setText(FormatUtils.formatMonth(month));
        if (categorySpendingStats != null && !categorySpendingStats.isEmpty()) {
            categoryEmptyTV.setVisibility(View.GONE);
            categoryChartLL.setVisibility(View.VISIBLE);
            // The click handler is reinstalled on every refresh with data and cleared in the empty
            // branch, so only a card with something to show opens its detail page.
            categoryChartLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PageRouter.jumpToTrendsCategory(TrendsActivity.this);
                }
            });
            categoryDescChart.removeAllColorDescs();
            categoryChart.clear();

            // Guards against a result longer than the colour table, which would otherwise index
            // past pieColors.
            int count = Math.min(pieColors.length, categorySpendingStats.size());
            for (int i = 0; i < count; i++) {
                CategoryStat categoryStat = categorySpendingStats.get(i);
                // Slice weight uses the magnitude, so a negative stored amount still gives a
                // positive slice.
                categoryChart.addColorBlock(new PieChartView.ColorBlock(getResources().getColor(pieColors[i]), Math.abs(categoryStat.amount), null));
                if (i < maxDescCount) {
                    String categoryName = null;
                    // A category id of zero or less is labelled with the generic no-category text
                    // instead of its stored name.
                    if (categoryStat.categoryId <= 0) {
                        categoryName = getString(R.string.app_no_category);
                    } else {
                        categoryName = categoryStat.categoryName;
                    }
                    categoryDescChart.addColorDesc(getResources().getColor(pieColors[i]), categoryName);
                }
            }
            categoryChart.invalidate();
            categoryDescChart.invalidate();
        } else {
            categoryEmptyTV.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the card's height, so the empty text replaces the
            // chart without shifting the cards below.
            categoryChartLL.setVisibility(View.INVISIBLE);
            categoryChartLL.setOnClickListener(null);
        }

        //月支出
        monthTV.setText(FormatUtils.formatMonthRange(startTime, endTime));
        if (monthSpendingStats != null && !monthSpendingStats.isEmpty()) {
            monthEmptyTV.setVisibility(View.GONE);
            monthChart.setVisibility(View.VISIBLE);
            monthChart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View barChart) {
                    PageRouter.jumpToTrendsMonth(TrendsActivity.this);
                }
            });
            BarChartView.BarSet barSet = new BarChartView.BarSet();
            for (int i = 0; i < monthSpendingStats.size(); i++) {
                MonthStat monthStat = monthSpendingStats.get(i);
                // Spending bars use absolute values, so every bar is green whatever the sign of
                // the stored amount.
                barSet.add(new BarChartView.BarItem(FormatUtils.formatMonth(monthStat.month),
                        Math.abs(monthStat.amount),
                        getResources().getColor(R.color.green),
                        getResources().getColor(R.color.green_dark)));
            }
            monthChart.setBarSet(barSet);
            monthChart.invalidate();
        } else {
            monthEmptyTV.setVisibility(View.VISIBLE);
            monthChart.setVisibility(View.INVISIBLE);
            monthChart.setOnClickListener(null);
        }

        //月净收入
        netIncomeTV.setText(FormatUtils.formatMonthRange(startTime, endTime));
        if (netIncomeStats != null && !netIncomeStats.isEmpty()) {
            netIncomeEmptyTV.setVisibility(View.GONE);
            netIncomeChart.setVisibility(View.VISIBLE);
            netIncomeChart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View barChart) {
                    PageRouter.jumpToTrendsNetIncome(TrendsActivity.this);
                }
            });
            BarChartView.BarSet barSet = new BarChartView.BarSet();
            for (int i = 0; i < netIncomeStats.size(); i++) {
                MonthStat monthStat = netIncomeStats.get(i);
                // Net income keeps its sign so losses draw as negative bars, recoloured red just
                // below.
                BarChartView.BarItem bar = new BarChartView.BarItem(FormatUtils.formatMonth(monthStat.month),
                        monthStat.amount,
                        getResources().getColor(R.color.green),
                        getResources().getColor(R.color.green_dark));
                if (monthStat.amount < 0) {
                    bar.color = getResources().getColor(R.color.red);
                    bar.selectedColor = getResources().getColor(R.color.red_dark);
                }
                barSet.add(bar);
            }
            netIncomeChart.setBarSet(barSet);
            netIncomeChart.invalidate();
        } else {
            // Same empty handling as the other cards: text shown, chart kept in place but hidden
            // and not clickable.
            netIncomeEmptyTV.setVisibility(View.VISIBLE);
            netIncomeChart.setVisibility(View.INVISIBLE);
            netIncomeChart.setOnClickListener(null);
        }
    }

    private void initMonthView() {
        monthChart = (BarChartView) findViewById(R.id.month_chart);
        monthTV = (TextView) findViewById(R.id.month_tv);
        monthEmptyTV = (TextView) findViewById(R.id.month_empty_tv);

        monthChart.setYValueDescriptor(new BarChartView.YValueFormatter() {
            @Override
            public String format(double value) {
                return FormatUtils.formatCurrency(getApplicationContext(), value, 0, getCurrentCurrencySymbol());
            }
        });
        // Three y reference lines with a labelled axis; setShowYLines(false) below hides the
        // horizontal grid lines, leaving the axis labels to mark values.
        monthChart.setYLineCount(3);
        monthChart.setAxisColor(getResources().getColor(R.color.bar_chart_y_lines));
        monthChart.setBarPaddingRight(DensityUtils.dpToPx(getApplicationContext(), 38));
        monthChart.setBarPaddingLeft(DensityUtils.dpToPx(getApplicationContext(), 60));
        monthChart.setLabelFontSize(12);
        monthChart.setXLabelPosGap(DensityUtils.dpToPx(getApplicationContext(), 6));
        monthChart.setXLabelNegGap(DensityUtils.dpToPx(getApplicationContext(), 4));
        monthChart.setLabelFontColor(getResources().getColor(R.color.gray));
        monthChart.setYLineThickness(DensityUtils.dpToPx(getApplicationContext(), 1));
        monthChart.setShowYLines(false);
    }

    private void initViewAnimation() {
        View categorySpending = findViewById(R.id.category_spenging);
        View monthSpending = findViewById(R.id.month_spenging);
        View netIncome = findViewById(R.id.netincome);
        // Offsets are relative to each view's own size: it starts one full height below its place
        // and moves up to it.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        // One animation object drives all three cards, so they slide in together over one second.
        translateAnimation.setDuration(1000);
        categorySpending.startAnimation(translateAnimation);
        monthSpending.startAnimation(translateAnimation);
        netIncome.startAnimation(translateAnimation);
    }

    private void initCategoryView() {
        categoryChart = (PieChartView) findViewById(R.id.category_chart);
        categoryTV = (TextView) findViewById(R.id.category_tv);
        categoryChartLL = findViewById(R.id.category_chart_ll);
        categoryDescChart = (ColorDescView) findViewById(R.id.category_desc_chart);
        categoryEmptyTV = (TextView) findViewById(R.id.category_empty_tv);

        categoryChart.setOutterCircleColor(getResources().getColor(R.color.pie_chart_bg));
        categoryChart.setMinOutterCircleRadius(DensityUtils.dpToPx(getApplicationContext(), 43));
        categoryChart.setInnerCircleColor(getResources().getColor(R.color.white));
        categoryChart.setInnerCircleRadius(DensityUtils.dpToPx(getApplicationContext(), 16));
        // The pie is fixed on this page and serves as a tap target to the category detail page.
        categoryChart.setRotatable(false);

        categoryDescChart.setColorWidth(DensityUtils.dpToPx(getApplicationContext(), 10));
        categoryDescChart.setColorHeight(DensityUtils.dpToPx(getApplicationContext(), 10));
        categoryDescChart.setDescGap(DensityUtils.dpToPx(getApplicationContext(), 8));
        categoryDescChart.setColorDescGap(DensityUtils.dpToPx(getApplicationContext(), 11));
        categoryDescChart.setDescColor(getResources().getColor(R.color.gray));
        categoryDescChart.setDescSize(13);
    }

    private void initNetIncomeView() {
        netIncomeChart = (BarChartView) findViewById(R.id.net_income_chart);
        netIncomeEmptyTV = (TextView) findViewById(R.id.net_income_empty_tv);
        netIncomeTV = (TextView) findViewById(R.id.net_income_tv);

        // Styled like the spending chart so the two cards line up; y values are printed as
        // whole-unit currency in the current currency symbol.
        netIncomeChart.setYValueDescriptor(new BarChartView.YValueFormatter() {
            @Override
            public String format(double value) {
                return FormatUtils.formatCurrency(getApplicationContext(), value, 0, getCurrentCurrencySymbol());
            }
        });
        netIncomeChart.setYLineCount(3);
        netIncomeChart.setAxisColor(getResources().getColor(R.color.bar_chart_y_lines));
        netIncomeChart.setBarPaddingRight(DensityUtils.dpToPx(getApplicationContext(), 38));
        netIncomeChart.setBarPaddingLeft(DensityUtils.dpToPx(getApplicationContext(), 60));
        netIncomeChart.setLabelFontSize(12);
        netIncomeChart.setXLabelPosGap(DensityUtils.dpToPx(getApplicationContext(), 6));
        netIncomeChart.setXLabelNegGap(DensityUtils.dpToPx(getApplicationContext(), 4));
        netIncomeChart.setLabelFontColor(getResources().getColor(R.color.gray));
        netIncomeChart.setYLineThickness(DensityUtils.dpToPx(getApplicationContext(), 1));
        netIncomeChart.setShowYLines(false);
    }
}
