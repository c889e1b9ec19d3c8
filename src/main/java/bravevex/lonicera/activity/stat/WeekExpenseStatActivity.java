/*
 * Shows one week of expense statistics: a total, a pie chart and list of categories, a bar chart
 * and list of daily spending, and a short transaction list. The week bounds weekStart and weekEnd
 * are set once in initWeekRange from saved state, intent extras or the current week, and the arrow
 * buttons move them seven days at a time. onPageRefresh clears the shared lists, reloads them from
 * the backup database for those bounds, gives each top-level category one palette colour and then
 * calls refreshViews. The three inner adapters read the activity's lists directly, so they are
 * notified only after those lists are filled. Tapping a row opens a filtered transaction list or
 * the transaction editor.
 */
package bravevex.lonicera.activity.stat;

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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.data.dao.AttachmentDao;
import bravevex.lonicera.data.dao.DailyExpenseDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.data.dao.TransactionStatistics;
import bravevex.lonicera.model.BudgetItem;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.DayStat;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.BarChartView;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.PieChartView;

/**
 * 周支出统计
 */
public class WeekExpenseStatActivity extends TitleActivity {

    //上周按钮
    private ImageView lastButton;

    //下周按钮
    private ImageView nextButton;

    //日期区间文本
    private TextView dateText;

    //支出饼图
    private PieChartView pieChart;

    //总支出文本
    private TextView totalText;

    //分类列表
    private LinearView categoryList;

    //日消费图表
    private BarChartView dayChart;

    //天日消费列表
    private LinearView dayList;

    //交易列表
    private LinearView transactionList;

    //支出总额
    private double totalAmount = 0;
    //所有分类的支出统计信息
    private List<BudgetItem> allCategoryStats = new ArrayList<>();
    //一级分类的支出统计信息
    private List<BudgetItem> topCategoryStats = new ArrayList<>();
    //每日花费统计信息
    private List<DayStat> dayStats = new ArrayList<>();
    //周内交易
    private List<Transaction> transactions = new ArrayList<>();

    //周开始时间戳
    private long weekStart;
    //周结束时间戳
    private long weekEnd;

