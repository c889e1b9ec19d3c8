/*
 * Shows one year of transactions of a chosen type and account as a pie chart of top-level
 * categories, plus a list of categories with percentage bars in which rows with children can be
 * expanded. readArguments sets the type, account and year from saved state or defaults, and takes
 * the start month and day from the account book. initViews wires the widgets, and refreshData
 * loads summaries for the year's date range and rebuilds the lists, the color table, the pie and
 * the total. The year arrows and the type and account dialogs each change one field and call
 * refreshData again. Tapping a row opens the matching transactions for the same date range.
 */
package bravevex.lonicera.activity.stat;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.TransactionStatistics;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.BudgetItem;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.PieChartView;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 按年(整月)查看账单分布（按类别占比）页面
 */
public class YearCategoryStatActivity extends TitleActivity {

    /* Arguments Start */

    /**
     * 显示交易类型
     */
    private TransactionType type;

    /**
     * 显示账户ID
     */
    private long accountId;

    /**
     * 显示时间（年，整月）
     */
    private int year;

    //年起始月
    private int month;

    //月起始日
    private int day;

    /* Arguments End */

    private TextView typeTv;
    private TextView accountTv;
    private TextView dateTv;
    private LinearLayout typeLl;
    private LinearLayout accountLl;
    private ImageView lastMonthIv;
    private ImageView nextMonthIv;
    private ListView categoryListView;
    /**
     * pieChartView, totalAmountTv and totalDescTv end up pointing at views in the list header
     * inflated in initViews, not at views in the activity layout.
     */
    private PieChartView pieChartView;
    private TextView totalAmountTv;
    private TextView totalDescTv;

    /**
     * 当前展示的类别数据
     */
    private List<BudgetItem> displayedCategories = new ArrayList<>();

    /**
     * 所有类别数据
     */
    private List<BudgetItem> allCategories = new ArrayList<>();

    /**
     * 顶级类别数据
     */
    private List<BudgetItem> topCategories = new ArrayList<>();

    /**
     * 顶级类别的颜色映射表
     */
    private Map<Long, Integer> categoryColors = new HashMap<>();

    /**
     * The adapter reads displayedCategories, categoryColors and totalAmount directly, so it is
     * notified at the end of refreshData and again in expandCategory.
     */
    private BaseAdapter adapter;

    /**
     * Sum of sortValue over top-level items only, since children are not added. Top-level rows use
     * it as the denominator for their percentage.
     */
    private double totalAmount;

    /**
     * Each dialog is built anew every time it opens, and any open one is dismissed in onDestroy.
     */
    private ListDialog typeDialog;

