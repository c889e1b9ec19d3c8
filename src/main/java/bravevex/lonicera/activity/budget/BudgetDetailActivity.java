/*
 * Shows one budget's detail page: its amounts, up to a few of its expense transactions, a daily
 * spending chart for the budget's period and a six-month spending chart for its category, each
 * chart with average lines. onCreate resolves the budget id (from saved state, the intent id, or
 * the current month's budget for an intent category) before building views, and onPageRefresh
 * reloads the budget and its statistics from the database and then redraws everything. loadBudget
 * fills the shared transaction list, stat lists and average fields that showBudget and its helpers
 * later read. Title-bar actions open transfer, edit and delete flows for the loaded budget.
 */
package bravevex.lonicera.activity.budget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.AttachmentDao;
import bravevex.lonicera.data.dao.BudgetDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.data.dao.TransactionStatistics;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.DayStat;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.LineChartView;
import bravevex.lonicera.widget.LinearView;

/**
 * 预算详情界面
 */
public class BudgetDetailActivity extends TitleActivity {
    /**
     * Id of the budget to show; -1 means none. It is saved to and restored from instance state
     * under the key "id".
     */
    private long budgetId;
    /**
     * Null when the id is -1 or no row matched; every action handler checks this before using it.
     */
    private Budget budget;
    private AccountBook settings;
    private Currency currency;
    private ConfirmDialog2 deleteDialog;

    /**
     * Backing list for TransactionAdapter; loadBudget clears and refills it in place so the
     * adapter keeps reading the same list.
     */
    private List<Transaction> transactions = new ArrayList<Transaction>();
    private TransactionAdapter transactionAdapter;

    private TextView budgetTv;
    private TextView usedTv;
    private TextView leftTv;
    private ImageView transferIcon;
    private LineChartView dayChart;
    private TextView expenseDayAverageTv;
    private TextView budgetDayAverageTv;
    private LineChartView monthChart;
    private TextView expenseMonthAverageTv;
    private TextView budgetMonthAverageTv;

    /**
     * Chart colors and indicator-line thickness resolved once in initViews, before the first chart
     * draw.
     */
    private int redColor;
    private int greenColor;
    private int lineThickness;

    /**
     * Daily expense stats over the budget window plus the two per-day averages drawn as indicator
     * lines on the day chart.
     */
    private List<DayStat> dailyExpenses = new ArrayList<DayStat>();
    private double expenseDayAverage;
    private double budgetDayAverage;

    /**
     * Monthly expense stats for the last six periods plus the per-month averages for the month
     * chart.
     */
    private List<DayStat> monthlyExpenses = new ArrayList<DayStat>();
    private double monthExpenseAverage;
    private double monthBudgetAverage;


    @Override
    public void onPageRefresh() {
        // Reload must run before showBudget, because showBudget closes the page when loadBudget
        // left budget null.
        super.onPageRefresh();

        loadBudget();
        showBudget();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.budget_detail);

        // resolveBudgetId also sets settings and currency, which loadBudget and the chart text
        // need. It may call finish() when a category has no budget, but initViews still runs
        // afterwards.
        resolveBudgetId(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from staying attached to a destroyed window.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // With -1 nothing is stored, so a restore reads the default -1 and the page later reports
        // the budget as missing.
        if (budgetId != -1) {
            outState.putLong("id", budgetId);
        }
    }