    private CategoryAdapter categoryAdapter;
    private DayAdapter dayAdapter;
    private TransactionAdapter transactionAdapter;
    /**
     * Colour for each top-level category, keyed by that entry's time value. Sub-category rows look
     * up the same key through their createTime, so they share their parent's hue. The map is
     * rebuilt on every refresh.
     */
    private Map<Long, Integer> categoryColors = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stat_week_expense);
        // initWeekRange runs before initViews and before any refresh, because the click handlers
        // and onPageRefresh read weekStart and weekEnd.
        initWeekRange(savedInstanceState);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pair of positive bounds is saved. initWeekRange reads the same keys and falls
        // back to the current week when either is missing or not positive.
        if (outState != null && weekStart > 0 && weekEnd > 0) {
            outState.putLong("weekStart", weekStart);
            outState.putLong("weekEnd", weekEnd);
        }
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Every shared list is emptied first, so a refresh after a week change never mixes rows of
        // two weeks.
        totalAmount = 0;
        allCategoryStats.clear();
        topCategoryStats.clear();
        dayStats.clear();
        transactions.clear();
        categoryColors.clear();

        // The total uses the same expense type and date bounds as the category and daily queries,
        // so the percentages in the lists are shares of this sum.
        TransactionFilter filter = new TransactionFilter();
        filter.type = TransactionType.EXPENSE;
        filter.minDate = weekStart;
        filter.maxDate = weekEnd;
        totalAmount = TransactionDao.sumByFilter(getBackupDatabase(), filter);
        // The summaries depend on the secondary-category sync setting. The list may hold top-level
        // entries and entries with a positive createTime, which the rest of the code treats as
        // sub-entries.
        List<BudgetItem> categoryStats = TransactionStatistics.getCategorySummaries(getBackupDatabase(), TransactionType.EXPENSE, -1,
                weekStart, weekEnd, getSyncSettings().isSecondaryCategoryOpen());
        if (categoryStats != null && !categoryStats.isEmpty()) {
            allCategoryStats.addAll(categoryStats);
        }
        List<DayStat> dailyExpenses = DailyExpenseDao.listDailyExpenses(getBackupDatabase(), weekStart, weekEnd, true);
        if (dailyExpenses != null && !dailyExpenses.isEmpty()) {
            dayStats.addAll(dailyExpenses);
        }

        List<Transaction> trans = TransactionDao.listExpensesInRange(getBackupDatabase(), weekStart, weekEnd, 3);
        // A null or empty result leaves the list empty instead of adding anything.
        if (trans != null && !trans.isEmpty()) {
            transactions.addAll(trans);
        }

        // Entries whose createTime is zero or negative count as top-level. Only these get a
        // palette colour and a pie slice.
        for (int i = 0; i < categoryStats.size(); i++) {
            BudgetItem item = categoryStats.get(i);
            if (item.createTime <= 0) {
                topCategoryStats.add(item);
            }
        }

        // When the palette holds fewer colours than requested, the index is clamped so extra
        // categories reuse its last colour. For example, 5 categories with 4 colours give the
        // fifth category the fourth colour.
        List<Integer> colors = ColorUtils.createPalette(getApplicationContext(), topCategoryStats.size());
        for (int i = 0; i < topCategoryStats.size(); ++i) {
            BudgetItem item = topCategoryStats.get(i);
            categoryColors.put(item.time, colors.get(Math.min(i, colors.size() - 1)));
        }

        refreshViews();
    }

    private void refreshViews() {
        // Updates the texts first, then the pie, then the bar chart. Each chart is invalidated so
        // it redraws, and each adapter is notified so its list rebuilds from the shared lists.
        dateText.setText(MoneyFormatter.formatDateRange(getApplicationContext(), weekStart, weekEnd));
        // The total is shown with two decimals and the current currency symbol, and is auto-sized
        // by setFittedText.
        setFittedText(totalText, MoneyFormatter.format(this, totalAmount, 2, getCurrentCurrencySymbol()));

        pieChart.clear();
        for (int i = 0; i < topCategoryStats.size(); ++i) {
            BudgetItem stat = topCategoryStats.get(i);
            // Every top entry has a colour here, because categoryColors was filled from this same
            // list in onPageRefresh.
            int color = categoryColors.get(stat.time);
            // Slices are sized by the absolute sortValue, so negative expense values still give
            // positive slice weights.
            PieChartView.ColorBlock block = new PieChartView.ColorBlock(color, Math.abs(stat.sortValue), stat);
            pieChart.addColorBlock(block);
        }
        pieChart.invalidate();
        categoryAdapter.notifyDataSetChanged();

        BarChartView.BarSet set = new BarChartView.BarSet();
        for (int i = 0; i < dayStats.size(); ++i) {
            DayStat stat = dayStats.get(i);
            // Bars use the negated day amount. A day with amount -50 becomes a bar of 50, coloured
            // red because getColorForAmount treats 50 as non-negative. The axis label uses the
            // short weekday form.
            BarChartView.BarItem item = new BarChartView.BarItem(MoneyFormatter.formatWeekday(getApplicationContext(), stat.year, stat.month, stat.day, true),
                    -stat.amount, getColorForAmount(-stat.amount), getColorForAmount(-stat.amount));
            set.add(item);
        }
        dayChart.setBarSet(set);
        dayChart.invalidate();
        dayAdapter.notifyDataSetChanged();

        transactionAdapter.notifyDataSetChanged();
    }

    private int getColorForAmount(double amount) {
        // Zero and positive values map to red, and negative values map to green.
        return getResources().getColor(amount >= 0D ? R.color.red : R.color.green);
    }

    private void initViews() {
        // The title set here is later reused as the name of the more-transactions filter.
        setTitle(R.string.main_stat_week_expense);
        setSwipeBackEnabled(true);
        setMoreEnabled(true);
        setShareEnabled(true);

        lastButton = findViewById(R.id.last_iv);
        nextButton = findViewById(R.id.next_iv);
        dateText = findViewById(R.id.date_tv);
        // Both arrows are tinted with the foreground colour so they follow the skin.
        lastButton.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextButton.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousWeek();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextWeek();
            }
        });

        pieChart = findViewById(R.id.pie_chart);
        totalText = findViewById(R.id.total_tv);
        categoryList = findViewById(R.id.category_lv);
        categoryAdapter = new CategoryAdapter();
        categoryList.setAdapter(categoryAdapter);


        // The pie is drawn as a ring: an inner circle in the background colour covers 76% of the
        // radius. The chart is neither rotatable nor enabled, so it only displays data.
        pieChart.setDrawOutterCircle(true);
        pieChart.setOutterCircleColor(getResources().getColor(R.color.skin_content_divider));
        pieChart.setInnerCircleColor(getResources().getColor(R.color.skin_content_background));
        pieChart.setInnerCircleRadiusRatio(0.76f);
        pieChart.setRotatable(false);
        pieChart.setGravity(Gravity.CENTER);
        pieChart.setEnabled(false);
        // One divider spec, a 1px full-width line inset 16dp on each side, is reused for the
        // category, day and transaction lists.
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lineLp.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        lineLp.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        categoryList.setDividerLayoutParams(lineLp);
        categoryList.setDividerEnabled(true);
        categoryList.setDividerResource(R.color.skin_content_divider);

        dayChart = findViewById(R.id.day_chart);
        dayList = findViewById(R.id.day_lv);
        dayAdapter = new DayAdapter();
        dayList.setAdapter(dayAdapter);

        dayChart.setYValueDescriptor(new BarChartView.YValueFormatter() {
            @Override
            public String format(double y) {
                // Y labels undo the negation done in refreshViews. A grid value of 50 prints as
                // -50, truncated to an integer.
                return "" + (-(int) y);
            }
        });
        dayChart.setYLineThickness(1);
        dayChart.setXAxisThickness(1);
        dayChart.setYLineCount(3);
        dayChart.setYLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
        dayChart.setAxisColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        dayChart.setBarPaddingRight(DensityUtils.dpToPx(this, 38));
        dayChart.setBarPaddingLeft(DensityUtils.dpToPx(this, 60));
        dayChart.setLabelFontSize(12);
        dayChart.setXLabelPosGap(DensityUtils.dpToPx(this, 6));
        dayChart.setXLabelNegGap(DensityUtils.dpToPx(this, 4));
        dayChart.setLabelFontColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        dayChart.setShowYLines(true);
        dayList.setDividerLayoutParams(lineLp);
        dayList.setDividerEnabled(true);
        dayList.setDividerResource(R.color.skin_content_divider);

        transactionList = findViewById(R.id.trans_lv);
        transactionList.setDividerLayoutParams(lineLp);
        transactionList.setDividerEnabled(true);
        transactionList.setDividerResource(R.color.skin_content_divider);
        transactionAdapter = new TransactionAdapter();
        transactionList.setAdapter(transactionAdapter);

        TextView moreTrans = findViewById(R.id.more_trans_tv);
        moreTrans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens every expense of the shown week in AMOUNT_DESC order, not grouped by date,
                // under this screen's title.
                TransactionFilter filter = new TransactionFilter();
                filter.name = getTitleText();
                filter.type = TransactionType.EXPENSE;
                filter.minDate = weekStart;
                filter.maxDate = weekEnd;
                filter.groupByDate = false;
                filter.order = TransactionFilter.SortOrder.AMOUNT_DESC;
                ActivityNavigator.openTransactions(WeekExpenseStatActivity.this, filter);
            }
        });
    }

    private void showPreviousWeek() {
        // Moves both bounds back seven days and snaps them to the start and end of their day, then
        // reloads everything through onPageRefresh.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(weekStart);
        calendar.add(Calendar.DAY_OF_WEEK, -7);
        DateUtils.setToStartOfDay(calendar);
        weekStart = calendar.getTimeInMillis();
        calendar.setTimeInMillis(weekEnd);
        calendar.add(Calendar.DAY_OF_WEEK, -7);
        DateUtils.setToEndOfDay(calendar);
        weekEnd = calendar.getTimeInMillis();
        onPageRefresh();
    }

    private void showNextWeek() {
        // Works like showPreviousWeek but moves forward seven days. No upper limit is applied, so
        // future weeks can be shown.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(weekStart);
        calendar.add(Calendar.DAY_OF_WEEK, 7);
        DateUtils.setToStartOfDay(calendar);
        weekStart = calendar.getTimeInMillis();
        calendar.setTimeInMillis(weekEnd);
        calendar.add(Calendar.DAY_OF_WEEK, 7);
        DateUtils.setToEndOfDay(calendar);
        weekEnd = calendar.getTimeInMillis();
        onPageRefresh();
    }


    /**
     * Lists every category summary, top-level and sub-entries, in the order the statistics query
     * returned them.
     */
    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return allCategoryStats.size();
        }

        @Override
        public Object getItem(int position) {
            return allCategoryStats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = LayoutInflater.from(WeekExpenseStatActivity.this).inflate(R.layout.stat_week_category_list_item, null);
            final BudgetItem stat = allCategoryStats.get(position);

            View colorBox = v.findViewById(R.id.color_box);

            TextView categoryText = v.findViewById(R.id.category_tv);
            TextView amountText = v.findViewById(R.id.amount_tv);

            // Rows without a title show the no-category label. A sub-entry with a note gets the
            // note as a prefix, so note Food and title Lunch give "Food - Lunch".
            String description = "";
            if (!TextUtils.isEmpty(stat.title)) {
                description += stat.title;
            } else {
                description += getString(R.string.app_no_category);
            }
            if (stat.createTime > 0 && !TextUtils.isEmpty(stat.note)) {
                description = stat.note + " - " + description;
            }
            categoryText.setText(description);
            // The ratio is the entry's share. For a sub-entry with a non-zero amount it is
            // -sortValue over abs(amount); otherwise it is -sortValue over abs(totalAmount). For
            // example, sortValue -30 and totalAmount -120 give 0.25. A zero sortValue keeps the
            // ratio at 0.
            double ratio = 0;
            if (stat.sortValue != 0) {
                if (stat.amount != 0 && stat.createTime > 0) {
                    ratio = -stat.sortValue / Math.abs(stat.amount);
                } else if (totalAmount != 0) {
                    ratio = -stat.sortValue / Math.abs(totalAmount);
                }
            }
            //色块透明度比例，限制在 0.3 到 1 之间
            double alphaRatio = ratio;
            // Ratios below 0.1 are raised to 0.3 and ratios above 1 are cut to 1. Values from 0.1
            // up to 0.3 pass unchanged, so 0.2 stays 0.2.
            if (alphaRatio < 0.1) {
                alphaRatio = 0.3;
            } else if (alphaRatio > 1) {
                alphaRatio = 1;
            }
            // A sub-entry takes its parent's colour, found by createTime and faded by alphaRatio.
            // A top entry uses its own colour at full strength.
            colorBox.setBackgroundColor(stat.createTime > 0 ? ColorUtils.withAlphaScale(categoryColors.get(stat.createTime), alphaRatio) : categoryColors.get(stat.time));

            amountText.setText(MoneyFormatter.format(getApplicationContext(), stat.sortValue, 2, getCurrentCurrencySymbol())
                    + "(" + MoneyFormatter.formatPercent(ratio, 2, false) + ")");

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Filters the week's expenses by this entry's time value as the category id,
                    // with includeParentCategories and BASE scope set on the filter.
                    TransactionFilter filter = new TransactionFilter();
                    filter.name = !TextUtils.isEmpty(stat.title) ? stat.title : getString(R.string.app_no_category);
                    filter.minDate = weekStart;
                    filter.maxDate = weekEnd;
                    filter.type = TransactionType.EXPENSE;
                    filter.addCategoryId(stat.time);
                    filter.includeParentCategories = true;
                    filter.scope = TransactionFilter.Scope.BASE;
                    ActivityNavigator.openTransactions(WeekExpenseStatActivity.this, filter);
                }
            });
            return v;
        }
    }

    /**
     * One row for each entry of dayStats, in the order the query returned them.
     */
    private class DayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dayStats.size();
        }

        @Override
        public Object getItem(int position) {
            return dayStats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = LayoutInflater.from(WeekExpenseStatActivity.this).inflate(R.layout.stat_week_day_list_item, null);
            final DayStat stat = dayStats.get(position);

            TextView dayText = v.findViewById(R.id.day_tv);
            TextView amountText = v.findViewById(R.id.amount_tv);

            dayText.setText(MoneyFormatter.formatWeekday(getApplicationContext(), stat.year, stat.month, stat.day, false));
            // The share of the week total is -amount over abs(totalAmount), and stays 0 when
            // either value is zero. A day of -30 in a week of -120 shows 25%.
            double ratio = 0;
            if (Math.abs(totalAmount) > 0 && Math.abs(stat.amount) > 0) {
                ratio = -stat.amount / Math.abs(totalAmount);
            }
            amountText.setText(MoneyFormatter.format(getApplicationContext(), stat.amount, 2, getCurrentCurrencySymbol())
                    + "(" + MoneyFormatter.formatPercent(ratio, 2, false) + ")");

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Filters by this row's exact year, month and day instead of by the week
                    // bounds.
                    TransactionFilter filter = new TransactionFilter();
                    filter.name = MoneyFormatter.formatWeekday(getApplicationContext(), stat.year, stat.month, stat.day, false);
                    filter.year = stat.year;
                    filter.month = stat.month;
                    filter.day = stat.day;
                    filter.type = TransactionType.EXPENSE;
                    filter.scope = TransactionFilter.Scope.BASE;
                    ActivityNavigator.openTransactions(WeekExpenseStatActivity.this, filter);
                }
            });
            return v;
        }
    }

    /**
     * Shows the transactions loaded in onPageRefresh.
     */
    private class TransactionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return transactions.size();
        }

        @Override
        public Object getItem(int position) {
            return transactions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = LayoutInflater.from(WeekExpenseStatActivity.this).inflate(R.layout.main_home_transaction_item, null);

            final Transaction transaction = transactions.get(position);

            TextView merchantText = v.findViewById(R.id.merchant_tv);
            TextView amountText = v.findViewById(R.id.amount_tv);
            TextView categoryText = v.findViewById(R.id.category_tv);
            TextView timeText = v.findViewById(R.id.time_tv);
            ImageView imageIcon = v.findViewById(R.id.image_iv);
            imageIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            // The attachment icon appears only when the database reports attachments for this
            // transaction. This query runs each time a row is built.
            imageIcon.setVisibility(AttachmentDao.hasAttachments(getBackupDatabase(), transaction.id) ? View.VISIBLE : View.GONE);

            // Each amount uses its own transaction's currency symbol, not the current symbol used
            // for the totals.
            String currencySymbol = CurrencyRepository.getByCode(getApplicationContext(), transaction.currencyCode).symbol;
            amountText.setText(MoneyFormatter.format(getApplicationContext(), transaction.amount, 2, currencySymbol));
            // datePosted is multiplied by the long literal 1000L, which keeps the product in long
            // arithmetic.
            timeText.setText(MoneyFormatter.formatTime(getApplicationContext(), transaction.datePosted * 1000L));

            amountText.setTextColor(getResources().getColor(R.color.skin_content_foreground));

            merchantText.setText(transaction.getMerchantText(getApplicationContext()));
            categoryText.setText(transaction.getCategoryName(getApplicationContext()));

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the editor for this single transaction by its id.
                    ActivityNavigator.openEditTransaction(WeekExpenseStatActivity.this, transaction.id);
                }
            });

            return v;
        }
    }

    private void initWeekRange(Bundle savedInstanceState) {
        // The current week runs from the account book's default week start, at start of day, to
        // six days later at end of day. For example, with weeks starting on Monday it runs from
        // Monday 00:00 to the end of Sunday.
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        DateUtils.setToWeekDayStart(calendar, getCurrentAccountBook().getDefaultWeekStart(getApplicationContext()));
        long thisWeekStart = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_WEEK, 6);
        DateUtils.setToEndOfDay(calendar);
        long thisWeekEnd = calendar.getTimeInMillis();

        // Saved state takes precedence over intent extras, so a recreated activity keeps the week
        // the user moved to. The notification analytics event is logged only when there is no
        // saved state.
        if (savedInstanceState != null) {
            weekStart = savedInstanceState.getLong("weekStart", -1);
            weekEnd = savedInstanceState.getLong("weekEnd", -1);
        } else {
            weekStart = getIntent().getLongExtra("weekStart", -1);
            weekEnd = getIntent().getLongExtra("weekEnd", -1);
            if (getIntent().getBooleanExtra("from_notification", false)) {
                Analytics.logEvent(this, "event_week_report_active");
            }
        }
        // If either bound is missing or not positive, both are discarded and the current week is
        // used.
        if (weekStart <= 0 || weekEnd <= 0) {
            weekStart = thisWeekStart;
            weekEnd = thisWeekEnd;
        }
    }

    private void setFittedText(TextView textView, String text) {
        // Null or empty text is rejected with a NullPointerException.
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException();
        }

        //字体大小下限
        final float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        //字体大小上限
        final float maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources().getDisplayMetrics());
        //迭代步长 1sp
        final float step = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

        // The view is measured at match-parent width, and that measured width is the target the
        // text must fit.
        ViewUtils.measureMatchParentWidth(textView);
        int textViewWidth = textView.getMeasuredWidth();
        float fittedSize = textView.getTextSize();
        float textWidth = textView.getPaint().measureText(text);
        // Trial sizes are measured on a fake-bold copy of the view's paint, so the view's own
        // paint is not changed. The first width check still uses the view's own paint.
        TextPaint paint = new TextPaint();
        paint.set(textView.getPaint());
        paint.setFakeBoldText(true);

        if (textWidth > textViewWidth) { // too big, shrink.
            // Shrinks one sp at a time until the text fits or the next step would go below 14sp.
            // Text that never fits ends at the smallest size not below 14sp.
            while (fittedSize - step >= minTextSize) {
                fittedSize -= step;
                paint.setTextSize(fittedSize);
                if (paint.measureText(text) <= textViewWidth) {
                    break;
                }
            }
        } else if (textWidth < textViewWidth) { // small enough, grow.
            // Grows one sp at a time while the next size still fits, up to 32sp. When the widths
            // are equal, both branches are skipped and the current size is kept.
            while (fittedSize + step <= maxTextSize) {
                paint.setTextSize(fittedSize + step);
                if (paint.measureText(text) <= textViewWidth) {
                    fittedSize += step;
                } else {
                    break;
                }
            }
        }

        // fittedSize is in pixels, so it is applied with COMPLEX_UNIT_PX.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fittedSize);
        textView.setText(text);
    }

}
