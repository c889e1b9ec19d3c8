/*
 * Shows the month's budgets as a pickable list and returns the tapped one's id to the caller.
 * loadArguments reads year, month and an optional excluded budget id from the saved state or the
 * launching Intent, and derives the month length and elapsed days from the book's month start.
 * onPageRefresh then filters the hierarchy from BudgetDao into the shared budgets list that
 * BudgetAdapter renders. Each row draws a progress bar whose colour and mark line compare spending
 * against elapsed time. Tapping a row sets RESULT_OK with an "id" extra and finishes.
 */
package bravevex.lonicera.activity.budget;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.BudgetDao;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 预算选择
 */
public class BudgetSelectActivity extends TitleActivity {

    /**
     * Selected year and month, -1 when neither the saved state nor the Intent supplies them; they
     * pick which budgets are listed and which period the day counts cover.
     */
    private int year;
    private int month;
    private AccountBook book;
    private String currencySymbol;
    /**
     * Id of a budget chosen elsewhere that must not be offered here, along with its parent and
     * child budgets; when it is not positive no budget is loaded, so the parent/child exclusion is
     * off.
     */
    private long otherBudgetId = -1;

    private ListView listView;
    private TextView emptyTv;
    private BaseAdapter adapter;
    /**
     * Filled by onPageRefresh and read directly by BudgetAdapter, so the adapter must be notified
     * after it changes.
     */
    private List<Budget> budgets = new ArrayList<>();

    /**
     * Length of the budget month and the days already past in it, both set once in loadArguments;
     * their ratio is the expected progress, e.g. 15 of 30 days gives 0.5.
     */
    private int totalDays;
    private int elapsedDays;

