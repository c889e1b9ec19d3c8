/*
 * Shows one month's expense spending split by category as a pie chart, with the transactions of
 * the selected category in a fragment beneath it. initData picks the month from the starting
 * intent or the current server month, and initView wires the views, the menu, the flip layout and
 * the chart listener. onPageRefresh reloads the stats, re-resolves the selection and calls
 * refreshView, which redraws the chart and then refreshSelectedCategoryStatView to update the
 * labels and the fragment filter. The menu actions change year and month, clear the selection and
 * call onPageRefresh again, so every month change goes through the same load path.
 */
package bravevex.lonicera.activity.trends;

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
import bravevex.lonicera.data.db.TransactionDao;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.widget.ListPopupWindow;
import bravevex.lonicera.widget.PieChartView;
import bravevex.lonicera.widget.VerticalFlipLayout;

/**
 * 类别花费统计
 */
public class CategoryActivity extends TitleActivity {
    /**
     * Year and zero-based month of the server time, read once in initData and never updated, so
     * "this month" stays the month that was current when the screen was created.
     */
    private int thisYear;
    private int thisMonth;
    /**
     * Year and zero-based Calendar month being shown; the menu actions change them before each
     * reload.
     */
    private int year;
    private int month;
    /**
     * Stats for the shown month; null or empty makes refreshView show the empty view instead of
     * the flip layout.
     */
    private ArrayList<CategoryStat> categoryStats;
    /**
     * After onPageRefresh this is null or an element of categoryStats, and the chart listener also
     * sets it to an element because each block's tag comes from the list; refreshView depends on
     * this when it calls indexOf.
     */
    private CategoryStat selectedCategoryStat;

    private TextView empty;
    private VerticalFlipLayout flipLayout;
    private ImageView swipeIV;
    private TextView categoryTV;
    private TextView swipeTV;
    private TextView amountTV;

    private PieChartView spendingChart;
    private TransactionsFragment transactionsFragment;

