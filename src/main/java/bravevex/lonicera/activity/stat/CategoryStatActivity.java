/*
 * Shows how the amounts of one transaction type split across categories for one accounting month,
 * as a pie chart in the list header and a list of category rows with percentage bars. onCreate
 * reads the type, account, year and month from saved state or the launching intent, builds the
 * views, then calls refreshData. Each later change (month arrows, type dialog, account dialog)
 * also ends by calling refreshData, which rebuilds the shared lists, total and colour map that the
 * adapter's rows read. Tapping a parent row's arrow toggles its child rows through showExpanded,
 * and tapping a row opens the transaction list filtered to that category, month and account.
 */
package bravevex.lonicera.activity.stat;

import android.content.Intent;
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
 * The selection fields (type, account, year, month) are the query parameters for refreshData and
 * are also the values written to the saved-instance bundle.
 */
public class CategoryStatActivity extends TitleActivity {

    private TransactionType transactionType;//交易类型
    private long accountId;//账户id
    private int year;//年
    private int month;//月
    /**
     * Read once from the current account book in readArguments and used for month stepping and for
     * the date range of row clicks, while refreshData reads the month start again on every call.
     */
    private int startDay;//月开始日

    private LinearLayout typeLayout;//选择交易类型按钮布局
    private LinearLayout accountLayout;//选择账户按钮布局
    private TextView typeTextView;//交易类型文本框
    private TextView accountTextView;//账户文本框
    private TextView dateTextView;//日期(显示所选月份)
    private ImageView lastMonthImage;//上个月按钮
    private ImageView nextMonthImage;//下个月按钮

    private ListView listView;//类别列表
    private PieChartView pieChartView;//饼状图
    private TextView totalAmountTextView;//总金额文本框
    private TextView totalDescTextView;//总金额文本框描述

    /**
     * Scratch calendar used only by nextMonth and previousMonth; its fields are overwritten on
     * each use.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Rows the adapter shows: every top-level item plus the children of expanded parents, kept in
     * statList order.
     */
    private List<BudgetItem> displayList = new ArrayList<>();//列表显示的类别集合
    /**
     * Every item returned by the query, parents and children mixed; an item whose createTime is
     * greater than zero is a child of the item whose time equals that value.
     */
    private List<BudgetItem> statList = new ArrayList<>();//查询到的所有类别
    /**
     * Only the top-level items (createTime not positive), which feed the pie, the total and the
     * colour palette.
     */
    private List<BudgetItem> categoryList = new ArrayList<>();//顶级类别集合(用于饼状图)
    /**
     * Sum of sortValue over top-level items only, so child amounts are not added a second time.
     */
    private double totalAmount;//总金额
    /**
     * Filled only for top-level items; child rows find their parent's colour by looking up their
     * createTime.
     */
    private Map<Long, Integer> colorMap = new HashMap<>();//颜色集合，key为类别id，value为颜色值
    private BaseAdapter adapter;

    private ListDialog typeDialog;//交易类型选择对话框
    private ListDialog accountDialog;//账户选择对话框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stat_category);
        readArguments(savedInstanceState);
        initViews();
        // refreshData runs last because it needs the fields set by readArguments as well as the
        // views and adapter created by initViews.
        refreshData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any selection dialog still open is dismissed here so it does not outlive the activity's
        // window.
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

        if (transactionType != null) {
            // The keys written here are the ones readArguments reads back; a key that is skipped
            // makes readArguments use its default (expense, -1, or the current year or month)
            // rather than the intent value.
            outState.putInt("type", transactionType.code);
        }

        // The value -1 for all accounts is saved as well; only 0 is skipped.
        if (accountId != 0) {
            outState.putLong("accountId", accountId);
        }

