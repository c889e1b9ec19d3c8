/*
 * Shows how one week's expense spending splits across categories as a pie chart, with the selected
 * category's name, total and transaction count, and a flip layout whose lower view lists that
 * category's expense transactions. onCreate first settles the week range from the intent, falling
 * back to the current Monday-based week, and then binds the views. Each page refresh reloads the
 * stats from the backup database, keeps the earlier selection if it is still present, and redraws.
 * Tapping a slice replaces the selection and refreshes only the detail texts and the transaction
 * list, not the pie.
 */
package bravevex.lonicera.activity.summary;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.transactions.TransactionsFragment;
import bravevex.lonicera.data.bean.CategoryStat;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.bean.TransactionView;
import bravevex.lonicera.data.db.WeekSummaryDao;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.widget.PieChartView;
import bravevex.lonicera.widget.VerticalFlipLayout;

/**
 * 周视图的分类消费情况
 */
public class WeekCategoryActivity extends TitleActivity {

    //饼图颜色
    private final int[] pieColors = new int[]{R.color.pie_color_1, R.color.pie_color_2, R.color.pie_color_3,
            R.color.pie_color_4, R.color.pie_color_5, R.color.pie_color_6, R.color.pie_color_7, R.color.pie_color_8,
            R.color.pie_color_9, R.color.pie_color_10};

    /**
     * Week bounds in milliseconds. The same pair drives both the stats query and the transaction
     * filter, so the chart and the list always cover one range.
     */
    private long weekStart;
    private long weekEnd;

    private TextView empty;
    private VerticalFlipLayout flipLayout;
    private ImageView swipeIV;

    private TransactionsFragment transactionsFragment;

    private PieChartView spendingChart;

    private TextView categoryTV;
    private TextView swipeTV;
    private TextView amountTV;

    /**
     * The order of this list fixes each category's colour, because refreshView indexes pieColors
     * by list position. pieColors.length is passed to the query, and the list must never hold more
     * entries than there are colours.
     */
    private ArrayList<CategoryStat> categoryStats;