    private class BudgetAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return budgets.size();
        }

        @Override
        public Object getItem(int position) {
            return budgets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view below is reset on each call, including the
            // strike-through flag, which would otherwise carry over from a previously shown
            // budget.
            if (convertView == null) {
                convertView = LayoutInflater.from(BudgetSelectActivity.this).inflate(R.layout.budget_select_list_item, null);
            }

            LinearLayout categoryBudgetChartLL = (LinearLayout) convertView.findViewById(R.id.category_budget_chart_ll);
            TextView categoryTv = (TextView) convertView.findViewById(R.id.category_tv);
            TextView leftTv = (TextView) convertView.findViewById(R.id.left_tv);
            TextView stateTv = (TextView) convertView.findViewById(R.id.state_tv);
            ProgressChartView chart = (ProgressChartView) convertView.findViewById(R.id.category_chart);

            final Budget budget = budgets.get(position);
            // A negative leftAmount switches the label to the overspent text; the amount itself is
            // formatted as is.
            stateTv.setText(budget.leftAmount < 0 ? R.string.app_over : R.string.app_left);
            leftTv.setText(MoneyFormatter.format(getApplicationContext(), budget.leftAmount, 2, currencySymbol));

            String budgetName = budget.getDisplayName(getApplicationContext(), book);
            // Hidden budgets are marked deleted and budgets on a deprecated category are marked
            // deprecated; both are struck through, and the hidden check wins when both apply.
            if (budget.visibility == Visibility.INVISIBLE) {
                categoryTv.getPaint().setStrikeThruText(true);
                budgetName = getString(R.string.budget_category_deleted, budgetName);
            } else if (budget.categoryIsDeprecated) {
                categoryTv.getPaint().setStrikeThruText(true);
                budgetName = getString(R.string.budget_category_deprecated, budgetName);
            } else {
                categoryTv.getPaint().setStrikeThruText(false);
            }

            categoryTv.setText(budgetName);

            chart.setRoundX(DensityUtils.dpToPx(getApplicationContext(), 2.0F));
            chart.setRoundY(DensityUtils.dpToPx(getApplicationContext(), 2.0F));
            chart.setBarHeight(DensityUtils.dpToPx(getApplicationContext(), 18.0F));
            chart.setBarBackgroundColor(getResources().getColor(R.color.skin_content_divider));
            chart.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
            chart.setMarkLineWdith(DensityUtils.dpToPx(getApplicationContext(), 1.0F));
            chart.setDrawMarkLine(true);
            chart.setDrawMarkLineComment(false);
            chart.setDrawProgressComment(true);
            chart.setProgressCommentFontBold(false);
            chart.setProgressCommentLeftPadding(DensityUtils.dpToPx(getApplicationContext(), 4.0F));
            chart.setProgressCommentColor(getResources().getColor(R.color.white));
            chart.setProgressCommentSize(10.0F);
            chart.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
            chart.setFirstDrawWithAniming(false);
            // Colour follows progressState: red when overspent, yellow when spending runs ahead of
            // elapsed time, green otherwise.
            int state = progressState(budget.leftAmount, budget.usedRatio);
            if (state == 0) {
                chart.setActualProgressColor(getResources().getColor(R.color.yellow));
            } else if (state == -1) {
                chart.setActualProgressColor(getResources().getColor(R.color.red));
            } else {
                chart.setActualProgressColor(getResources().getColor(R.color.green));
            }
            chart.setActualProgress((float) budget.usedRatio);
            // The mark line sits at the time-based expectation, so the filled bar can be read
            // against it.
            chart.setExpectProgress(elapsedDays / (float) totalDays);
            // The bar text combines the used ratio as a percentage with the budgeted amount, both
            // to two decimals, e.g. usedRatio 0.6 and amount 1000.
            String progressComment = MoneyFormatter.formatPercent(budget.usedRatio, 2, false) + "  of  " + MoneyFormatter.formatNumber(budget.amount, 2);
            chart.setProgressComment(progressComment);
            chart.invalidate();

            // Only the chart row area is clickable; the result carries the budget id under "id",
            // which the caller reads back.
            categoryBudgetChartLL.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("id", budget.id);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            return convertView;
        }

        // 判断进度条处于哪种状态：-1 表示已超支，1 表示进度未超过时间进度，0 表示进度超过了时间进度
        private int progressState(double budgetBalance, double budgetProgress) {
            // Overspending is checked first, so a budget that is both over and ahead of time is
            // red. Example: with 15 of 30 days gone the expectation is 0.5; usedRatio 0.4 gives 1,
            // 0.6 gives 0, and any negative balance gives -1.
            if (budgetBalance < 0) {
                return -1;
            }

            double expectProgress = (double) (elapsedDays) / totalDays;
            if (budgetProgress <= expectProgress) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private void initViews() {
        setTitle(R.string.budget_transfer_select_budget);
        setMoreEnabled(false);
        listView = (ListView) findViewById(R.id.lv);
        emptyTv = (TextView) findViewById(R.id.empty_tv);

        adapter = new BudgetAdapter();
        listView.setAdapter(adapter);
    }

    private void loadArguments(Bundle savedInstanceState) {
        // The current book supplies the currency symbol and the day on which its budget months
        // start.
        book = getCurrentAccountBook();

        // Restored state takes precedence over the Intent, so a recreated screen keeps its period
        // and exclusion.
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("year", -1);
            month = savedInstanceState.getInt("month", -1);
            otherBudgetId = savedInstanceState.getLong("otherBudgetId", -1);
        } else {
            Intent intent = getIntent();
            year = intent.getIntExtra("year", -1);
            month = intent.getIntExtra("month", -1);
            otherBudgetId = intent.getLongExtra("otherBudgetId", -1);
        }

        currencySymbol = CurrencyRepository.getByCode(getApplicationContext(), book.currencyCode).symbol;

        // Months are counted from the book's month start, so a period can span two calendar
        // months; elapsed days are 0 before the period and totalDays after it.
        totalDays = DateUtils.getMonthMaxDay(year, month, book.getMonthStart());
        long now = System.currentTimeMillis();
        long monthStart = DateUtils.getDayOfMonthStartMillis(year, month, book.getMonthStart());
        long monthEnd = DateUtils.getDayOfMonthEndMillis(year, month, book.getMonthStart());
        if (now < monthStart) {
            elapsedDays = 0;
        } else if (now > monthEnd) {
            elapsedDays = totalDays;
        } else {
            elapsedDays = DateUtils.getDaysDiff(monthStart, now);
        }
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // The list is rebuilt from the database on each refresh, so edits made elsewhere are
        // picked up.
        budgets.clear();
        List<Budget> monthBudgets = BudgetDao.listHierarchy(getBackupDatabase(), year, month, getSyncSettings().isSecondaryCategoryOpen());
        Budget otherBudget = null;
        if (otherBudgetId > 0)
            otherBudget = BudgetDao.getById(getBackupDatabase(), otherBudgetId);
        if (monthBudgets != null && !monthBudgets.isEmpty()) {
            for (int i = 0; i < monthBudgets.size(); i++) {
                Budget budget = monthBudgets.get(i);
                // Skipped: the excluded budget itself, budgets with no category (categoryId ≤ 0),
                // and, when the excluded budget has a category, its children and its parent.
                // Example: if the other budget is category 7 under parent 3, budgets whose parent
                // is 7 and the budget for category 3 are dropped.
                if (budget.id == otherBudgetId)
                    continue;
                if (budget.categoryId <= 0)
                    continue;
                if (otherBudget != null && otherBudget.categoryId > 0
                        && (budget.parentCategoryId == otherBudget.categoryId || budget.categoryId == otherBudget.parentCategoryId)) {
                    continue;
                }
                budgets.add(budget);
            }
        }

        // With no budgets left the list is hidden behind the empty message.
        if (!budgets.isEmpty()) {
            emptyTv.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            emptyTv.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.budget_select);
        // Arguments are loaded before initViews, so the period, currency and day counts are in
        // place before rows render.
        loadArguments(savedInstanceState);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving these three values lets loadArguments restore the same list after recreation.
        outState.putInt("year", year);
        outState.putInt("month", month);
        outState.putLong("otherBudgetId", otherBudgetId);
    }
}