    //根据预算id加载预算及统计数据
    private void loadBudget() {
        if (budgetId != -1) {
            budget = BudgetDao.getById(getBackupDatabase(), budgetId);
        } else {
            budget = null;
        }
        if (budget == null) {
            return;
        }

        {
            // The number of days in the budget's month, using the account book's month-start day.
            // Example: amount 3000 over 30 days gives a budget day average of 100, and abs() keeps
            // it positive whatever sign amount has.
            int days = DateUtils.getMonthMaxDay(budget.year, budget.month,
                    settings.getMonthStart());
            budgetDayAverage = Math.abs(budget.amount / (double) days);

            long today = System.currentTimeMillis();
            // Outside the budget window the full period length is the divisor. Inside it, only the
            // days elapsed since startTime count, so 450 used after 9 days gives 50 per day.
            int passedDays = days;
            if (today >= budget.startTime && today <= budget.endTime) {
                passedDays = DateUtils.getDaysDiff(budget.startTime, Math.min(today, budget.endTime));
            }
            expenseDayAverage = budget.usedAmount / (double) passedDays;
        }

        {
            // Cleared first, so a refresh that finds nothing shows an empty list instead of stale
            // rows.
            transactions.clear();
            List<Transaction> newTransactions = TransactionDao.listExpensesByCategory(getBackupDatabase(), budget.startTime, budget.endTime, budget.categoryId, true, false, 3);
            if (newTransactions != null && !newTransactions.isEmpty()) {
                transactions.addAll(newTransactions);
            }
        }

        {
            dailyExpenses.clear();
            // One stat per day over the budget window for the budget's category, with the same
            // true/false flags as the preview transaction query.
            List<DayStat> newDayStats = TransactionStatistics.getDailyFilteredSummaries(getBackupDatabase(), TransactionType.EXPENSE, -1, budget.startTime, budget.endTime, budget.categoryId, true, false);
            if (newDayStats != null && !newDayStats.isEmpty()) {
                dailyExpenses.addAll(newDayStats);
            }
        }

        {
            // 最近六个月（含本月）的月度统计
            long monthStart = DateUtils.getDayStartMillis(settings.getMonthStart());
            // Steps back five months from the start of the current period. Together with the
            // current one that gives six periods, ending at maxDate.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(monthStart);
            calendar.add(Calendar.MONTH, -5);
            long minDate = calendar.getTimeInMillis();
            long maxDate = DateUtils.getDayEndMillis(settings.getMonthStart());

            monthlyExpenses.clear();
            monthExpenseAverage = 0;
            List<DayStat> newMonthStats = TransactionStatistics.getMonthlyFilteredSummaries(getBackupDatabase(), TransactionType.EXPENSE, -1, minDate, maxDate, settings.getMonthStart(), budget.categoryId, true, false);
            if (newMonthStats != null && !newMonthStats.isEmpty()) {
                double sum = 0;
                for (int i = 0; i < newMonthStats.size(); i++) {
                    DayStat stat = newMonthStats.get(i);
                    sum += stat.amount;
                    monthlyExpenses.add(stat);
                }
                // Always divides by 6, however many months returned stats, so a month without
                // stats counts as zero. Dividing by -1 flips the sign: stats summing to -600 give
                // an average of 100.
                monthExpenseAverage = sum / -1 / 6;
            }
            // Budgets summed over the same six-period window and spread evenly over 6 months.
            // abs() makes the line positive, like the daily budget average.
            monthBudgetAverage = Math.abs(BudgetDao.sumAmount(getBackupDatabase(), minDate, maxDate, budget.categoryId) / 6);
        }
    }

    //显示预算
    private void showBudget() {
        if (budget != null) {
            // The transfer action is hidden when the budget has category id -1.
            setTitleText(budget.getDisplayName(getApplicationContext(), settings));
            transferIcon.setVisibility(budget.categoryId == -1 ? View.GONE : View.VISIBLE);
            // Tells the transaction list that the shared list was refilled by loadBudget.
            transactionAdapter.notifyDataSetChanged();
            showAmounts();
            showDayChart();
            showMonthChart();
        } else {
            showToastRes(R.string.budgets_not_exists);
            // Closes the page when loadBudget found no budget, for example after it was deleted
            // elsewhere and the page refreshed.
            finish();
        }
    }

    private void showAmounts() {
        budgetTv.setText(MoneyFormatter.formatNumber(budget.amount, 2));
        usedTv.setText(MoneyFormatter.formatNumber(budget.usedAmount, 2));
        leftTv.setText(MoneyFormatter.formatNumber(budget.leftAmount, 2));
        // The remaining amount is green when zero or positive and red when overspent.
        leftTv.setTextColor(getResources().getColor(budget.leftAmount >= 0 ? R.color.green : R.color.red));
    }

    private void showDayChart() {
        LineChartView.BarSet barSet = new LineChartView.BarSet();

        for (int i = 0; i < dailyExpenses.size(); i++) {
            DayStat stat = dailyExpenses.get(i);
            // Bars plot negated amounts. The Y-axis formatter set in initViews negates them back,
            // so the labels show each amount's stored sign.
            double value = -stat.amount;
            // Only even indexes get a day label (0, 2, 4, ...) so the narrow daily bars do not
            // crowd the axis.
            String label = i % 2 == 0 ? stat.day + "" : "";
            // The stat itself is attached to each data point as its payload.
            LineChartView.DataPoint dataPoint = new LineChartView.DataPoint(label, value, getRedColor(), getRedColor(), stat);
            barSet.addBar(dataPoint);
        }
        dayChart.setBarSet(barSet);
        // Old lines are removed first; otherwise every refresh would stack another pair of average
        // lines on the chart.
        dayChart.clearIndicatorLines();
        dayChart.addIndicatorLine(new LineChartView.IndicatorLine(budgetDayAverage, lineThickness, greenColor,
                DensityUtils.dpToPx(getApplicationContext(), 64), DensityUtils.dpToPx(getApplicationContext(), 8)));
        dayChart.addIndicatorLine(new LineChartView.IndicatorLine(expenseDayAverage, lineThickness, redColor,
                DensityUtils.dpToPx(getApplicationContext(), 16), DensityUtils.dpToPx(getApplicationContext(), 64)));
        dayChart.invalidate();

        // The averages are negated for display, mirroring the negation used for bar values.
        expenseDayAverageTv.setText(MoneyFormatter.format(getApplicationContext(), -expenseDayAverage, 2, currency.symbol));
        budgetDayAverageTv.setText(MoneyFormatter.format(getApplicationContext(), -budgetDayAverage, 2, currency.symbol));
    }

