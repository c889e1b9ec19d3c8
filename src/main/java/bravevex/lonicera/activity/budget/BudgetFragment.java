/*
 * Shows the current month's budgets as one overall month bar plus an expandable list with one
 * group per category, each group holding a progress row per budget. onRefresh must run after the
 * view exists. It reads the host activity's server time, queries BudgetDao into the shared
 * categoryBudgets map and monthBudget, then calls refreshView. refreshView either shows the empty
 * view or fills the month chart and rebuilds the list adapter, which reads categoryBudgets
 * directly. computeState turns spending into green, yellow or red for both kinds of bar. Picking a
 * category or tapping a row's edit icon opens BudgetEditorDialog, with a suggested amount for new
 * budgets taken from recent monthly spending.
 */
package bravevex.lonicera.activity.budget;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.bean.Budget;
import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.bean.MonthBudget;
import bravevex.lonicera.data.bean.MonthStat;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.bean.TransactionView;
import bravevex.lonicera.data.bean.Visibility;
import bravevex.lonicera.data.db.BudgetDao;
import bravevex.lonicera.data.db.CategoryDao;
import bravevex.lonicera.data.db.TransactionDao;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.widget.NoTitleConfirmDialog;
import bravevex.lonicera.widget.ProgressChartView;

public class BudgetFragment extends Fragment {

    private ExpandableListView lv;
    private BaseExpandableListAdapter adapter;
    /**
     * Group order in the list follows this map's insertion order, because the adapter finds groups
     * by copying the keys into a list; a LinkedHashMap keeps that order the same between calls.
     */
    private Map<Category, List<Budget>> categoryBudgets = new LinkedHashMap<Category, List<Budget>>();
    /**
     * Month totals that refreshView reads (leftAmount, usedRatio, usedAmount, amount); onRefresh
     * replaces it with a new instance and hands it to the budget query.
     */
    private MonthBudget monthBudget;
    private NoTitleConfirmDialog editDialog;
    private BudgetCategoryDialog budgetCategoryDialog;
    private View empty;
    private View content;
    /**
     * year and month come from the server time; month uses Calendar's zero-based numbering
     * (January is 0) and is passed as is to the budget query and to the transaction view.
     */
    private int year;
    private int month;
    /**
     * Server time in milliseconds, captured in onRefresh; the "today" positions, month label and
     * spending-history window all derive from it, so it stays 0 until the first refresh.
     */
    private long serverTime;
    /**
     * One editor instance is reused for every open; jumpToEditBudgetDialog checks isAdded, so a
     * second tap while it is showing does nothing.
     */
    private BudgetEditorDialog budgetEditorDialog = new BudgetEditorDialog();