    /**
     * Colors are indexed by a stat's position in categoryStats. The array length is passed to the
     * DAO as the limit, and refreshView reads pieColors[i] for every index, so the list must not
     * hold more entries than this array.
     */
    private final int[] pieColors = new int[]{R.color.pie_color_1, R.color.pie_color_2, R.color.pie_color_3
            , R.color.pie_color_4, R.color.pie_color_5, R.color.pie_color_6, R.color.pie_color_7
            , R.color.pie_color_8, R.color.pie_color_9, R.color.pie_color_10};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trends_category);

        initData();
        initView();
    }

    private void initData() {
        // The current month comes from getServerTime, not from the device clock.
        long now = getServerTime();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        thisYear = c.get(Calendar.YEAR);
        thisMonth = c.get(Calendar.MONTH);

        Intent intent = getIntent();
        // Missing extras give -1. Month 0 is a valid zero-based month, so only a negative month
        // counts as missing, while the year must be positive.
        year = intent.getIntExtra("year", -1);
        month = intent.getIntExtra("month", -1);
        if (year <= 0 || month < 0) {
            year = thisYear;
            month = thisMonth;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatManager.onPageStart(this, getString(R.string.stat_trend_category));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_trend_category));
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Reloads the stats for the shown month, asking for no more entries than there are pie
        // colors.
        categoryStats = TransactionDao.getCategorySpendingStats(getBackupDatabase(), year, month, false, pieColors.length);
        if (categoryStats != null && !categoryStats.isEmpty()) {
            // Keeps the selected category across reloads by matching categoryId, or by both being
            // the "other" bucket, and swaps in the fresh object so amount and count are current;
            // with no match or no prior selection, the first stat is chosen.
            if (selectedCategoryStat != null) {
                boolean find = false;
                for (int i = 0; i < categoryStats.size(); i++) {
                    CategoryStat temp = categoryStats.get(i);
                    if (selectedCategoryStat.categoryId == temp.categoryId
                            || (selectedCategoryStat.isOther && temp.isOther)) {
                        selectedCategoryStat = temp;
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
        } else {
            // With no data the selection is cleared, and refreshView shows only the empty view.
            selectedCategoryStat = null;
        }

        refreshView();
    }

    /**
     * 转到上个月
     */
    private void toLastMonth() {
        Calendar c = Calendar.getInstance();
        // The day is set to 1 before year and month so that a day past the target month's length
        // cannot roll into the next month; subtracting one month from month 0 then gives month 11
        // of the year before.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.add(Calendar.MONTH, -1);

        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        // Clearing the selection makes onPageRefresh pick the first stat of the new month rather
        // than look for the old category.
        selectedCategoryStat = null;
        onPageRefresh();
    }

    /**
     * 转到本月
     */
    private void toThisMonth() {
        // Returns to the month captured in initData and, as in toLastMonth, drops the selection
        // before reloading.
        year = thisYear;
        month = thisMonth;
        selectedCategoryStat = null;
        onPageRefresh();
    }

    /**
     * 是否在本年月内
     */
    private boolean isInThisMonth() {
        return year == thisYear && month == thisMonth ? true : false;
    }

    /**
     * Also shows the "this month" menu item only while a different month is displayed.
     */
    private void refreshView() {
        setTitle(FormatUtils.formatYearMonth(year, month));

        String thisYearName = getString(R.string.app_this_month);
        if (isInThisMonth()) {
            // initView adds this item unconditionally, so the first refresh removes it when the
            // current month is shown; containsMenu prevents a duplicate when it is re-added.
            removeTitleMenuItem(thisYearName);
        } else {
            if (!containsMenu(thisYearName)) {
                addMenu(1, new ListPopupWindow.Menu(thisYearName, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toThisMonth();
                    }
                }));
            }
        }

        if (categoryStats == null || categoryStats.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
            flipLayout.setVisibility(View.GONE);
        } else {
            empty.setVisibility(View.GONE);
            flipLayout.setVisibility(View.VISIBLE);

            spendingChart.clear();

            // Blocks are added starting at the selected stat and wrapping around, so the selection
            // comes first while each color still follows the list index. Example with four stats
            // and the third selected: start is 2, and the blocks go 2, 3, 0, 1 with pieColors[2],
            // [3], [0], [1].
            int start = categoryStats.indexOf(selectedCategoryStat);
            for (int i = start; i < categoryStats.size(); i++) {
                CategoryStat cs = categoryStats.get(i);
                // Math.abs makes each block size a magnitude, and the stat is stored as the block
                // tag so the selection listener can recover it.
                spendingChart.addColorBlock(new PieChartView.ColorBlock(getResources().getColor(pieColors[i])
                        , Math.abs(cs.amount), cs));
            }
            if (start > 0) {
                for (int i = 0; i < start; i++) {
                    CategoryStat cs = categoryStats.get(i);
                    spendingChart.addColorBlock(new PieChartView.ColorBlock(getResources().getColor(pieColors[i])
                            , Math.abs(cs.amount), cs));
                }
            }
            spendingChart.invalidate();

            refreshSelectedCategoryStatView();
        }
    }

    /**
     * 刷选中类别花费数据显示
     */
    private void refreshSelectedCategoryStatView() {
        if (selectedCategoryStat == null) {
            return;
        }
        swipeTV.setText(getString(R.string.app_transactions, selectedCategoryStat.numTransactions));
        // The "other" bucket has its own label; a categoryId of zero or less is shown as having no
        // category.
        if (!selectedCategoryStat.isOther) {
            if (selectedCategoryStat.categoryId <= 0) {
                categoryTV.setText(R.string.app_no_category);
            } else {
                categoryTV.setText(selectedCategoryStat.categoryName);
            }
        } else {
            categoryTV.setText(R.string.trends_other_category);
        }
        amountTV.setText(FormatUtils.formatCurrency(this, Math.abs(selectedCategoryStat.amount)
                , 0, getCurrentCurrencySymbol()));
        // The "other" bucket spans several categories, so its filter takes the whole categoryIds
        // list, while a normal stat filters on its single id. Both filters are limited to expense
        // transactions of the stat's year and month, leave out hidden ones and include
        // subcategories.
        if (selectedCategoryStat.isOther) {
            TransactionView transactionView = new TransactionView();
            transactionView.year = selectedCategoryStat.year;
            transactionView.month = selectedCategoryStat.month;
            transactionView.type = TransactionType.EXPENSE;
            transactionView.isContainHidden = false;
            transactionView.categoryIds = selectedCategoryStat.categoryIds;
            transactionView.isContainSubCategories = true;
            transactionView.amountView = TransactionView.AmountView.BASE;

            transactionsFragment.setFilter(transactionView.toFilter());
        } else {
            TransactionView transactionView = new TransactionView();
            transactionView.year = selectedCategoryStat.year;
            transactionView.month = selectedCategoryStat.month;
            transactionView.type = TransactionType.EXPENSE;
            transactionView.isContainHidden = false;
            transactionView.addCategoryId(selectedCategoryStat.categoryId);
            transactionView.isContainSubCategories = true;
            transactionView.amountView = TransactionView.AmountView.BASE;

            transactionsFragment.setFilter(transactionView.toFilter());
        }
        // The filter is set before refresh so that the fragment loads with the new filter.
        transactionsFragment.refresh();

    }

    /**
     * 初始化相关界面
     */
    private void initView() {
        setTitle(R.string.app_spenging);
        // Menu positions 0 and 1; refreshView re-adds "this month" at position 1 after removing
        // it.
        addMenu(0, new ListPopupWindow.Menu(getString(R.string.app_last_month), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toLastMonth();
            }
        }));
        addMenu(1, new ListPopupWindow.Menu(getString(R.string.app_this_month), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toThisMonth();
            }
        }));

        // The fragment sits in the flip layout's under view and shares its id.
        transactionsFragment = (TransactionsFragment) getSupportFragmentManager().findFragmentById(R.id.under_view);
        empty = findViewById(R.id.empty);
        swipeIV = findViewById(R.id.swipe_iv);
        flipLayout = findViewById(R.id.flipLayout);
        flipLayout.setSwipeView(findViewById(R.id.swipe_view));
        flipLayout.setUnderView(findViewById(R.id.under_view));
        flipLayout.setUpperView(findViewById(R.id.upper_view));
        // Reaching the upper view shows the swipe icon and the selected stat's transaction count.
        // Reaching the under view shows the prompt to return to trends and hides the icon.
        flipLayout.setFlipListener(new VerticalFlipLayout.FlipListener() {
            @Override
            public void onScrollToUpper() {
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

        categoryTV = findViewById(R.id.category_tv);
        swipeTV = findViewById(R.id.swipe_tv);
        amountTV = findViewById(R.id.amount_tv);
        categoryTV.setTypeface(getLanTing());
        swipeTV.setTypeface(getLanTing());
        swipeTV.setText(getString(R.string.app_transactions, 29));

        spendingChart = findViewById(R.id.spending_chart);
        spendingChart.setOutterCircleColor(getResources().getColor(R.color.pie_chart_bg));
        spendingChart.setInnerCircleColor(getResources().getColor(R.color.white));
        spendingChart.setInnerCircleRadius(DensityUtils.dpToPx(this, 53));
        spendingChart.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        spendingChart.setBaseAngle(270);
        // Selecting a block refreshes only the details and the fragment; the block order is not
        // rebuilt until the next refreshView.
        spendingChart.setOnColorBlockChangeListener(new PieChartView.OnColorBlockChangeListener() {
            @Override
            public void onColorBlockSelected(PieChartView.ColorBlock selection) {
                selectedCategoryStat = (CategoryStat) selection.tag;
                refreshSelectedCategoryStatView();
            }
        });
    }

}