        if (year > 0 && month >= 0) {
            // Year and month are saved as a pair, so a restored state never combines a saved year
            // with a default month.
            outState.putInt("year", year);
            outState.putInt("month", month);
        }
    }

    /**
     * 读入数据
     */
    private void readArguments(Bundle savedInstanceState) {
        //读入每月的起始日
        startDay = getCurrentAccountBook().getMonthStart();
        //获取时间类
        Calendar today = Calendar.getInstance();
        //根据每月起始日设置时间
        DateUtils.setDayOfMonthStart(today, startDay);
        //获取年
        int currentYear = DateUtils.getYear(today.getTimeInMillis());
        //获取月
        int currentMonth = DateUtils.getMonth(today.getTimeInMillis());
        // Saved state takes precedence over the intent extras. In both cases a missing type means
        // expense, and a missing account means -1, which refreshData shows as all accounts. A
        // missing year or month means the current one, computed above after today is adjusted by
        // the book's month start day.
        if (savedInstanceState != null) {
            transactionType = TransactionType.fromCode(savedInstanceState.getInt("type", TransactionType.EXPENSE.code));
            accountId = savedInstanceState.getLong("accountId", -1L);
            year = savedInstanceState.getInt("year", currentYear);
            month = savedInstanceState.getInt("month", currentMonth);
        } else {
            Intent intent = getIntent();
            transactionType = TransactionType.fromCode(intent.getIntExtra("type", TransactionType.EXPENSE.code));
            accountId = intent.getLongExtra("accountId", -1L);
            year = intent.getIntExtra("year", currentYear);
            month = intent.getIntExtra("month", currentMonth);
        }
    }

    //初始化组件
    private void initViews() {
        setTitle(R.string.main_stat_category_pie);//设置标题
        setSwipeBackEnabled(true);//设置是否可右滑关闭界面 Flag
        setMoreEnabled(true);//设置更多按钮显示 Flag
        setShareEnabled(true);//设置分享按钮显示 Flag

        typeTextView = (TextView) findViewById(R.id.type_tv);
        accountTextView = (TextView) findViewById(R.id.account_tv);
        dateTextView = (TextView) findViewById(R.id.date_tv);
        typeLayout = (LinearLayout) findViewById(R.id.type_ll);
        accountLayout = (LinearLayout) findViewById(R.id.account_ll);
        totalDescTextView = (TextView) findViewById(R.id.total_desc_tv);
        listView = (ListView) findViewById(R.id.stat_category_lv);

        //初始化列表头
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The header holding the pie chart and total is added before setAdapter. From then on
        // ListView positions count the header row, while adapter positions do not.
        View headerView = layoutInflater.inflate(R.layout.stat_category_list_header, null);
        //加入列表头
        listView.addHeaderView(headerView);
        pieChartView = (PieChartView) headerView.findViewById(R.id.pie_chart);
        totalAmountTextView = (TextView) headerView.findViewById(R.id.total_amount_tv);
        // This lookup replaces the earlier one, so refreshData writes the description into the
        // header's text view.
        totalDescTextView = (TextView) headerView.findViewById(R.id.total_desc_tv);

        pieChartView.setDrawOutterCircle(true);
        pieChartView.setOutterCircleColor(getResources().getColor(R.color.skin_content_divider));
        pieChartView.setInnerCircleColor(getResources().getColor(R.color.skin_content_background));
        // The inner circle covers 76% of the radius, which leaves a ring; rotation and the enabled
        // state are turned off for the chart.
        pieChartView.setInnerCircleRadiusRatio(0.76f);
        pieChartView.setRotatable(false);
        pieChartView.setGravity(Gravity.CENTER);
        pieChartView.setEnabled(false);

        adapter = new CategoryAdapter();
        listView.setAdapter(adapter);

        typeLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showTypeDialog();
            }
        });

        accountLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showAccountDialog();
            }
        });

        lastMonthImage = (ImageView) findViewById(R.id.last_month_iv);
        nextMonthImage = (ImageView) findViewById(R.id.next_month_iv);
        lastMonthImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextMonthImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ImageView typeArrowImage = (ImageView) findViewById(R.id.type_arrow_iv);
        typeArrowImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ImageView accountArrowImage = (ImageView) findViewById(R.id.account_arrow_iv);
        accountArrowImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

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

    //刷新数据
    private void refreshData() {
        // Every derived collection and the total are reset first, so each call rebuilds everything
        // from the current type, account, year and month. Because displayList is refilled with
        // top-level items only, the list always comes back collapsed.
        statList.clear();
        displayList.clear();
        categoryList.clear();
        colorMap.clear();
        totalAmount = 0;

        //获取每月起始日
        int monthStartDay = getCurrentAccountBook().getMonthStart();
        //获取指定月的开始日期
        long startDate = DateUtils.getDayOfMonthStartMillis(year, month, monthStartDay);
        //获取指定月的结束日期
        long endDate = DateUtils.getDayOfMonthEndMillis(year, month, monthStartDay);
        //获取数据库查询的所有类别
        List<BudgetItem> statItems = TransactionStatistics.getCategorySummaries(getBackupDatabase(), transactionType, accountId, startDate, endDate, getSyncSettings().isSecondaryCategoryOpen());
        // A null or empty result leaves every list empty, the total at zero and the pie without
        // blocks.
        if (statItems != null && !statItems.isEmpty()) {
            statList.addAll(statItems);
        }

        //去除子类
        for (int i = 0; i < statList.size(); i++) {
            BudgetItem item = statList.get(i);
            //顶级类别
            if (item.createTime <= 0) {
                // Only parents are summed here; a parent row's share shown later is its sortValue
                // divided by the absolute value of this total.
                totalAmount += item.sortValue;
                categoryList.add(item);
                displayList.add(item);
            }
        }

        // The palette is requested for exactly the number of parents, and the index is clamped to
        // the last colour. For example, with 5 parents and 3 colours, parents 3 and 4 both get
        // colour 2 instead of reading past the end.
        List<Integer> colors = ColorUtils.createPalette(getApplicationContext(), categoryList.size());
        for (int i = 0; i < categoryList.size(); i++) {
            BudgetItem item = categoryList.get(i);
            colorMap.put(item.time, colors.get(Math.min(i, colors.size() - 1)));
        }

        typeTextView.setText(transactionType.getName(getApplicationContext()));
        // Any non-positive id, including the -1 used for all accounts, is shown as all accounts; a
        // positive id that no longer resolves shows the invalid-account label.
        if (accountId <= 0) {
            accountTextView.setText(getString(R.string.app_all_accounts));
        } else {
            Account account = AccountDao.findById(getBackupDatabase(), accountId);
            if (account != null) {
                accountTextView.setText(account.name);
            } else {
                accountTextView.setText(getString(R.string.app_invalid_account));
            }
        }

        totalDescTextView.setText(getString(R.string.app_total_amount, transactionType.getName(getApplicationContext())));
        dateTextView.setText(MoneyFormatter.formatYearMonth(getApplicationContext(), year, month));

        pieChartView.clear();
        for (int i = 0; i < categoryList.size(); i++) {
            BudgetItem item = categoryList.get(i);
            // Slice size uses the absolute amount, so a negative sortValue still yields a positive
            // slice; the item itself is attached to the block.
            PieChartView.ColorBlock block = new PieChartView.ColorBlock(colorMap.get(item.time), Math.abs(item.sortValue), item);
            pieChartView.addColorBlock(block);
        }
        pieChartView.invalidate();
        String totalAmountText = MoneyFormatter.format(this, totalAmount, 2, getCurrentCurrencySymbol());
        // setFittedText both picks a font size that fits the header width and sets the text.
        setFittedText(totalAmountTextView, totalAmountText);

        // Rows are redrawn last, after totalAmount and colorMap are final, because getView reads
        // both.
        adapter.notifyDataSetChanged();
    }

    //下一个月
    private void nextMonth() {
        //计算下个月
        calendar.set(year, month, startDay);
        // The calendar is placed on the selected year, month and start day before stepping, and
        // Calendar carries the year: stepping forward from the last month lands on the first month
        // of the next year. The month is passed straight to Calendar.set and read back through
        // DateUtils after the step.
        calendar.add(Calendar.MONTH, 1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        refreshData();
    }

    //上一个月
    private void previousMonth() {
        //计算上个月
        calendar.set(year, month, startDay);
        // Mirror of nextMonth: stepping back from the first month gives the last month of the
        // previous year.
        calendar.add(Calendar.MONTH, -1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        refreshData();
    }

    //设置文本匹配
    private void setFittedText(TextView textView, String text) {
        // Null or empty text throws a NullPointerException through throw null, so callers must
        // pass already formatted text.
        if (TextUtils.isEmpty(text)) {
            throw null;
        }
        //最小字号
        final float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        //最大字号
        final float startTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 44, getResources().getDisplayMetrics());
        //每次字号增量
        final float delta = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        //测量文本框宽度
        ViewUtils.measureView(textView);
        // The view is measured explicitly so its width is known even before layout. The search
        // starts from the view's current size and moves in 1sp steps, bounded by 14sp and 44sp.
        int width = textView.getMeasuredWidth();
        //当前字号
        float textSize = textView.getTextSize();
        //计算所有字符所占长度
        float textWidth = textView.getPaint().measureText(text);
        // Candidate sizes are measured on a copy of the view's paint with fake bold switched on,
        // so the view's own paint is not changed while searching.
        TextPaint textPaint = new TextPaint();
        textPaint.set(textView.getPaint());//复制TextView字体
        textPaint.setFakeBoldText(true);
        // Example with 1sp equal to 2px: the bounds are 28px and 88px and the step is 2px. At 40px
        // the text measures 360px in a 300px view, so 38, 36 and so on are tried until one
        // measures at most 300px. If 28px is reached without fitting, the loop stops there and
        // keeps 28px. A text exactly as wide as the view leaves the size unchanged.
        if (textWidth > width) {
            //如果文本长度大于显示宽度
            while (true) {
                //如果字号-每次文本的增量仍然大于最小字号
                if (textSize - delta >= minTextSize) {
                    textSize -= delta;
                    textPaint.setTextSize(textSize);
                    if (textPaint.measureText(text) <= width) {
                        //重新计算字体长度，如果符合要求就退出循环(字体长度小于等于宽度)
                        break;
                    }
                } else {
                    break;
                }
            }
        } else if (textWidth < width) {
            //如果文本长度小于显示宽度(否则不做任何修改)
            while (true) {
                //如果字号+每次文本的增量仍然小于最大字号
                if (textSize + delta <= startTextSize) {
                    // Each larger size is tried on the paint first and kept only if the text still
                    // fits, so growth stops one step before overflowing or at 44sp.
                    textPaint.setTextSize(textSize + delta);
                    if (textPaint.measureText(text) <= width) {
                        //增大后仍不超过宽度才采用新字号
                        textSize += delta;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        // The size is applied in pixels because all bounds and steps above were converted from sp
        // to px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(text);
    }

    //展开类别条目
    private void showExpanded(BudgetItem expandedItem) {
        // Only items with checked set, which are the rows showing an arrow, can expand. ignored
        // holds the parent's expanded state and has already been flipped by the arrow click before
        // this call.
        if (expandedItem == null || !expandedItem.checked) {
            return;
        }

        if (statList == null || statList.isEmpty()) {
            return;
        }

        // displayList is rebuilt from statList: each child of the tapped parent has enabled set to
        // the parent's state, and a row is shown when it is top-level or enabled. Children of
        // other parents keep their enabled flag, so several parents can stay open at once.
        displayList.clear();
        for (int i = 0; i < statList.size(); i++) {
            BudgetItem item = statList.get(i);
            if (item.createTime == expandedItem.time) {
                item.enabled = expandedItem.ignored;
            }

            if (item.createTime <= 0 || item.enabled) {
                displayList.add(item);
            }
        }
        adapter.notifyDataSetChanged();//刷新适配器
    }

    //显示交易类型选择对话框
    private void showTypeDialog() {
        // The earlier dialog, if any, is dismissed so only one type dialog exists at a time.
        if (typeDialog != null) {
            typeDialog.dismiss();
        }

        typeDialog = new ListDialog(this);//创建列表对话框
        typeDialog.setCancelable(true);//设置列表对话框可取消 Flag
        typeDialog.setCanceledOnTouchOutside(true);

        typeDialog.setTitle(R.string.app_transaction_type);

        TransactionType[] types = TransactionType.values();
        for (int i = 0; i < types.length; i++) {
            final TransactionType type = types[i];
            // PUBLIC is left out of the choices; every other type gets an entry that stores the
            // type and rebuilds the data.
            if (type == TransactionType.PUBLIC) {
                continue;
            }
            typeDialog.add(type.getName(getApplicationContext()), new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    transactionType = type;
                    refreshData();
                }
            });
        }

        typeDialog.show();
    }

    //显示账户选择对话框
    private void showAccountDialog() {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }

        accountDialog = new ListDialog(this);
        accountDialog.setCancelable(true);
        accountDialog.setCanceledOnTouchOutside(true);
        accountDialog.setTitle(R.string.app_account);

        // The first entry resets the account to -1, which both refreshData and the row click treat
        // as no account restriction.
        accountDialog.add(getString(R.string.app_all_accounts), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                accountId = -1L;
                refreshData();
            }
        });

        // Accounts are listed in the order the DAO returns them; a null or empty result leaves
        // only the all-accounts entry.
        List<Account> accounts = AccountDao.listByAccessTime(getBackupDatabase());
        if (accounts != null && !accounts.isEmpty()) {
            for (int i = 0; i < accounts.size(); i++) {
                final Account account = accounts.get(i);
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
     * 列表内容适配器
     */
    private class CategoryAdapter extends BaseAdapter {

        /**
         * Count and items come straight from displayList, so the adapter follows expand and
         * collapse without keeping its own copy; item ids are simply positions.
         */
        @Override
        public int getCount() {
            //返回适配器数据数量
            return displayList.size();
        }

        @Override
        public Object getItem(int position) {
            //返回适配器数据
            return displayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            //返回适配器数据id
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //实例化列表内容
            LayoutInflater layoutInflater = LayoutInflater.from(CategoryStatActivity.this);
            convertView = layoutInflater.inflate(R.layout.stat_category_list_item, null);
            //获取类别条目
            final BudgetItem item = displayList.get(position);

            //初始化组件
            TextView categoryTextView = (TextView) convertView.findViewById(R.id.category_tv);
            TextView amountTextView = (TextView) convertView.findViewById(R.id.amount_tv);
            ImageView shiftImage = (ImageView) convertView.findViewById(R.id.shift_iv);
            ImageView arrowImage = (ImageView) convertView.findViewById(R.id.arrow_iv);
            shiftImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
            arrowImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            //子类别显示缩进图标
            if (item.createTime > 0) {
                // A positive createTime marks a child row, which shows the indent icon.
                shiftImage.setVisibility(View.VISIBLE);
            } else {
                shiftImage.setVisibility(View.GONE);
            }

            //设置类别展开箭头
            if (item.checked) {
                // The arrow appears only on rows with checked set and points up while the row is
                // expanded (ignored true).
                arrowImage.setVisibility(View.VISIBLE);
                arrowImage.setImageResource(item.ignored ? R.drawable.icon_expand_light_up : R.drawable.icon_expand_light);
            } else {
                arrowImage.setVisibility(View.GONE);
            }

            arrowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is flipped before showExpanded because that method reads it to
                    // decide whether children are shown.
                    item.ignored = !item.ignored;
                    showExpanded(item);
                    //展开后若子类别超出可见范围则滚动列表
                    if (item.ignored) {
                        //fixPos：条目在ListView中的位置(含列表头)
                        int fixPos = position + listView.getHeaderViewsCount();
                        //firstVisibleItem:第一个可见的元素
                        int firstVisibleItem = listView.getFirstVisiblePosition();
                        //(item.rank + fixPos) - listView.getLastVisiblePosition()：超出可见范围的条目数
                        int count = (int) (firstVisibleItem + ((item.rank + fixPos) - listView.getLastVisiblePosition()) + 1);
                        //滚动位置不超过被点击的条目
                        if (count > fixPos) {
                            // rank is added to the row's position as the number of rows that
                            // follow it. Example: with one header, a tapped row at adapter
                            // position 4 (fixPos 5), rank 3, first visible 0 and last visible 6,
                            // the overflow is 5+3-6 = 2 and count is 0+2+1 = 3. That is below the
                            // cap of 5, so the list scrolls to put position 3 at the top, bringing
                            // position 8 into view. The cap keeps the tapped row itself on screen.
                            count = fixPos;
                        }
                        //有条目超出可见范围
                        if (((item.rank + fixPos) - listView.getLastVisiblePosition()) > 0) {
                            listView.setSelection(count);
                        }
                    }
                }
            });

            // The bar drawing settings are applied on every call because each row view is newly
            // inflated above.
            final ProgressChartView progressChartView = (ProgressChartView) convertView.findViewById(R.id.category_chart);
            progressChartView.setRoundX(DensityUtils.dpToPx(getApplicationContext(), 2));
            progressChartView.setRoundY(DensityUtils.dpToPx(getApplicationContext(), 2));
            // An empty title shows the no-category label, and the item count is appended in
            // parentheses.
            categoryTextView.setText(((!TextUtils.isEmpty(item.title)) ? item.title : getString(R.string.app_no_category)) + " (" + item.count + ")");
            amountTextView.setText(MoneyFormatter.format(getApplicationContext(), item.sortValue, 2, getCurrentCurrencySymbol()));
            //设置绘制参数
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

            //设置比率
            double ratio = 0;
            // A child row's ratio is its sortValue divided by the absolute value of its own amount
            // field, when that field is non-zero. A parent row, or a child whose amount is zero,
            // divides by the absolute total instead, and a zero total leaves the ratio at 0.
            // Example: sortValue 25 over total 100 gives 0.25.
            if (item.amount != 0 && item.createTime > 0) {
                ratio = item.sortValue / Math.abs(item.amount);
            } else if (totalAmount != 0) {
                ratio = item.sortValue / Math.abs(totalAmount);
            }
            // For expenses the sign of the ratio is flipped; the bar length uses the absolute
            // value, while the percentage text keeps the sign.
            if (transactionType == TransactionType.EXPENSE) {
                ratio = -ratio;
            }
            //颜色透明度比例：如果比率小于0.1将其改为0.3
            double alpha = Math.abs(ratio);
            // Opacity for child colours: ratios below 0.1 are raised to 0.3 and ratios above 1 are
            // capped at 1, so 0.05 gives 0.3 and 0.6 gives 0.6.
            if (alpha < 0.1) {
                alpha = 0.3;
            } else if (alpha > 1) {
                alpha = 1;
            }

            //获取颜色值
            int color = item.createTime > 0 ? ColorUtils.withAlphaScale(colorMap.get(item.createTime), alpha) : colorMap.get(item.time);
            //设置条目的属性
            progressChartView.setActualProgressColor(color);
            // Children are drawn in their parent's colour scaled by that opacity, found through
            // createTime, while parents use their own colour at full strength.
            progressChartView.setActualProgress((float) Math.abs(ratio));
            progressChartView.setProgressComment(MoneyFormatter.formatPercent(ratio, 2, false));
            progressChartView.invalidate();

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // The filter limits results to this category and to the selected month,
                    // recomputed with startDay; includeParentCategories is set only for top-level
                    // rows.
                    TransactionFilter filter = new TransactionFilter();
                    filter.name = item.title;
                    filter.type = transactionType;
                    filter.addCategoryId(item.time);
                    filter.includeParentCategories = item.createTime <= 0;
                    filter.minDate = DateUtils.getDayOfMonthStartMillis(year, month, startDay);
                    filter.maxDate = DateUtils.getDayOfMonthEndMillis(year, month, startDay);
                    // With a specific account, expense and income filter on accountId, and
                    // transfers match either side of the transfer through a raw where clause. Any
                    // other type gets no account restriction.
                    if (accountId > 0) {
                        if (transactionType == TransactionType.EXPENSE || transactionType == TransactionType.INCOME) {
                            filter.accountId = accountId;
                        } else if (transactionType == TransactionType.TRANSFER) {
                            filter.rawWhere = "outAccountId=" + accountId + " or inAccountId=" + accountId;
                        }
                    }

                    ActivityNavigator.openTransactions(CategoryStatActivity.this, filter);
                }
            });

            return convertView;
        }
    }

}