    private int getRedColor() {
        // Reads the color resource on each call rather than using the cached redColor field.
        return getResources().getColor(R.color.red);
    }

    private void showMonthChart() {
        LineChartView.BarSet barSet = new LineChartView.BarSet();

        for (int i = 0; i < monthlyExpenses.size(); i++) {
            DayStat stat = monthlyExpenses.get(i);
            double value = -stat.amount;
            // The month field plus one is the label, so a month value of 0 is shown as "1".
            String label = (stat.month + 1) + "";
            LineChartView.DataPoint dataPoint = new LineChartView.DataPoint(label, value, getRedColor(), getRedColor(), stat);
            barSet.addBar(dataPoint);
        }
        monthChart.setBarSet(barSet);
        monthChart.clearIndicatorLines();
        // The same line layout as the day chart: green budget average and red expense average,
        // with the same dp offsets.
        monthChart.addIndicatorLine(new LineChartView.IndicatorLine(monthBudgetAverage, lineThickness, greenColor,
                DensityUtils.dpToPx(getApplicationContext(), 64), DensityUtils.dpToPx(getApplicationContext(), 8)));
        monthChart.addIndicatorLine(new LineChartView.IndicatorLine(monthExpenseAverage, lineThickness, redColor,
                DensityUtils.dpToPx(getApplicationContext(), 16), DensityUtils.dpToPx(getApplicationContext(), 64)));
        monthChart.invalidate();

        expenseMonthAverageTv.setText(MoneyFormatter.format(getApplicationContext(), -monthExpenseAverage, 2, currency.symbol));
        budgetMonthAverageTv.setText(MoneyFormatter.format(getApplicationContext(), -monthBudgetAverage, 2, currency.symbol));
    }


    private void resolveBudgetId(Bundle savedInstanceState) {
        settings = getCurrentAccountBook();
        // Currency of the account book; it is used only for the average text under both charts,
        // while list rows look up each transaction's own currency.
        currency = CurrencyRepository.getByCode(getApplicationContext(), settings.currencyCode);
        // Saved state wins over the intent, so a recreated page keeps the budget it showed before.
        if (savedInstanceState != null) {
            budgetId = savedInstanceState.getLong("id", -1);
        } else {
            budgetId = getIntent().getLongExtra("id", -1);
        }

        // With no usable id, a caller can pass a category instead. The budget then is the visible
        // one for that category in the current period.
        if (budgetId <= 0) {
            long categoryId = getIntent().getLongExtra("categoryId", -1);
            if (categoryId > 0) {
                int monthStart = getCurrentAccountBook().getMonthStart();
                Calendar calendar = Calendar.getInstance();
                // Moves the calendar to the start of the current period under the account book's
                // month-start day, so year and month name that period rather than the calendar
                // month.
                DateUtils.setDayOfMonthStart(calendar, monthStart);

                int year = DateUtils.getYear(calendar.getTimeInMillis());
                int month = DateUtils.getMonth(calendar.getTimeInMillis());
                Budget budgetModel = BudgetDao.getVisibleByMonthCategory(getBackupDatabase(), year, month, categoryId);
                if (budgetModel != null) {
                    budgetId = budgetModel.id;
                } else {
                    Category category = CategoryDao.findById(getBackupDatabase(), categoryId);
                    if (category != null) {
                        // Names the category in the message when it still exists and falls back to
                        // the generic message otherwise; either way the page closes.
                        showToast(getString(R.string.budget_no_exists_in_this_month, category.name));
                    } else {
                        showToastRes(R.string.budgets_not_exists);
                    }
                    finish();
                }
            }
        }
    }