    private ListDialog accountDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stat_category);

        // The order matters: refreshData calls type.getName and writes into the views, so type
        // must be set and the views found before it runs.
        readArguments(savedInstanceState);
        initViews();
        refreshData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing any open dialog here keeps it from outliving this activity's window.
        if (typeDialog != null) {
            typeDialog.dismiss();
        }

        if (accountDialog != null) {
            accountDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState == null) {
            return;
        }

        // Keys are written only when set, and readArguments falls back to EXPENSE, -1 and the
        // current year for any missing key. accountId -1 (all accounts) is nonzero and so is saved
        // too. month and day are not saved because readArguments reloads them from the account
        // book.
        if (type != null) {
            outState.putInt("type", type.code);
        }

        if (accountId != 0) {
            outState.putLong("accountId", accountId);
        }

        if (year > 0) {
            outState.putInt("year", year);
        }
    }

    /**
     * 切换至上一年
     */
    private void goToPreviousYear() {
        year--;
        // refreshData recomputes the date range from the new year, using the same start month and
        // day.
        refreshData();
    }

    /**
     * 切换至下一年
     */
    private void goToNextYear() {
        year++;
        refreshData();
    }

    private void initViews() {
        setTitle(R.string.main_stat_year_pie);
        setSwipeBackEnabled(true);
        setMoreEnabled(true);
        setShareEnabled(true);

        typeTv = findViewById(R.id.type_tv);
        accountTv = findViewById(R.id.account_tv);
        dateTv = findViewById(R.id.date_tv);
        typeLl = findViewById(R.id.type_ll);
        accountLl = findViewById(R.id.account_ll);
        totalDescTv = findViewById(R.id.total_desc_tv);
        categoryListView = findViewById(R.id.stat_category_lv);

        // The chart and total texts live in a list header, so they scroll with the list. Every
        // list position is offset by the header count, which the scroll code in the adapter adds
        // back.
        View headerView = LayoutInflater.from(YearCategoryStatActivity.this).inflate(R.layout.stat_category_list_header, null);
        categoryListView.addHeaderView(headerView);
        pieChartView = headerView.findViewById(R.id.pie_chart);
        totalAmountTv = headerView.findViewById(R.id.total_amount_tv);
        totalDescTv = headerView.findViewById(R.id.total_desc_tv);

        pieChartView.setDrawOutterCircle(true);
        pieChartView.setOutterCircleColor(getResources().getColor(R.color.skin_content_divider));
        pieChartView.setInnerCircleColor(getResources().getColor(R.color.skin_content_background));
        pieChartView.setInnerCircleRadiusRatio(0.76f);
        pieChartView.setRotatable(false);
        pieChartView.setGravity(Gravity.CENTER);
        pieChartView.setEnabled(false);  //禁用该饼图的响应事件（不是类别的响应事件）

        adapter = new CategoryAdapter();
        categoryListView.setAdapter(adapter);

        //交易类型方式选择控件响应事件
        typeLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showTypeDialog();
            }
        });

        //账户选择控件响应事件
        accountLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showAccountDialog();
            }
        });

        // These two arrows step by a whole year, not a month.
        lastMonthIv = findViewById(R.id.last_month_iv);
        nextMonthIv = findViewById(R.id.next_month_iv);
        lastMonthIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextMonthIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

        ImageView typeArrowIv = findViewById(R.id.type_arrow_iv);
        ImageView accountArrowIv = findViewById(R.id.account_arrow_iv);
        typeArrowIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        accountArrowIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

        lastMonthIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                goToPreviousYear();
            }
        });

        nextMonthIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                goToNextYear();
            }
        });
    }

    /**
     * Rebuilds all derived state from scratch. The four collections and totalAmount are cleared
     * first so that a change of year, type or account never mixes with the previous results.
     * displayedCategories is refilled with top-level items only.
     */
    private void refreshData() {
        allCategories.clear();
        displayedCategories.clear();
        topCategories.clear();
        categoryColors.clear();
        totalAmount = 0.0;

        // Both bounds come from the year and the book's start month and day. The row click builds
        // its filter with the same two calls, so drilling down covers the same range as the
        // summary.
        long minDate = DateUtils.getFutureMonthOfYearMillis(year, month, day);
        long maxDate = DateUtils.getPreviousMonthDayMillisFrom(year, month, day);

        //获取类别统计数据
        List<BudgetItem> categories = TransactionStatistics.getCategorySummaries(getBackupDatabase(), type, accountId, minDate, maxDate, getSyncSettings().isSecondaryCategoryOpen());
        // A null or empty result leaves every list empty: the pie is cleared, the total is zero
        // and the list has no rows.
        if (categories != null && !categories.isEmpty()) {
            allCategories.addAll(categories);
        }

        //将顶级类别（即父类别）提取出来
        for (int i = 0; i < allCategories.size(); i++) {
            BudgetItem item = allCategories.get(i);
            // Items with createTime <= 0 are top-level. The others are children whose createTime
            // equals their parent's time, which the color lookup in getView and the matching in
            // expandCategory both rely on.
            if (item.createTime <= 0) {
                totalAmount += item.sortValue;
                topCategories.add(item);
                displayedCategories.add(item);
            }
        }

        //构造类别颜色查找表
        List<Integer> colors = ColorUtils.createPalette(getApplicationContext(), topCategories.size());
        for (int i = 0; i < topCategories.size(); i++) {
            BudgetItem item = topCategories.get(i);
            // Colors are keyed by each top item's time. Math.min reuses the palette's last color
            // when the palette is shorter than the list: with 3 colors and 5 top items, items 3
            // and 4 both get colors.get(2).
            categoryColors.put(item.time, colors.get(Math.min(i, colors.size() - 1)));
        }

        typeTv.setText(type.getName(getApplicationContext()));

        //账户选择控件显示
        if (accountId <= 0) {
            accountTv.setText(getString(R.string.app_all_accounts));
        } else {
            Account account = AccountDao.findById(getBackupDatabase(), accountId);
            if (account != null) {
                accountTv.setText(account.name);
            } else {
                accountTv.setText(getString(R.string.app_invalid_account));
            }
        }

        totalDescTv.setText(getString(R.string.app_total_amount, type.getName(getApplicationContext())));

        //转换日期成字符串（年）
        dateTv.setText(MoneyFormatter.formatYear(getApplicationContext(), year));

        //清空饼图
        pieChartView.clear();

        //往饼图填数据
        for (int i = 0; i < topCategories.size(); i++) {
            BudgetItem item = topCategories.get(i);
            // Slices use the magnitude of sortValue, so a negative sum still gets a positive
            // share. Each block carries its BudgetItem.
            pieChartView.addColorBlock(new PieChartView.ColorBlock(categoryColors.get(item.time), Math.abs(item.sortValue), item));
        }

        pieChartView.invalidate();

        //更新分类汇总数据显示
        setFittedText(totalAmountTv, MoneyFormatter.format(YearCategoryStatActivity.this, totalAmount, 2, getCurrentCurrencySymbol()));

        // The list changes only after this call, because the adapter reads the rebuilt collections
        // when it redraws.
        adapter.notifyDataSetChanged();
    }

    private void readArguments(Bundle savedInstanceState) {
        AccountBook accountBook = getCurrentAccountBook();

        // month and day are always taken from the account book, not from saved state. The default
        // year is the year of the current time after DateUtils.setMonthAndDay applies that month
        // and day to the calendar.
        month = accountBook.getYearStart();
        day = accountBook.getMonthStart();

        Calendar c = Calendar.getInstance();
        DateUtils.setMonthAndDay(c, month, day);
        int todayYear = DateUtils.getYear(c.getTimeInMillis());

        if (savedInstanceState != null) {
            type = TransactionType.fromCode(savedInstanceState.getInt("type", TransactionType.EXPENSE.code));
            accountId = savedInstanceState.getLong("accountId", -1);
            year = savedInstanceState.getInt("year", todayYear);
        } else {
            type = TransactionType.EXPENSE;
            accountId = -1;
            year = todayYear;
        }

    }

    private void setFittedText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            throw null;
        }
        // The text size is chosen between 14sp and 44sp in 1sp steps so that the text fits the
        // width the view gets when measured as match_parent.
        float textSizeMin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        float textSizeMax = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 44, getResources().getDisplayMetrics());
        float detal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

        ViewUtils.measureMatchParentWidth(textView);

        int maxWidth = textView.getMeasuredWidth();
        float textSize = textView.getTextSize();
        TextPaint paint = new TextPaint();
        // The copy has fake bold set, so trial sizes are measured as bold text while the view's
        // own paint is left unchanged.
        paint.set(textView.getPaint());
        paint.setFakeBoldText(true);

        // This first check uses the view's own paint at its current size. The loops below measure
        // with the bold copy.
        float textWidth = textView.getPaint().measureText(text);

        if (textWidth > maxWidth) {
            // Shrinking stops at the first size that fits. If none fits, it ends at the smallest
            // step not below 14sp. For example, from 30sp with text that fits at 24sp, it tries
            // 29, 28 and so on down to 24, then stops.
            while (textSize - detal >= textSizeMin) {
                textSize -= detal;
                paint.setTextSize(textSize);
                textWidth = paint.measureText(text);
                if (textWidth <= maxWidth) {
                    break;
                }
            }
        } else if (textWidth < maxWidth) {
            // Growing commits a size only after it fits, so the result is the largest step up to
            // 44sp that still fits. If the first larger step is already too wide, the current size
            // stays.
            while (textSize + detal <= textSizeMax) {
                paint.setTextSize(textSize + detal);
                textWidth = paint.measureText(text);
                if (textWidth <= maxWidth) {
                    textSize += detal;
                    continue;
                }
                break;
            }
        }

        // textSize is in pixels, because getTextSize and applyDimension both return px, hence
        // COMPLEX_UNIT_PX.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(text);
    }

    private void showTypeDialog() {
        // Any previous dialog is dismissed first, so only one type dialog is open at a time.
        if (typeDialog != null) {
            typeDialog.dismiss();
        }
        typeDialog = new ListDialog(this);
        typeDialog.setCancelable(true);
        typeDialog.setCanceledOnTouchOutside(true);
        typeDialog.setTitle(R.string.app_transaction_type);
        // PUBLIC is left out of the choices. The loop variable shadows the field, so the listener
        // assigns the field through YearCategoryStatActivity.this.
        for (final TransactionType type : TransactionType.values()) {
            if (type == TransactionType.PUBLIC)
                continue;
            typeDialog.add(type.getName(getApplicationContext()), new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    YearCategoryStatActivity.this.type = type;
                    refreshData();
                }
            });
        }

        typeDialog.show();
    }

    private void showAccountDialog() {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        accountDialog = new ListDialog(this);
        accountDialog.setCancelable(true);
        accountDialog.setCanceledOnTouchOutside(true);
        accountDialog.setTitle(R.string.app_account);
        // The first entry resets accountId to -1 (all accounts). The entries after it follow the
        // order from AccountDao.listByAccessTime, and a null or empty list leaves only this first
        // entry.
        accountDialog.add(getString(R.string.app_all_accounts), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                accountId = -1;
                refreshData();
            }
        });
        List<Account> all = AccountDao.listByAccessTime(getBackupDatabase());
        if (all != null && !all.isEmpty()) {
            for (final Account account : all) {
                accountDialog.add(account.name, new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        accountId = account.id;
                        refreshData();
                    }
                });
            }
        }

        accountDialog.show();
    }

    /**
     * 类别列表适配器
     */
    private class CategoryAdapter extends BaseAdapter {
        /**
         * Positions here index displayedCategories and start at 0 after the header. The ListView
         * itself counts the header as well.
         */
        @Override

        public int getCount() {
            return displayedCategories.size();
        }

        @Override
        public Object getItem(int position) {
            return displayedCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift whenever rows are expanded or collapsed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(YearCategoryStatActivity.this).inflate(R.layout.stat_category_list_item, null);
            final BudgetItem category = displayedCategories.get(position);

            TextView categoryTv = view.findViewById(R.id.category_tv);
            TextView amountTv = view.findViewById(R.id.amount_tv);
            ImageView shiftIv = view.findViewById(R.id.shift_iv);
            final ImageView arrowIv = view.findViewById(R.id.arrow_iv);
            shiftIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
            arrowIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

            // The shift icon marks child rows, those with createTime > 0.
            if (category.createTime > 0) {
                shiftIv.setVisibility(View.VISIBLE);
            } else {
                shiftIv.setVisibility(View.GONE);
            }

            // 展开收起
            if (category.checked) {
                // The arrow appears only when checked is set, which expandCategory also requires.
                // ignored chooses the up icon when the row's children are shown.
                arrowIv.setVisibility(View.VISIBLE);
                arrowIv.setImageResource(category.ignored ? R.drawable.icon_expand_light_up : R.drawable.icon_expand_light);
            } else {
                arrowIv.setVisibility(View.GONE);
            }
            arrowIv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // ignored is flipped before expandCategory runs, because expandCategory copies
                    // it into each child's enabled flag.
                    category.ignored = !category.ignored;
                    expandCategory(category);
                    // 滚动列表，确保类别展开后，不会超出列表外
                    if (category.ignored) {
                        // 当前item和header的索引位置
                        int pos = position + categoryListView.getHeaderViewsCount();
                        // 第一个显示的位置，防止反方向滚动，最后一个显示的位置
                        int first = categoryListView.getFirstVisiblePosition();
                        int last = categoryListView.getLastVisiblePosition();
                        // 需要滚动的位置
                        int toPos = (int) (category.rank + pos - last + first + 1);
                        if (toPos > pos) {
                            toPos = pos;
                        }
                        if (category.rank + pos - last > 0) {
                            categoryListView.setSelection(toPos);
                        }
                    }
                }
            });

            ProgressChartView categoryChart = view.findViewById(R.id.category_chart);
            categoryChart.setRoundX(DensityUtils.dpToPx(getApplicationContext(), 2));
            categoryChart.setRoundY(DensityUtils.dpToPx(getApplicationContext(), 2));

            String title = "";
            if (!TextUtils.isEmpty(category.title)) {
                title += category.title;
            } else {
                title += getString(R.string.app_no_category);
            }
            categoryTv.setText(title + " (" + category.count + ")");
            amountTv.setText(MoneyFormatter.format(getApplicationContext(), category.sortValue, 2, getCurrentCurrencySymbol()));

            // 百分比
            categoryChart.setBarHeight(DensityUtils.dpToPx(getApplicationContext(), 20f));
            categoryChart.setBarBackgroundColor(getResources().getColor(R.color.skin_content_divider));
            categoryChart.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
            categoryChart.setMarkLineWdith(DensityUtils.dpToPx(getApplicationContext(), 1f));
            categoryChart.setDrawMarkLine(false);
            categoryChart.setDrawMarkLineComment(false);
            categoryChart.setDrawProgressComment(true);
            categoryChart.setProgressCommentFontBold(true);
            categoryChart.setProgressCommentLeftPadding(DensityUtils.dpToPx(getApplicationContext(), 10));
            categoryChart.setProgressCommentColor(getResources().getColor(R.color.white));
            categoryChart.setProgressCommentSize(11);
            categoryChart.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
            categoryChart.setFirstDrawWithAniming(false);

            double progress = 0;
            // 子类别按父类别金额计算占比，否则按总额计算
            if (category.amount != 0 && category.createTime > 0) {
                // Example: a child with sortValue -50 under a parent whose amount is -200 gives
                // -0.25, which becomes 0.25 for EXPENSE and draws a quarter-length bar.
                progress = category.sortValue / Math.abs(category.amount);
            } else {
                // With a zero total, progress stays 0 rather than dividing by zero.
                if (totalAmount != 0) {
                    progress = category.sortValue / Math.abs(totalAmount);
                }
            }
            // For EXPENSE the sign is flipped before the comment text is formatted. The bar length
            // always uses the magnitude.
            if (type == TransactionType.EXPENSE) {
                progress = -progress;
            }

            // intensity only scales a child's alpha: values below 0.1 are raised to 0.3 (for
            // example, 0.05 becomes 0.3), and values above 1 are clamped. Top-level rows use their
            // own color unscaled.
            double intensity = Math.abs(progress);
            if (intensity < 0.1) {
                intensity = 0.3;
            } else if (intensity > 1.0) {
                intensity = 1;
            }
            // Children look up their color by createTime, which is their parent's key in
            // categoryColors.
            categoryChart.setActualProgressColor(category.createTime > 0 ? ColorUtils.withAlphaScale(categoryColors.get(category.createTime), intensity) : categoryColors.get(category.time));
            categoryChart.setActualProgress((float) Math.abs(progress));

            String comment = MoneyFormatter.formatPercent(progress, 2, false);
            categoryChart.setProgressComment(comment);

            categoryChart.invalidate();

            // 进入类别对应的流水记录页面
            view.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    TransactionFilter filter = new TransactionFilter();
                    filter.name = category.title;
                    filter.type = type;
                    filter.addCategoryId(category.time);
                    // includeParentCategories is true only for top-level rows. Every row filters
                    // on its own time as the category id.
                    filter.includeParentCategories = category.createTime <= 0;

                    filter.minDate = DateUtils.getFutureMonthOfYearMillis(year, month, day);
                    filter.maxDate = DateUtils.getPreviousMonthDayMillisFrom(year, month, day);

                    // Expense and income filter on a single account, and transfers match either
                    // side through rawWhere. Any other type, and any accountId <= 0, adds no
                    // account restriction.
                    if (accountId > 0) {
                        if (type == TransactionType.EXPENSE || type == TransactionType.INCOME) {
                            filter.accountId = accountId;
                        } else if (type == TransactionType.TRANSFER) {
                            filter.rawWhere = "outAccountId=" + accountId + " or inAccountId=" + accountId;
                        }
                    }

                    ActivityNavigator.openTransactions(YearCategoryStatActivity.this, filter);
                }
            });

            return view;
        }

        // 点击图标展开收起，需要更新列表
        private void expandCategory(BudgetItem category) {
            if (category == null) {
                return;
            }
            if (!category.checked) {
                // 该分类没有明细数据，不需要任何操作
                return;
            }
            if (allCategories == null || allCategories.isEmpty()) {
                return;
            }
            // The list is rebuilt in allCategories order: top-level items always, children only
            // when enabled. Only the tapped item's children get the new value, while children of
            // other parents keep theirs, so several groups can stay open at once.
            displayedCategories.clear();
            for (int i = 0; i < allCategories.size(); i++) {
                BudgetItem item = allCategories.get(i);
                if (item.createTime == category.time) {
                    item.enabled = category.ignored;
                }
                if (item.createTime <= 0 || item.enabled) {
                    displayedCategories.add(item);
                }
            }
            notifyDataSetChanged();
        }
    }

}