    /**
     * Null only when there are no stats. Otherwise it is always an element of categoryStats,
     * because refreshView finds its slice position with indexOf.
     */
    private CategoryStat selectedCategoryStat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.summary_category);
        // initData must run before any refresh, because a refresh reads weekStart and weekEnd.
        initData();
        initView();
    }

    /**
     * 初始化开始结束时间
     */
    private void initData() {
        Intent i = getIntent();
        // -1 marks a missing extra, and the check below replaces it.
        weekStart = i.getLongExtra("weekStart", -1);
        weekEnd = i.getLongExtra("weekEnd", -1);

        // The current week is taken from server time rather than device time, with Monday as the
        // first day of the week.
        long serverTime = getServerTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(serverTime);
        DateUtils.setToWeekDayStart(calendar, Calendar.MONDAY);
        long thisWeekStart = calendar.getTimeInMillis();

        DateUtils.setToWeekDayEnd(calendar, Calendar.MONDAY);
        long thisWeekEnd = calendar.getTimeInMillis();

        // If either bound is missing, both are replaced, so a supplied start is never paired with
        // a computed end.
        if (weekStart <= 0 || weekEnd <= 0) {
            weekStart = thisWeekStart;
            weekEnd = thisWeekEnd;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatManager.onPageStart(this, getString(R.string.stat_weeksummary_category));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_weeksummary_category));
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        categoryStats = WeekSummaryDao.getCategorySpendingStats(getBackupDatabase(), weekStart, weekEnd,
                pieColors.length);
        if (categoryStats == null || categoryStats.isEmpty()) {
            selectedCategoryStat = null;
        } else {
            // Re-find the earlier selection in the freshly loaded list by category id. Any two
            // "other" buckets also match, whatever their ids. If nothing matches, the selection
            // falls back to the first entry.
            if (selectedCategoryStat != null) {
                boolean find = false;
                for (int i = 0; i < categoryStats.size(); i++) {
                    CategoryStat categoryStat = categoryStats.get(i);
                    if (selectedCategoryStat.categoryId == categoryStat.categoryId
                            || (selectedCategoryStat.isOther && categoryStat.isOther)) {
                        selectedCategoryStat = categoryStat;
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    selectedCategoryStat = categoryStats.get(0);
                }
            } else {
                selectedCategoryStat = categoryStats.get(0);
            }
        }

        refreshView();
    }

    private void refreshView() {
        if (categoryStats == null || categoryStats.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
            flipLayout.setVisibility(View.GONE);
            return;
        }

        empty.setVisibility(View.GONE);
        flipLayout.setVisibility(View.VISIBLE);

        spendingChart.clear();

        // The slices are rotated so the selected category is added first. With four stats and the
        // selection at index 2, blocks are added in the order 2, 3, 0, 1. Colours still use the
        // original index, so each category keeps its colour.
        int start = categoryStats.indexOf(selectedCategoryStat);
        int i = start;
        for (; i < categoryStats.size(); ++i) {
            CategoryStat categoryStat = categoryStats.get(i);
            // Slice size uses the absolute amount, so the sign of a stored amount does not shrink
            // a slice.
            spendingChart.addColorBlock(new PieChartView.ColorBlock(getResources().getColor(pieColors[i]),
                    Math.abs(categoryStat.amount), categoryStat));
        }
        if (start > 0) {
            for (i = 0; i < start; ++i) {
                CategoryStat categoryStat = categoryStats.get(i);
                spendingChart.addColorBlock(new PieChartView.ColorBlock(getResources().getColor(pieColors[i]),
                        Math.abs(categoryStat.amount), categoryStat));
            }
        }
        // Adding blocks does not redraw by itself, so the chart is invalidated once after all
        // blocks are added.
        spendingChart.invalidate();

        refreshSelectedCategoryStatView();
    }

    private void refreshSelectedCategoryStatView() {
        if (selectedCategoryStat == null) {
            return;
        }

        swipeTV.setText(getString(R.string.app_transactions, selectedCategoryStat.numTransactions));

        if (!selectedCategoryStat.isOther) {
            // A non-positive id is shown as "no category", not as a name.
            if (selectedCategoryStat.categoryId <= 0) { // 没有分类
                categoryTV.setText(R.string.app_no_category);
            } else {
                categoryTV.setText(selectedCategoryStat.categoryName);
            }
        } else {
            categoryTV.setText(R.string.trends_other_category);
        }

        amountTV.setText(FormatUtils
                .formatCurrency(this, Math.abs(selectedCategoryStat.amount), 0, getCurrentCurrencySymbol()));

        // 更新交易列表
        if (selectedCategoryStat.isOther) {
            TransactionView qv = new TransactionView();
            qv.startTime = weekStart;
            qv.endTime = weekEnd;
            qv.type = TransactionType.EXPENSE;
            qv.categoryIds = selectedCategoryStat.categoryIds;
            qv.isContainSubCategories = true;
            qv.amountView = TransactionView.AmountView.BASE;
            transactionsFragment.setFilter(qv.toFilter());
        } else {
            TransactionView qv = new TransactionView();
            qv.startTime = weekStart;
            qv.endTime = weekEnd;
            qv.type = TransactionType.EXPENSE;
            qv.addCategoryId(selectedCategoryStat.categoryId);
            qv.isContainSubCategories = true;
            qv.amountView = TransactionView.AmountView.BASE;
            transactionsFragment.setFilter(qv.toFilter());
        }

        // setFilter only stores the query, and refresh reloads the list with it.
        transactionsFragment.refresh();
    }

    private void initView() {
        setTitle(R.string.summary_category_spenging);

        transactionsFragment = (TransactionsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.under_view);
        empty = (TextView) findViewById(R.id.empty);
        swipeIV = (ImageView) findViewById(R.id.swipe_iv);
        flipLayout = (VerticalFlipLayout) findViewById(R.id.flipLayout);
        // The upper view holds the chart and the under view holds the transaction list fragment.
        flipLayout.setSwipeView(findViewById(R.id.swipe_view));
        flipLayout.setUnderView(findViewById(R.id.under_view));
        flipLayout.setUpperView(findViewById(R.id.upper_view));
        flipLayout.setFlipListener(new VerticalFlipLayout.FlipListener() {
            @Override
            public void onScrollToUpper() {
                // The count label needs a selection, so with no data the swipe text is left as it
                // is.
                if (selectedCategoryStat != null) {
                    swipeIV.setVisibility(View.VISIBLE);
                    swipeTV.setText(getString(R.string.app_transactions, selectedCategoryStat.numTransactions));
                }
            }

            @Override
            public void onScrollToUnder() {
                swipeTV.setText(getString(R.string.tr_show_trends));
                swipeIV.setVisibility(View.GONE);
            }
        });

        categoryTV = (TextView) findViewById(R.id.category_tv);
        swipeTV = (TextView) findViewById(R.id.swipe_tv);
        amountTV = (TextView) findViewById(R.id.amount_tv);

        categoryTV.setTypeface(getLanTing());
        swipeTV.setTypeface(getLanTing());

        swipeTV.setText(getString(R.string.app_transactions, 29));

        spendingChart = (PieChartView) findViewById(R.id.spending_chart);
        spendingChart.setOutterCircleColor(getResources().getColor(R.color.pie_chart_bg));
        spendingChart.setInnerCircleColor(getResources().getColor(R.color.white));
        spendingChart.setInnerCircleRadius(DensityUtils.dpToPx(this, 53));
        spendingChart.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        spendingChart.setBaseAngle(270); // 从正上方开始
        spendingChart.setOnColorBlockChangeListener(new PieChartView.OnColorBlockChangeListener() {
            @Override
            public void onColorBlockSelected(PieChartView.ColorBlock selection) {
                // The tag is the CategoryStat that refreshView attached to this block, so it is an
                // element of categoryStats.
                selectedCategoryStat = (CategoryStat) selection.tag;
                refreshSelectedCategoryStatView();
            }
        });
    }

}