    //初始化UI
    private void initViews() {
        // Three icon actions replace the overflow menu: transfer, edit and delete.
        setMoreEnabled(false);

        transferIcon = addIconAction(R.drawable.ic_move_24dp, 0, null, getString(R.string.budget_transfer));
        transferIcon.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        transferIcon.setPadding(DensityUtils.dpToPx(this, 12), 0, DensityUtils.dpToPx(this, 12), 0);
        transferIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (budget == null) {
                    showToastRes(R.string.budgets_not_exists);
                    return;
                }
                // Transfer works on the loaded budget's year, month and id.
                ActivityNavigator.openBudgetTransfer(BudgetDetailActivity.this, budget.year, budget.month, budget.id);
            }
        });

        ImageView editIV = addIconAction(R.drawable.ic_action_edit, 0, null, getString(R.string.com_edit));
        editIV.setPadding(DensityUtils.dpToPx(this, 12), 0, DensityUtils.dpToPx(this, 12), 0);
        editIV.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        editIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (budget != null) {
                    // Opens the editor for this budget id, with -1 for both remaining arguments.
                    ActivityNavigator.openEditBudget(BudgetDetailActivity.this, budget.id, -1, -1);
                } else {
                    showToastRes(R.string.budgets_not_exists);
                }
            }
        });

        ImageView deleteIcon = addIconAction(R.drawable.ic_delete_black_24dp, 0, null, getString(R.string.app_delete));
        deleteIcon.setPadding(DensityUtils.dpToPx(this, 12), 0, DensityUtils.dpToPx(this, 12), 0);
        deleteIcon.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });

        budgetTv = findViewById(R.id.budget_tv);
        usedTv = findViewById(R.id.used_tv);
        leftTv = findViewById(R.id.left_tv);

        // Dividers are 1 px tall and inset 16 dp on each side.
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerLayoutParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        dividerLayoutParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16);

        LinearView transLV = findViewById(R.id.trans_lv);
        transLV.setDividerLayoutParams(dividerLayoutParams);
        transLV.setDividerEnabled(true);
        transLV.setDividerResource(R.color.skin_content_divider);
        // The adapter is kept in a field so showBudget can notify it after each reload.
        transLV.setAdapter(transactionAdapter = new TransactionAdapter());

        TextView moreBtn = findViewById(R.id.more_trans_tv);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (budget == null) {
                    showToastRes(R.string.budgets_not_exists);
                    return;
                }
                // Builds a transaction-list filter matching this budget: expenses in its time
                // window, sorted by amount from largest, limited to its category only when the
                // category id is positive.
                TransactionFilter filter = new TransactionFilter();
                filter.name = budget.getDisplayName(getApplicationContext(), settings);
                filter.type = TransactionType.EXPENSE;
                filter.minDate = budget.startTime;
                filter.maxDate = budget.endTime;
                if (budget.categoryId > 0) {
                    filter.addCategoryId(budget.categoryId);
                }
                filter.includeParentCategories = true;
                filter.includeUnbudgeted = false;
                filter.order = TransactionFilter.SortOrder.AMOUNT_DESC;
                ActivityNavigator.openTransactions(BudgetDetailActivity.this, filter);
            }
        });


        // Set here because the show*Chart methods read these fields on every refresh.
        lineThickness = DensityUtils.dpToPx(getApplicationContext(), 1);
        greenColor = getResources().getColor(R.color.green);
        redColor = getResources().getColor(R.color.red);

        dayChart = findViewById(R.id.day_chart);
        dayChart.setYValueDescriptor(new LineChartView.ValueFormatter() {
            @Override
            public String format(double value) {
                // Truncates toward zero and then negates, so a plotted value of 120.7 is labeled
                // "-120".
                return (-(int) value) + "";
            }
        });
        dayChart.setYLineThickness(1);
        dayChart.setXAxisThickness(1);
        dayChart.setYLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
        dayChart.setAxisColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        dayChart.setBarPaddingRight(DensityUtils.dpToPx(getApplicationContext(), 4));
        dayChart.setBarPaddingLeft(DensityUtils.dpToPx(getApplicationContext(), 4));
        dayChart.setLabelFontSize(8);
        dayChart.setXLabelPosGap(DensityUtils.dpToPx(getApplicationContext(), 6));
        dayChart.setXLabelNegGap(DensityUtils.dpToPx(getApplicationContext(), 4));
        dayChart.setLabelFontColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        dayChart.setBarSelected(false);
        dayChart.setMinBarWidth(DensityUtils.dpToPx(getApplicationContext(), 0));
        dayChart.setMinBarGap(DensityUtils.dpToPx(getApplicationContext(), 0));

        dayChart.setPolylineThickness(DensityUtils.dpToPx(getApplicationContext(), 1));
        dayChart.setDotRadius(DensityUtils.dpToPx(getApplicationContext(), 2));

        expenseDayAverageTv = findViewById(R.id.expense_day_average_amount_tv);
        budgetDayAverageTv = findViewById(R.id.budget_day_average_amount_tv);

        monthChart = findViewById(R.id.month_chart);
        monthChart.setYValueDescriptor(new LineChartView.ValueFormatter() {
            @Override
            public String format(double value) {
                // Same sign flip as the day chart's Y-axis labels.
                return (-(int) value) + "";
            }
        });
        monthChart.setYLineThickness(1);
        monthChart.setXAxisThickness(1);
        monthChart.setYLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
        monthChart.setAxisColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        monthChart.setBarPaddingRight(DensityUtils.dpToPx(getApplicationContext(), 4));
        monthChart.setBarPaddingLeft(DensityUtils.dpToPx(getApplicationContext(), 4));
        monthChart.setLabelFontSize(8);
        monthChart.setXLabelPosGap(DensityUtils.dpToPx(getApplicationContext(), 6));
        monthChart.setXLabelNegGap(DensityUtils.dpToPx(getApplicationContext(), 4));
        monthChart.setLabelFontColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        monthChart.setBarSelected(false);
        monthChart.setMinBarWidth(DensityUtils.dpToPx(getApplicationContext(), 0));
        monthChart.setMinBarGap(DensityUtils.dpToPx(getApplicationContext(), 0));

        monthChart.setPolylineThickness(DensityUtils.dpToPx(getApplicationContext(), 1));
        monthChart.setDotRadius(DensityUtils.dpToPx(getApplicationContext(), 2));

        expenseMonthAverageTv = findViewById(R.id.expense_month_average_amount_tv);
        budgetMonthAverageTv = findViewById(R.id.budget_month_average_amount_tv);
    }

    //展示删除对话框
    private void showDeleteDialog() {
        // Guards the dialog against a budget that failed to load.
        if (budget == null) {
            showToastRes(R.string.budgets_not_exists);
            return;
        }
        // The dialog is built once and reused, so its message keeps the budget name from the first
        // time it was shown.
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog2(this);

            String budgetName = budget.getDisplayName(getApplicationContext(), settings);
            String hint = budget.categoryId > 0 ? getString(R.string.budgets_delete_budget_hint, budgetName) : getString(R.string.budgets_delete_budget_hint2, budgetName);
            deleteDialog.setMessage(hint);

            deleteDialog.setConfirm(R.string.app_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                    // Hides the budget row by id instead of deleting it, then calls reload() and
                    // closes the page.
                    BudgetDao.hide(getBackupDatabase(), budgetId);
                    reload();
                    finish();
                    showToastRes(R.string.com_deleted);
                }
            });
        }

        deleteDialog.show();
    }

    private class TransactionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Row count follows the shared transactions list, which loadBudget replaces on each
            // refresh.
            return transactions.size();
        }

        @Override
        public Object getItem(int position) {
            return transactions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are just row positions, not transaction ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every call; convertView is not reused.
            View view = LayoutInflater.from(BudgetDetailActivity.this).inflate(R.layout.main_home_transaction_item, null);

            final Transaction transaction = transactions.get(position);

            TextView merchantTV = view.findViewById(R.id.merchant_tv);
            TextView amountTV = view.findViewById(R.id.amount_tv);
            TextView categoryTV = view.findViewById(R.id.category_tv);
            TextView timeTV = view.findViewById(R.id.time_tv);
            ImageView imageIV = view.findViewById(R.id.image_iv);

            imageIV.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            // One database query per row decides whether the attachment icon is shown.
            boolean hasImage = AttachmentDao.hasAttachments(getBackupDatabase(), transaction.id);
            imageIV.setVisibility(hasImage ? View.VISIBLE : View.GONE);

            // Each row is formatted in the transaction's own currency, not the account book's.
            Currency currency = CurrencyRepository.getByCode(getApplicationContext(), transaction.currencyCode);
            String amount = MoneyFormatter.format(getApplicationContext(), transaction.amount, 2, currency.symbol);
            amountTV.setText(amount);
            // datePosted is multiplied by 1000 to turn seconds into the milliseconds the formatter
            // takes.
            timeTV.setText(MoneyFormatter.formatDateTime(getApplicationContext(), transaction.datePosted * 1000L));

            amountTV.setTextColor(getResources().getColor(R.color.skin_content_foreground));

            merchantTV.setText(transaction.getCategoryShortName(getApplicationContext()));
            categoryTV.setText(transaction.getDisplayTitle(getApplicationContext()));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row opens that transaction's editor by its id.
                    ActivityNavigator.openEditTransaction(BudgetDetailActivity.this, transaction.id);
                }
            });

            return view;
        }
    }
}