    //month budget
    private TextView monthTV;
    private TextView leftTV;
    private TextView stateTV;
    private ProgressChartView monthBudgetChart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates and binds the views; the data is filled in later by onRefresh.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.budget_fragment, container, false);
        initView(v);
        return v;
    }

    /**
     * Returns null while the fragment is detached or the activity is finishing, so late formatting
     * calls get a null symbol instead of failing on a missing activity.
     */
    public String getBaseCurrencySymbol() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return null;
        }
        return ((BaseActivity) getActivity()).getCurrentCurrency().symbol;
    }

    /**
     * Previous data is cleared first, so a query that returns null or an empty map leaves
     * categoryBudgets empty and refreshView switches to the empty view.
     */
    public void onRefresh() {
        categoryBudgets.clear();
        monthBudget = new MonthBudget();

        // Everything below is derived from the host's server time, not the device clock.
        serverTime = ((BaseActivity) getActivity()).getServerTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(serverTime);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);

        final Map<Category, List<Budget>> budgets = BudgetDao.getBudgets(getDatabase(), year, month, monthBudget, isUseSecondaryCategory());
        if (budgets != null && !budgets.isEmpty()) {
            categoryBudgets.putAll(budgets);
        }
        refreshView();
    }

    /**
     * The personalized secondary-category flag is handed to the budget query in onRefresh.
     */
    private boolean isUseSecondaryCategory() {
        return ((BaseActivity) getActivity()).getPersonalizedPrefs().isUseSecondaryCategory();
    }

    private void initView(View v) {
        empty = v.findViewById(R.id.empty);
        content = v.findViewById(R.id.content);
        // When there are no budgets, tapping the empty view starts the category pick for a new
        // budget.
        empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBudgetCategoryDialog();
            }
        });

        lv = (ExpandableListView) v.findViewById(R.id.budget_lv);
        lv.setGroupIndicator(null);
        lv.setChildIndicator(null);
        // Returning true consumes group clicks, so groups cannot be collapsed; because the adapter
        // also expands every group, all budget rows stay visible.
        lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        //month budget
        monthTV = (TextView) v.findViewById(R.id.budget_month_tv);
        leftTV = (TextView) v.findViewById(R.id.budget_left_tv);
        stateTV = (TextView) v.findViewById(R.id.budget_state_tv);
        monthBudgetChart = (ProgressChartView) v.findViewById(R.id.month_budget_chart);

        // The month chart draws a "today" mark line with its caption and a bold white caption
        // inside the bar; category rows repeat this setup without the mark-line caption.
        monthBudgetChart.setBarHeight(DensityUtils.dpToPx(getActivity(), 20));
        monthBudgetChart.setBarBackgroundColor(getResources().getColor(R.color.progress_chart_bg));
        monthBudgetChart.setMarkLineColor(getResources().getColor(R.color.progress_chart_mark_line));
        monthBudgetChart.setMarkLineWdith(DensityUtils.dpToPx(getActivity(), 1));
        monthBudgetChart.setDrawMarkLine(true);
        monthBudgetChart.setDrawMarkLineComment(true);
        monthBudgetChart.setMarkLineComment(getString(R.string.app_today));
        monthBudgetChart.setMarkLineCommentSize(11);
        monthBudgetChart.setMarkLineCommentColor(getResources().getColor(R.color.progress_chart_mark_line_comment));
        monthBudgetChart.setMarkLineCommentVerticalGap(DensityUtils.dpToPx(getActivity(), 4));
        monthBudgetChart.setDrawProgressComment(true);
        monthBudgetChart.setProgressCommentFontBold(true);
        monthBudgetChart.setProgressCommentLeftPadding(DensityUtils.dpToPx(getActivity(), 10));
        monthBudgetChart.setProgressCommentColor(getResources().getColor(R.color.white));
        monthBudgetChart.setProgressCommentSize(12);
        monthBudgetChart.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
    }

    private void refreshView() {
        // The empty and content views are switched as a pair, so only one of them is visible at a
        // time.
        if (categoryBudgets.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
            return;
        }
        empty.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);

        // month budget
        monthTV.setText(FormatUtils.formatYearMonth(serverTime));
        // The absolute value is shown and stateTV carries the sign: leftAmount -30 shows 30 with
        // the "over" label, and leftAmount 30 shows 30 with the "left" label.
        leftTV.setText(FormatUtils.formatCurrency(getActivity(), Math.abs(monthBudget.leftAmount), 0, getBaseCurrencySymbol()));
        if (monthBudget.leftAmount < 0) {
            stateTV.setText(R.string.app_over);
        } else {
            stateTV.setText(R.string.app_left);
        }
        monthBudgetChart.setActualProgress((float) monthBudget.usedRatio);
        // Expected progress is the elapsed fraction of the month: on day 15 of a 30-day month it
        // is 0.5, which puts the mark line halfway along the bar.
        monthBudgetChart.setExpectProgress((float) DateUtils.getDayOfMonth(serverTime) / DateUtils.getMaxDayOfMonth(serverTime));
        monthBudgetChart.setProgressComment(formatProgressComment(monthBudget.usedAmount, monthBudget.amount));
        // -1 (overspent) maps to red, 0 to yellow and 1 to green.
        int state = computeState(monthBudget.leftAmount, monthBudget.usedRatio);
        if (state == 0) {
            monthBudgetChart.setActualProgressColor(getResources().getColor(R.color.yellow));
        } else if (state == -1) {
            monthBudgetChart.setActualProgressColor(getResources().getColor(R.color.red));
        } else {
            monthBudgetChart.setActualProgressColor(getResources().getColor(R.color.green));
        }
        monthBudgetChart.startAnimation();

        // A new adapter is built on each refresh; notifyDataSetChanged runs after setAdapter
        // because the override expands every group of lv, which works through the attached
        // adapter.
        adapter = new CategoryBudgetAdapter();
        lv.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the caption shown inside a bar as used amount "of" total, for example 250 of 1000,
     * with each side formatted with the base currency symbol.
     */
    private String formatProgressComment(double usedAmount, double amount) {
        return new StringBuilder(FormatUtils.formatCurrency(getActivity(), usedAmount, 0, getBaseCurrencySymbol())).append(" of ").append(FormatUtils
                .formatCurrency(getActivity(), amount, 0, getBaseCurrencySymbol())).toString();
    }

    /**
     * Groups are the keys of categoryBudgets and children are each key's budget list; ids are
     * plain positions, so they do not stay stable across refreshes.
     */
    private class CategoryBudgetAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return categoryBudgets.size();
        }

        @Override
        public void notifyDataSetChanged() {
            // Every group is expanded before the change is announced, so groups always show their
            // children after new data.
            for (int i = 0; i < getGroupCount(); i++) {
                lv.expandGroup(i);
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The keys are copied into a list on each call so they can be indexed by position;
            // this relies on the map's insertion order, and a null or empty budget list counts as
            // zero children.
            List<Category> keys = new ArrayList<Category>(categoryBudgets.keySet());
            Category key = keys.get(groupPosition);
            List<Budget> budgets = categoryBudgets.get(key);
            if (budgets == null || budgets.isEmpty()) {
                return 0;
            }
            return budgets.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            List<Category> keys = new ArrayList<Category>(categoryBudgets.keySet());
            return keys.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            List<Category> keys = new ArrayList<Category>(categoryBudgets.keySet());
            Category key = keys.get(groupPosition);
            List<Budget> budgets = categoryBudgets.get(key);
            if (budgets == null || budgets.isEmpty()) {
                return null;
            }
            return budgets.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Group rows reuse convertView and only set the category name.
            final View v = convertView != null ? convertView : LayoutInflater.from(getActivity()).inflate(R.layout.budget_group_item, null);
            Category category = (Category) getGroup(groupPosition);
            TextView categoryTV = (TextView) v.findViewById(R.id.category_tv);
            categoryTV.setText(category.name);

            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Child rows always inflate a fresh layout, so every chart is configured from scratch
            // and can animate on its first draw.
            final View v = LayoutInflater.from(getActivity()).inflate(R.layout.budget_list_item, null);
            LinearLayout categoryChartLL = (LinearLayout) v.findViewById(R.id.category_budget_chart_ll);
            TextView categoryTV = (TextView) v.findViewById(R.id.category_tv);
            TextView leftTV = (TextView) v.findViewById(R.id.left_tv);
            TextView stateTV = (TextView) v.findViewById(R.id.state_tv);
            ProgressChartView categoryChart = (ProgressChartView) v.findViewById(R.id.category_chart);
            ImageView editIV = (ImageView) v.findViewById(R.id.edit_iv);

            final Budget budget = (Budget) getChild(groupPosition, childPosition);

            leftTV.setText(FormatUtils.formatCurrency(getActivity(), Math.abs(budget.nLeftAmount), 0, getBaseCurrencySymbol()));
            if (budget.nLeftAmount < 0) {
                stateTV.setText(R.string.app_over);
            } else {
                stateTV.setText(R.string.app_left);
            }
            // A budget whose category is invisible is struck through with the deleted label, and a
            // visible but deprecated one with the deprecated label; otherwise the plain name is
            // shown without strike-through.
            if (budget.nCategoryVisibility == Visibility.INVISIBLE) {
                categoryTV.getPaint().setStrikeThruText(true);
                categoryTV.setText(getString(R.string.budget_category_deleted, budget.nCategoryName));
            } else {
                if (budget.nCategoryIsDeprecated) {
                    categoryTV.getPaint().setStrikeThruText(true);
                    categoryTV.setText(getString(R.string.budget_category_deprecated, budget.nCategoryName));
                } else {
                    categoryTV.getPaint().setStrikeThruText(false);
                    categoryTV.setText(budget.nCategoryName);
                }
            }

            categoryChart.setBarHeight(DensityUtils.dpToPx(getActivity(), 20));
            categoryChart.setBarBackgroundColor(getResources().getColor(R.color.progress_chart_bg));
            categoryChart.setMarkLineColor(getResources().getColor(R.color.progress_chart_mark_line));
            categoryChart.setMarkLineWdith(DensityUtils.dpToPx(getActivity(), 1));
            categoryChart.setDrawMarkLine(true);
            categoryChart.setDrawMarkLineComment(false);
            categoryChart.setDrawProgressComment(true);
            categoryChart.setProgressCommentFontBold(true);
            categoryChart.setProgressCommentLeftPadding(DensityUtils.dpToPx(getActivity(), 10));
            categoryChart.setProgressCommentColor(getResources().getColor(R.color.white));
            categoryChart.setProgressCommentSize(11);
            categoryChart.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
            categoryChart.setFirstDrawWithAniming(true);

            int state = computeState(budget.nLeftAmount, budget.nUsedRatio);
            if (state == 0) {
                categoryChart.setActualProgressColor(getResources().getColor(R.color.yellow));
            } else if (state == -1) {
                categoryChart.setActualProgressColor(getResources().getColor(R.color.red));
            } else {
                categoryChart.setActualProgressColor(getResources().getColor(R.color.green));
            }
            categoryChart.setActualProgress((float) budget.nUsedRatio);
            categoryChart.setExpectProgress((float) DateUtils.getDayOfMonth(serverTime) / DateUtils.getMaxDayOfMonth(serverTime));
            categoryChart.setProgressComment(formatProgressComment(budget.nUsedAmount, budget.amount));

            //点击查看交易
            categoryChartLL.setOnClickListener(new View.OnClickListener() {
                // Opens the expense transactions of this budget's category and its subcategories
                // for the displayed month, in base-currency amounts, without hidden ones, and
                // titled with the category name.
                @Override
                public void onClick(View v) {
                    TransactionView transactionView = new TransactionView();
                    transactionView.year = year;
                    transactionView.month = month;
                    transactionView.addCategoryId(budget.categoryId);
                    transactionView.isContainSubCategories = true;
                    transactionView.type = TransactionType.EXPENSE;
                    transactionView.isContainHidden = false;
                    transactionView.amountView = TransactionView.AmountView.BASE;
                    transactionView.title = budget.nCategoryName;
                    PageRouter.jumpToTransactions(getActivity(), transactionView);
                }
            });

            //编辑
            editIV.setOnClickListener(new View.OnClickListener() {
                // The category is loaded fresh from the database. The budget amount is truncated
                // to a whole number before it is passed on, and because the id is positive no
                // suggested amount is computed.
                @Override
                public void onClick(View view) {
                    Category category = CategoryDao.find(getDatabase(), budget.categoryId);
                    jumpToEditBudgetDialog(budget.id, category, (long) budget.amount);
                }
            });

            return v;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are not selectable; interaction goes only through the chart and edit-icon click
            // listeners.
            return false;
        }
    }

    /**
     * 0: 不安全，tag is yellow
     * 1：安全，tag is green
     * -1：已超支，tag is red
     */
    private int computeState(double leftAmount, double usedRatio) {
        // Returns -1 (red) when overspent. It returns 1 (green) when nothing is used, or when
        // usage is ahead of the calendar by at most a third of the month still remaining;
        // otherwise it returns 0 (yellow). Example for day 10 of 30: expect is 0.333 and the
        // allowance is (1-0.333)/3 = 0.222. A usedRatio of 0.5 is 0.167 ahead and stays green; 0.6
        // is 0.267 ahead and turns yellow.
        if (leftAmount < 0) {
            return -1;
        }
        double monthExpect = (double) DateUtils.getDayOfMonth(serverTime) / DateUtils.getMaxDayOfMonth(serverTime);
        if (usedRatio <= 0 || usedRatio - monthExpect <= (1 - monthExpect) / 3) {
            return 1;
        }
        return 0;
    }

    private void jumpToEditBudgetDialog(long id, Category category, double amount) {
        // Returns early when the editor is already added, so repeated taps don't show it twice.
        if (budgetEditorDialog.isAdded())
            return;
        Bundle args = new Bundle();
        BudgetDao.getBudgetLimitAmount(getDatabase(), category);

        args.putSerializable("category", category);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(serverTime);
        // The history window runs from the first day of the month five months back up to
        // serverTime, which is six calendar months including the current one.
        calendar.add(Calendar.MONTH, -5);
        DateUtils.setDayOfMonthStart(calendar, 1);
        ArrayList<MonthStat> monthStats = TransactionDao.getCategoryAmountOfMonths(getDatabase(), category.id, calendar.getTimeInMillis(), serverTime);
        //取反后统计有支出的月份、总支出以及最近一个月的支出
        int monthOfOver = 0;
        // Stat amounts are negated in place and floored at zero, so spending months become
        // positive, and the editor receives these adjusted values. Example: -120, 0, -80 become
        // 120, 0, 80, giving monthOfOver 2, totalOfOver 200 and lastMonthOfOver 80;
        // lastMonthOfOver is set only when the final entry is positive.
        double totalOfOver = 0;
        double lastMonthOfOver = 0;
        for (int i = 0; monthStats != null && i < monthStats.size(); i++) {
            MonthStat monthStat = monthStats.get(i);
            monthStat.amount = -monthStat.amount;
            if (monthStat.amount < 0) {
                monthStat.amount = 0;
            }
            if (monthStat.amount > 0) {
                monthOfOver++;
                totalOfOver += monthStat.amount;
                if (i == monthStats.size() - 1) {
                    lastMonthOfOver = monthStat.amount;
                }
            }
        }
        //如果是新增下的预算金额，需要计算一下预算额度
        if (id <= 0) {
            //如果没有传，说明是新增
            if (amount <= 0) {
                //取历史月均支出，且不低于最近一个月的支出
                if (totalOfOver > 0) {
                    // Continuing the example, the average is 200/2 = 100; that is not below 80, so
                    // ceil gives 100. With no spending at all the default is 100.
                    amount = totalOfOver / monthOfOver;
                    if (amount < lastMonthOfOver) {
                        amount = lastMonthOfOver;
                    }
                    amount = Math.ceil(amount);
                } else {
                    amount = 100;
                }
            }
            //如果预算太小，就一步到位，用最小的预算值
            amount = Math.max(category.mMinBudgetAmount, amount);
            //不超过最大预算值
            if (category.mMaxBudgetAmount > 0) {
                amount = Math.min(category.mMaxBudgetAmount, amount);
            }
        }
        // Existing budgets (positive id) skip the suggestion and keep the amount passed in; only
        // new budgets are raised to the category's minimum and, when a positive maximum exists,
        // capped by it.
        args.putSerializable("monthStats", monthStats);
        args.putDouble("amount", amount);
        args.putLong("id", id);

        budgetEditorDialog.setArguments(args);
        // Setting this fragment as the target lets the editor call back into it; the tag is the
        // editor's class name.
        budgetEditorDialog.setTargetFragment(BudgetFragment.this, 0);
        budgetEditorDialog.show(getFragmentManager(), BudgetEditorDialog.class.getName());
    }

    /**
     * Every database read in this fragment goes through the host activity's backup database.
     */
    public SQLiteDatabase getDatabase() {
        return ((BaseActivity) getActivity()).getBackupDatabase();
    }

    public void showBudgetCategoryDialog() {
        // Any earlier category dialog is dismissed first, so only one is open at a time.
        if (budgetCategoryDialog != null) {
            budgetCategoryDialog.dismiss();
        }
        budgetCategoryDialog = new BudgetCategoryDialog(getActivity(), getDatabase(), serverTime);
        budgetCategoryDialog.setOnCategorySelectedListener(new BudgetCategoryDialog.OnCategorySelectedListener() {
            @Override
            public void onCategorySelected(Category category) {
                budgetCategoryDialog.dismiss();

                //如果这个分类，已经设置过一个预算了，就直接弹出编辑框
                Budget budget = BudgetDao.findByCategoryId(getDatabase(), category.id);
                // Without an existing budget, the editor opens with id 0 and amount -1, which
                // makes jumpToEditBudgetDialog compute a suggested amount.
                if (budget != null) {
                    showEditDialog(budget, category);
                } else {
                    jumpToEditBudgetDialog(0, category, -1);
                }
            }
        });
        budgetCategoryDialog.show();
    }

    private void showEditDialog(final Budget budget, final Category category) {
        // Replaces any earlier confirm dialog; pressing edit dismisses it and opens the editor
        // with the budget's id and unrounded amount.
        if (editDialog != null) {
            editDialog.dismiss();
        }

        editDialog = new NoTitleConfirmDialog(getActivity());
        editDialog.setDoneButton(R.string.app_edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDialog.dismiss();
                jumpToEditBudgetDialog(budget.id, category, budget.amount);
            }
        });
        editDialog.setMessage(getString(R.string.budgets_edit_budget_hint, category.name));
        editDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The category dialog is dismissed here so it does not outlive the fragment.
        if (budgetCategoryDialog != null) {
            budgetCategoryDialog.dismiss();
        }
    }
}
