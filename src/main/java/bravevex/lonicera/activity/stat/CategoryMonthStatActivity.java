/*
 * Shows one category's totals for each month of a chosen year as a bar chart and a list, with
 * pickers for the transaction type and the category and arrows that step the year. onCreate reads
 * the type, category id and year from saved state or the launching Intent, then builds the views.
 * onPageRefresh reloads the monthly summaries for those three values, recomputes the year total
 * and the filtered list, and refreshViews redraws labels, chart and list from that shared state.
 * The list adapter reads the same fields, and tapping a row opens the transactions of that month
 * for the category.
 */
package bravevex.lonicera.activity.stat;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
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
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.transactions.CategoryPickerDialog;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.TransactionStatistics;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.DayStat;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.BarChartView;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 单个分类的各月统计页面
 *
 */
public class CategoryMonthStatActivity extends TitleActivity {

    /**
     * Clickable rows that open the type picker and the category picker; the second is named
     * account but selects a category.
     */
    private LinearLayout typeLayout;
    private LinearLayout accountLayout;

    private TextView typeTextView;
    private TextView accountTextView;
    private TextView dateTextView;
    private TextView totalAmountTextView;

    private ImageView lastMonthImage;
    private ImageView nextMonthImage;

    private ListView statListView;
    private BarChartView monthChart;
    private TextView totalDescTextView;

    /**
     * Start values read from the current account book; they are passed unchanged to the statistics
     * query and to DateUtils when a month range is built.
     */
    private int startDay;
    private int startMonth;
    /**
     * Selected year, moved by one at a time by the arrow buttons.
     */
    private int year;

    private TransactionType type;
    private long categoryId;

    /**
     * Sum of every entry in monthStats, including months with no transactions, and the denominator
     * for each row's percentage.
     */
    private double totalAmount;
    /**
     * monthStats holds every month returned by the query and feeds the bar chart, while
     * displayedStats holds only months with at least one transaction, in reverse of the returned
     * order, and backs the list.
     */
    private List<DayStat> monthStats = new ArrayList<>();
    private List<DayStat> displayedStats = new ArrayList<>();

    private BaseAdapter adapter;
    private ListDialog typePickerDialog;
    private CategoryPickerDialog accountPickerDialog;

    /**
     * 上一年
     */
    private void previousMonth() {
        // Changes the year rather than the month, then reloads everything for the new year.
        year--;
        onPageRefresh();
    }

    /**
     * 下一年
     */
    private void nextMonth() {
        year++;
        onPageRefresh();
    }

    private void initViews() {
        setTitle(R.string.main_stat_category_month_bar);
        setSwipeBackEnabled(true);
        setMoreEnabled(true);
        setShareEnabled(true);

        typeTextView = (TextView) findViewById(R.id.type_tv);
        accountTextView = (TextView) findViewById(R.id.account_tv);
        dateTextView = (TextView) findViewById(R.id.date_tv);
        typeLayout = findViewById(R.id.type_ll);
        accountLayout = findViewById(R.id.account_ll);
        totalDescTextView = findViewById(R.id.total_desc_tv);

        statListView = findViewById(R.id.stat_month_lv);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The chart and the total sit in a list header so they scroll with the month rows;
        // ListView keeps header positions apart, so adapter positions index displayedStats
        // directly.
        View headerView = inflater.inflate(R.layout.stat_month_list_header, null);
        statListView.addHeaderView(headerView);
        monthChart = headerView.findViewById(R.id.month_chart);
        totalAmountTextView = headerView.findViewById(R.id.total_amount_tv);
        totalDescTextView = headerView.findViewById(R.id.total_desc_tv);
        // Expense bars are drawn with negated amounts, so the label negates them back: a bar value
        // of -350.7 becomes (int) -350, then "350".
        monthChart.setYValueDescriptor(new BarChartView.YValueFormatter() {

            @Override
            public String format(double value) {
                if (type == TransactionType.EXPENSE) {
                    return (-((int) value)) + "";
                }
                return ((int) value) + "";
            }
        });
        monthChart.setYLineThickness(1);
        monthChart.setXAxisThickness(1);
        monthChart.setYLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
        monthChart.setAxisColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        // The wider left padding leaves space for the y-axis labels produced by the formatter
        // above.
        monthChart.setBarPaddingRight(DensityUtils.dpToPx(getApplicationContext(),8));
        monthChart.setBarPaddingLeft(DensityUtils.dpToPx(getApplicationContext(),32));
        monthChart.setLabelFontSize(8);
        monthChart.setXLabelPosGap(DensityUtils.dpToPx(getApplicationContext(),6));
        monthChart.setXLabelNegGap(DensityUtils.dpToPx(getApplicationContext(),4));
        monthChart.setLabelFontColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        monthChart.setBarSelected(false);
        adapter = new CategoryMonthAdapter();
        statListView.setAdapter(adapter);

        typeLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showTypePicker();
            }
        });
        accountLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showAccountPicker();
            }
        });

        lastMonthImage = (ImageView) findViewById(R.id.last_month_iv);
        nextMonthImage = (ImageView) findViewById(R.id.next_month_iv);
        lastMonthImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextMonthImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ((ImageView) findViewById(R.id.type_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ((ImageView) findViewById(R.id.account_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        lastMonthImage.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                previousMonth();

            }
        });
        nextMonthImage.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                nextMonth();
            }
        });
    }

    /**
     * 获取分类名称
     */
    private String getCategoryName() {
        // Ids of zero or below, and ids with no stored category, both show the no-category label.
        if (categoryId <= 0) {
            return getString(R.string.app_no_category);
        }
        Category category = CategoryDao.findById(getBackupDatabase(), categoryId);
        if (category != null) {
            return category.name;
        }
        return getString(R.string.app_no_category);
    }

    /**
     * @return 进度条的颜色
     */
    private int getAmountColor(double actualPercent) {
        // Colour for a row's share; for expenses the rate is negated by the adapter before it
        // arrives here, so a positive expense amount gives a negative rate and therefore green.
        if (type == TransactionType.EXPENSE) { //支出交易
            // 当前金额占比是正数，显示红色，负数显示绿色
            if (actualPercent >= 0) {
                return getResources().getColor(R.color.red);
            } else {
                return getResources().getColor(R.color.green);
            }
        } else if (type == TransactionType.TRANSFER) {//转账统计
            return getResources().getColor(R.color.sky_blue);
        } else {
            if (actualPercent >= 0) {
                return getResources().getColor(R.color.green);
            } else {
                return getResources().getColor(R.color.red);
            }
        }
    }

    /**
     * 初始化数据
     *
     * @param savedInstanceState 状态信息
     */
    private void initData(Bundle savedInstanceState) {
        AccountBook accountBook = getCurrentAccountBook();
        startDay = accountBook.getYearStart();
        startMonth = accountBook.getMonthStart();

        Calendar calendar = Calendar.getInstance();
        // The default year is the year of today's calendar after DateUtils adjusts it with the
        // account book's start values, so it can differ from the plain calendar year.
        DateUtils.setMonthAndDay(calendar, startDay, startMonth);
        int currentYear = DateUtils.getYear(calendar.getTimeInMillis());

        // A restored state takes priority over the Intent; a missing type code of -1 falls back to
        // EXPENSE in both paths.
        if (savedInstanceState != null) {
            int typeCode = savedInstanceState.getInt("type", -1);
            type = typeCode == -1 ? TransactionType.EXPENSE : TransactionType.fromCode(typeCode);
            categoryId = savedInstanceState.getLong("categoryId", -1);
            year = savedInstanceState.getInt("year", currentYear);
        } else {
            Intent intent = getIntent();
            int typeCode = intent.getIntExtra("type", -1);
            type = typeCode == -1 ? TransactionType.EXPENSE : TransactionType.fromCode(typeCode);
            categoryId = intent.getLongExtra("categoryId", -1);
            year = intent.getIntExtra("year", currentYear);
        }

        // 无分类id则获取第一个分类
        if (categoryId <= 0) {
            Category firstCategory = CategoryDao.findFirstByType(getBackupDatabase(), type);
            if (firstCategory != null) {
                categoryId = firstCategory.id;
            }
        }
    }

    /**
     * 设置自适应大小的文字，尽量保证显示在屏幕上
     *
     * @param textView 要设置的文字控件
     * @param text     要设置的文字
     */
    private void setAutoSizeText(TextView textView, String text) {
        // Null or empty text throws a NullPointerException, so callers must always pass a
        // formatted value.
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException();
        }

        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16.0f, getResources().getDisplayMetrics());
        float maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32.0f, getResources().getDisplayMetrics());
        float incrStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        // The text may use the screen width minus 32dp, which leaves 16dp on each side.
        int maxWidth = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(this, 32.0f);

        float originSize = textView.getTextSize();
        float originWidth = textView.getPaint().measureText(text);
        TextPaint paint = new TextPaint();
        // The copied paint is set to fake bold, so trial widths are measured bold while the
        // starting width was measured with the view's own paint.
        paint.set(textView.getPaint());
        paint.setFakeBoldText(true);

        float realSize = originSize;
        // Three cases: too wide shrinks, narrower grows, and an exact fit keeps the current size.
        if (originWidth > maxWidth) {
            //缩小文字，直到文字宽度小于设定的最大宽度
            for (float size = originSize - incrStep; size >= minSize; size = size - incrStep) {
                paint.setTextSize(size);
                if (paint.measureText(text) <= maxWidth) {
                    realSize = size;
                    break;
                }
                realSize = size;
            }
        } else if (originWidth < maxWidth) {
            //放大文字，直到文字宽度达到设定的最大宽度
            for (float size = originSize + incrStep; size <= maxSize; size = size + incrStep) {
                paint.setTextSize(size);
                if (paint.measureText(text) <= maxWidth) {
                    realSize = size;
                } else {
                    break;
                }
            }
        }

        // Pixel units are required because realSize is already in pixels; the default sp unit
        // would scale it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize);
        textView.setText(text);
    }

    /**
     * 刷新界面的其余部分，比如收支结余与图表
     */
    private void refreshViews() {
        // Depends on initViews having run, since every view field used here is assigned there.
        typeTextView.setText(type.getName(getApplicationContext()));
        accountTextView.setText(getCategoryName());
        totalDescTextView.setText(getString(R.string.app_total_amount, type.getName(getApplicationContext())));
        totalAmountTextView.setTextColor(getTypeColor());
        // The total is formatted with two decimals and the current currency symbol before being
        // fitted to the width.
        setAutoSizeText(totalAmountTextView, MoneyFormatter.format(this, totalAmount, 2,
                getCurrentCurrencySymbol()));

        dateTextView.setText(MoneyFormatter.formatYear(getApplicationContext(), year));

        BarChartView.BarSet barSet = new BarChartView.BarSet();
        for (int i = 0; i < monthStats.size(); i++) {
            DayStat dailyStat = monthStats.get(i);
            double amount = dailyStat.amount;
            // Expense amounts are negated for the bars, so expenses are drawn with the opposite
            // sign; the bar colour below still comes from the stored, unnegated amount.
            if (type == TransactionType.EXPENSE) {
                amount = -amount;
            }
            // The month + 1 is added as integers before the string join, so a month value of 0 is
            // labelled "1".
            BarChartView.BarItem barItem = new BarChartView.BarItem(dailyStat.month + 1 + "", amount,
                    getBarColor(dailyStat.amount), getBarColor(dailyStat.amount),
                    dailyStat);
            barSet.add(barItem);
        }
        monthChart.setBarSet(barSet);
        monthChart.invalidate();

        adapter.notifyDataSetChanged();
    }

    private int getTypeColor() {
        if (type == TransactionType.INCOME) {
            return getResources().getColor(R.color.green);
        } else if (type == TransactionType.TRANSFER) {
            return getResources().getColor(R.color.sky_blue);
        } else {
            return getResources().getColor(R.color.skin_content_foreground);
        }
    }

    /**
     * 显示统计类型选择对话列表
     */
    private void showTypePicker() {
        // Any earlier dialog is dismissed so that only one type picker is ever open.
        if (typePickerDialog != null) {
            typePickerDialog.dismiss();
        }
        typePickerDialog = new ListDialog(this);
        typePickerDialog.setCancelable(true);
        typePickerDialog.setCanceledOnTouchOutside(true);
        typePickerDialog.setTitle(R.string.com_type);
        TransactionType[] types = TransactionType.values();
        for (int i = 0; i < types.length; i++) {
            final TransactionType kind = types[i];
            // The PUBLIC type is never offered as a choice.
            if (kind == TransactionType.PUBLIC) {
                continue;
            }
            typePickerDialog.add(kind.getName(getApplicationContext()), new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Choosing the current type again does nothing; a new type also resets the
                    // category to that type's first one, or to -1 when it has none, because the
                    // old category belongs to the old type.
                    if (type != kind) {
                        type = kind;
                        Category first = CategoryDao.findFirstByType(getBackupDatabase(), type);
                        if (first != null) {
                            categoryId = first.id;
                        } else {
                            categoryId = -1L;
                        }
                        onPageRefresh();
                    }
                }
            });
        }
        typePickerDialog.show();
    }

    /**
     * 显示分类选择对话框
     */
    private void showAccountPicker() {
        if (accountPickerDialog != null) {
            accountPickerDialog.dismiss();
        }
        // The dialog lists categories of the currently selected type only.
        accountPickerDialog = new CategoryPickerDialog(this,
                getBackupDatabase(), type, true);
        accountPickerDialog.setOnCategorySelectedListener(new CategoryPickerDialog.CategorySelectListener() {
            @Override
            public void onCategorySelected(Category category) {
                categoryId = category.id;
                onPageRefresh();
            }
        });
        accountPickerDialog.show();
    }

    /**
     * @param amount 金额
     * @return 柱状图的颜色
     */
    private int getBarColor(double amount) {
        // Transfers always get one fixed colour; other types are green for zero or more and red
        // for negative amounts.
        if (type == TransactionType.TRANSFER) {//转账统计
            return getResources().getColor(R.color.sky_blue);
        }
        if (amount >= 0) {
            return getResources().getColor(R.color.green);
        } else {
            return getResources().getColor(R.color.red);
        }
    }

    @Override
    public void onPageRefresh() {
        // Both lists and the total are cleared first, so a reload never adds onto the results of a
        // previous year, type or category.
        super.onPageRefresh();

        monthStats.clear();
        displayedStats.clear();
        totalAmount = 0;
        // A null or empty result leaves both lists empty and the total at 0, and refreshViews then
        // draws an empty chart and list.
        List<DayStat> tempList = TransactionStatistics.getMonthlyCategorySummaries(getBackupDatabase(),
                type, categoryId, year, startDay, startMonth);
        if (tempList != null && !tempList.isEmpty()) {
            monthStats.addAll(tempList);
        }

        // Walking backwards makes displayedStats hold the months in reverse of the query's order,
        // while every month, even one with no transactions, still adds to the total.
        for (int i = monthStats.size() - 1; i >= 0; i--) {
            DayStat monthStat = monthStats.get(i);
            totalAmount += monthStat.amount;
            if (monthStat.count > 0) {
                //只显示有交易记录的月份
                displayedStats.add(monthStat);
            }
        }

        refreshViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up views, and initData runs first because
        // the chart's y-label formatter reads the type.
        setContentView(R.layout.stat_month);
        initData(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed here so that none stays attached to the window of a destroyed
        // activity.
        if (typePickerDialog != null) {
            typePickerDialog.dismiss();
        }
        if (accountPickerDialog != null) {
            accountPickerDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // A non-positive category id and a non-positive year are not stored; restoring then
            // takes the defaults in initData, where the first category of the type is looked up
            // again.
            outState.putInt("type", type != null ? type.code : -1);
            if (categoryId > 0) {
                outState.putLong("categoryId", categoryId);
            }
            if (year > 0) {
                outState.putInt("year", year);
            }
        }
    }

    /**
     * 月统计列表的适配器类
     */
    private class CategoryMonthAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return displayedStats.size();
        }

        @Override
        public Object getItem(int position) {
            return displayedStats.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id because rows are rebuilt on every refresh and
            // have no stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are inflated only when no recycled view is passed in; every field is set again
            // below because a recycled row still shows its previous month.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(CategoryMonthStatActivity.this);
                view = inflater.inflate(R.layout.stat_month_list_item, null);
            }

            TextView monthTextView = view.findViewById(R.id.month_tv);
            TextView amountTextView = view.findViewById(R.id.amount_tv);
            ProgressChartView progressChartView = view.findViewById(R.id.month_chart);
            progressChartView.setRoundX(DensityUtils.dpToPx(getApplicationContext(), 2));
            progressChartView.setRoundY(DensityUtils.dpToPx(getApplicationContext(), 2));

            final DayStat monthStat = displayedStats.get(position);
            // Each row shows the month label followed by its transaction count in brackets.
            monthTextView.setText(MoneyFormatter.formatMonth(getApplicationContext(), monthStat.month) + " (" + monthStat.count + ")");
            amountTextView.setText(MoneyFormatter.format(getApplicationContext(),
                    monthStat.amount, 2, getCurrentCurrencySymbol()));

            progressChartView.setBarHeight(DensityUtils.dpToPx(getApplicationContext(), 20));
            progressChartView.setBarBackgroundColor(getResources().getColor(R.color.skin_content_divider));
            progressChartView.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
            progressChartView.setMarkLineWdith(DensityUtils.dpToPx(getApplicationContext(), 1));
            progressChartView.setDrawMarkLine(false);
            progressChartView.setDrawMarkLineComment(false);
            progressChartView.setDrawProgressComment(true);
            progressChartView.setProgressCommentFontBold(true);
            progressChartView.setProgressCommentLeftPadding(DensityUtils.dpToPx(getApplicationContext(), 10));
            progressChartView.setProgressCommentColor(getResources().getColor(R.color.white));
            progressChartView.setProgressCommentSize(11);
            progressChartView.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
            progressChartView.setFirstDrawWithAniming(false);

            // Each month's share is taken against the absolute total: with a total of 400 and a
            // month of 100 the rate is 0.25, and a total of 0 leaves the rate at 0 to avoid
            // dividing by zero.
            double amountRate = 0;
            if (totalAmount != 0) {
                amountRate = monthStat.amount / Math.abs(totalAmount);
            }
            // Expense rates are flipped so that getAmountColor's expense rule applies; the bar
            // length uses the absolute value, so 0.25 and -0.25 both fill a quarter.
            if (type == TransactionType.EXPENSE && amountRate != 0.0) {
                amountRate = -amountRate;
            }
            progressChartView.setActualProgressColor(getAmountColor(amountRate));
            progressChartView.setActualProgress((float) Math.abs(amountRate));
            progressChartView.setProgressComment(MoneyFormatter.formatPercent(amountRate, 2, false));
            progressChartView.invalidate();

            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // The filter is built only when the row is tapped, so it picks up the current
                    // type and category rather than the ones shown when the row was bound.
                    TransactionFilter queryKey = new TransactionFilter();
                    queryKey.name = getCategoryName();
                    queryKey.type = type;
                    //获取该月的开始和结束时间
                    queryKey.minDate = DateUtils.getDayOfMonthStartMillis(monthStat.year, monthStat.month, startMonth);
                    queryKey.maxDate = DateUtils.getDayOfMonthEndMillis(monthStat.year, monthStat.month, startMonth);
                    // A category filter is added only for a real id, with parent categories
                    // included; with no category the search is limited only by type, name and
                    // date.
                    if (categoryId > 0) {
                        queryKey.addCategoryId(categoryId);
                        queryKey.includeParentCategories = true;
                    }
                    ActivityNavigator.openTransactions(CategoryMonthStatActivity.this, queryKey);
                }
            });
            return view;
        }
    }

}
