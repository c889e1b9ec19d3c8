/*
 * Shows the budgets of one accounting period as a list of progress bars and lets the user step
 * between periods. The period is a year and month, and the account book's month-start day decides
 * where it begins. onCreate runs initData, which picks the period, and then initViews, which
 * builds the header, the arrows and the adapter. onPageRefresh reloads budgets from BudgetDao into
 * allItems and visibleItems, recomputes totalDays and elapsedDays and sets the date label; the
 * adapter draws rows from visibleItems and those day counts. Long-press menus open other screens,
 * or hide a budget and then call refreshAll.
 */
package bravevex.lonicera.activity.budget;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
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
import bravevex.lonicera.data.dao.BudgetDao;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * Budget list interface
 */
public class BudgetActivity extends TitleActivity {
    private ListView budgetListView;
    private TextView emptyView;
    private BaseAdapter adapter;
    private ListDialog2 actionDialog;
    private ConfirmDialog2 deleteDialog;

    /**
     * Scratch calendar used only by previousMonth and nextMonth for month arithmetic; each of them
     * sets it fully before use, so its earlier value never matters.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Day count of the shown period, set in onPageRefresh and used as the divisor of the
     * expected-progress ratio in getProgressState and getView.
     */
    private int totalDays;
    /**
     * Kept between 0 and totalDays for past and future periods, so elapsedDays / totalDays stays a
     * fraction of the period.
     */
    private int elapsedDays;
    private TextView dateView;
    /**
     * month is passed straight to Calendar.set, so it follows Calendar's zero-based months;
     * onSaveInstanceState treats a negative value as unset.
     */
    private int year;
    private int month;

    /**
     * Set in initData; supplies the month-start day and currency code, so it must be assigned
     * before initViews or any refresh runs.
     */
    private AccountBook book;
    private String currencySymbol;

    //all budget items
    private List<Budget> allItems = new ArrayList<Budget>();
    //currently visible items
    private List<Budget> visibleItems = new ArrayList<Budget>();

    /**
     * Read on every refresh, so a change to the setting takes effect at the next reload.
     */
    private boolean isShowDeleted() {
        return getSyncSettings().isShowDeleted();
    }

    /**
     * Anchors the calendar at the period's clamped start day before subtracting a month, so
     * Calendar handles year rollover: year 2024, month 0 becomes year 2023, month 11. The new year
     * and month are read back from the calendar and the page reloads.
     */
    private void previousMonth() {
        calendar.set(year, month, DateUtils.getClampedDayOfMonth(year, month, this.book.getMonthStart()));
        calendar.add(Calendar.MONTH, -1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        onPageRefresh();
    }

    /**
     * Mirror of previousMonth: year 2023, month 11 plus one month gives year 2024, month 0, and
     * the page then reloads.
     */
    private void nextMonth() {
        calendar.set(year, month, DateUtils.getClampedDayOfMonth(year, month, this.book.getMonthStart()));
        calendar.add(Calendar.MONTH, 1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        onPageRefresh();
    }

    /**
     * Get the status of the current progress bar
     *
     * @param budget     Remaining budget amount (negative when overspent)
     * @param percentage The actual usage ratio
     * @return -1: Budget overspent; 0: Spending ahead of the elapsed time; 1: Spending within the elapsed time
     */
    private int getProgressState(double budget, double percentage) {
        // Overspending wins over the time comparison, so an overspent budget is always red in
        // getView, whatever the elapsed time.
        if (budget < 0) {
            return -1;
        }
        // Example: 10 of 30 days elapsed gives 0.333; usage 0.25 returns 1 (green), while usage
        // 0.5 returns 0 (yellow).
        double expect = (double) elapsedDays / totalDays;
        if (percentage <= expect) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Only one menu is held in actionDialog, so an open one is dismissed before it is replaced;
     * onDestroy dismisses whatever is left.
     */
    private void showItemMenu(final Budget budget) {
        if (actionDialog != null) {
            actionDialog.dismiss();
        }

        actionDialog = new ListDialog2(this);
        actionDialog.setCancelable(true);
        actionDialog.setCanceledOnTouchOutside(true);
        actionDialog.setTitle(budget.getName(getApplicationContext()));
        actionDialog.addItem(getString(R.string.app_view_transaction), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The filter lists expenses between the budget's start and end times, largest
                // amount first and not grouped by date.
                TransactionFilter filter = new TransactionFilter();
                filter.name = budget.getDisplayName(getApplicationContext(), book);
                filter.type = TransactionType.EXPENSE;
                filter.minDate = budget.startTime;
                filter.maxDate = budget.endTime;
                // Only a positive categoryId adds a category filter, so a total budget (id 0 or
                // less) lists every expense in its time span.
                if (budget.categoryId > 0) {
                    filter.addCategoryId(budget.categoryId);
                }
                filter.includeParentCategories = true;
                filter.groupByDate = false;
                filter.order = TransactionFilter.SortOrder.AMOUNT_DESC;
                ActivityNavigator.openTransactions(BudgetActivity.this, filter);
            }
        });
        // The transfer entry is offered for every categoryId except -1, and it passes the shown
        // year and month along with the budget id.
        if (budget.categoryId != -1) {
            actionDialog.addItem(getString(R.string.budget_transfer), new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ActivityNavigator.openBudgetTransfer(BudgetActivity.this, year, month, budget.id);
                }
            });
        }
        actionDialog.addItem(getString(R.string.com_edit), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Passes the existing budget id with -1 for year and month, the reverse of the add
                // action in initViews, which passes -1L as id with the shown year and month.
                ActivityNavigator.openEditBudget(BudgetActivity.this, budget.id, -1, -1);
            }
        });
        actionDialog.addItem(getString(R.string.com_delete), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showDeleteDialog(budget);
            }
        });
        actionDialog.show();
    }

    /**
     * The message variant is chosen by categoryId > 0: one hint for category budgets, the other
     * for total budgets; both take the budget's name.
     */
    private void showDeleteDialog(final Budget budget) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog2(this);
        String categoryName = budget.getName(getApplicationContext());
        if (budget.categoryId > 0) {
            deleteDialog.setMessage(getString(R.string.budgets_delete_budget_hint, categoryName));
        } else {
            deleteDialog.setMessage(getString(R.string.budgets_delete_budget_hint2, categoryName));
        }
        deleteDialog.setConfirm(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, then the budget is hidden through BudgetDao, and
                // refreshAll reloads the page so the list reflects the change.
                deleteDialog.dismiss();
                BudgetDao.hide(getBackupDatabase(), budget.id);
                showToastRes(R.string.com_deleted);
                refreshAll(true);
            }
        });
        deleteDialog.show();
    }


    @Override
    public void onPageRefresh() {
        // Both lists are cleared before reloading, so repeated refreshes never duplicate rows.
        visibleItems.clear();
        allItems.clear();
        //total number of days
        totalDays = DateUtils.getPeriodDayCount(year, month, book.getMonthStart());
        //Calculate elapsed days
        long now = System.currentTimeMillis();
        long begin = DateUtils.getDayOfMonthStartMillis(year, month, book.getMonthStart());
        long end = DateUtils.getDayOfMonthEndMillis(year, month, book.getMonthStart());
        // A future period counts 0 elapsed days and a past one counts all of them; otherwise, for
        // example, now 10 days after begin gives getDaysDiff 10.
        if (now < begin) {
            elapsedDays = 0;
        } else if (now > end) {
            elapsedDays = totalDays;
        } else {
            elapsedDays = DateUtils.getDaysDiff(begin, now);
        }

        List<Budget> items = BudgetDao.getBudgets(getBackupDatabase(), year, month, isShowDeleted());
        if (items != null && !items.isEmpty()) {
            // Maps categoryId to budget so children can find their parent; if two budgets share a
            // categoryId, the later one in the list wins.
            Map<Long, Budget> parents = new HashMap<>();
            for (int i = 0; i < items.size(); i++) {
                Budget item = items.get(i);
                parents.put(item.categoryId, item);
            }
            for (int i = 0; i < items.size(); i++) {
                Budget item = items.get(i);
                // A child whose parent budget is not in this period's list is still added but
                // marks no parent.
                if (item.parentCategoryId > 0) {
                    Budget parent = parents.get(item.parentCategoryId);
                    if (parent != null) {
                        parent.hasChildren = true;
                    }
                }
                // After a reload, visibleItems holds only non-child rows; children appear only
                // when updateChildren runs after an arrow click.
                if (!item.isChild) {
                    visibleItems.add(item);
                }
                allItems.add(item);
            }
        }

        // With a month start other than 1 the period crosses a calendar month boundary, so the
        // label shows its start and end dates instead of one year-month.
        if (this.book.getMonthStart() != 1) {
            long monthStart = DateUtils.getDayOfMonthStartMillis(year, month, this.book.getMonthStart());
            long monthEnd = DateUtils.getDayOfMonthEndMillis(year, month, this.book.getMonthStart());
            String monthStartStr = MoneyFormatter.formatDate(getApplicationContext(), monthStart);
            String monethEndStr = MoneyFormatter.formatDate(getApplicationContext(), monthEnd);
            dateView.setText(monthStartStr + " - " + monethEndStr);
        } else {
            String monthStr = MoneyFormatter.formatYearMonth(getApplicationContext(), year, month);
            dateView.setText(monthStr);
        }

        // When the period has no top-level budgets the list and its footer hint are hidden and
        // only the empty text shows.
        if (!visibleItems.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            budgetListView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            budgetListView.setVisibility(View.GONE);
        }
    }


    /**
     * The add button reads year and month when clicked, so it always creates a budget for the
     * period on screen at that moment.
     */
    public void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.app_budget);
        ImageView addView = addIconAction(R.drawable.ic_add_black_24dp, 0, null, getString(R.string.com_add));
        addView.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        addView.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        addView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openEditBudget(BudgetActivity.this, -1L, year, month);
            }
        });
        LinearLayout.LayoutParams dividerLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dividerLP.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        dividerLP.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16);

        budgetListView = (ListView) findViewById(R.id.budget_lv);
        TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.app_list_footer_16_20_12sp, null);
        tv.setText(R.string.budget_copy_hint);
        int leftRightPadding = DensityUtils.dpToPx(this, 24);
        int topBottomPadding = DensityUtils.dpToPx(this, 14);
        tv.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
        tv.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
        // The hint footer is added before setAdapter, which older Android versions require for
        // addFooterView.
        budgetListView.addFooterView(tv);

        dateView = (TextView) findViewById(R.id.date_tv);
        ImageView lastMonthImage = (ImageView) findViewById(R.id.last_iv);
        ImageView nextMonthImage = (ImageView) findViewById(R.id.next_iv);
        lastMonthImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextMonthImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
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

        emptyView = (TextView) findViewById(R.id.empty_tv);
        adapter = new BudgetListAdapter();
        budgetListView.setAdapter(adapter);
    }

    /**
     * The period comes from saved state first, then from the launching intent's extras, and only
     * then from the current date.
     */
    public void initData(Bundle savedInstanceState) {
        book = getCurrentAccountBook();
        currencySymbol = CurrencyRepository.getByCode(getApplicationContext(), book.currencyCode).symbol;
        Calendar now = Calendar.getInstance();
        // now is adjusted by setDayOfMonthStart before year and month are read, so the default
        // follows the book's period start rather than the plain calendar month.
        DateUtils.setDayOfMonthStart(now, book.getMonthStart());
        int currYear = DateUtils.getYear(now.getTimeInMillis());
        int currMonth = DateUtils.getMonth(now.getTimeInMillis());
        if (savedInstanceState != null) {
            this.year = savedInstanceState.getInt("year", currYear);
            this.month = savedInstanceState.getInt("month", currMonth);
        } else {
            Intent intent = getIntent();
            this.year = intent.getIntExtra("year", currYear);
            this.month = intent.getIntExtra("month", currMonth);
        }
    }

    /**
     * initData must run before initViews, because the views and later refreshes depend on book,
     * year and month.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.budget);

        initData(savedInstanceState);
        initViews();
    }

    /**
     * Dialogs still showing are dismissed so they do not outlive the activity's window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionDialog != null) {
            actionDialog.dismiss();
            actionDialog = null;
        }

        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState == null) {
            return;
        }
        // An unset period is not saved; initData then finds a non-null bundle without the keys and
        // falls back to the current period, not to the intent.
        if (year <= 0 || month < 0) {
            return;
        }
        outState.putInt("year", year);
        outState.putInt("month", month);
    }

    /**
     * Serves visibleItems only; the item id is simply the position.
     */
    private class BudgetListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each row's views
            // and listeners are bound fresh.
            View view = LayoutInflater.from(BudgetActivity.this).inflate(R.layout.budget_list_item2, null);

            LinearLayout categoryBudgetLayout = (LinearLayout) view.findViewById(R.id.category_budget_chart_ll);
            TextView categoryTextView = (TextView) view.findViewById(R.id.category_tv);
            TextView leftTextView = (TextView) view.findViewById(R.id.left_tv);
            TextView stateTextView = (TextView) view.findViewById(R.id.state_tv);
            ProgressChartView progressChart = (ProgressChartView) view.findViewById(R.id.category_chart);
            ImageView shiftImageView = (ImageView) view.findViewById(R.id.shift_iv);
            ImageView arrowView = (ImageView) view.findViewById(R.id.arrow_iv);

            arrowView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            shiftImageView.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

            final Budget item = visibleItems.get(position);
            // The shift icon indents child rows under their parent.
            if (item.isChild) {
                shiftImageView.setVisibility(View.VISIBLE);
            } else {
                shiftImageView.setVisibility(View.GONE);
            }

            // Only parents show the arrow, and its image follows the expanded flag.
            if (item.hasChildren) {
                arrowView.setVisibility(View.VISIBLE);
                arrowView.setImageResource(item.expanded ? R.drawable.icon_expand_light_up : R.drawable.icon_expand_light);
            } else {
                arrowView.setVisibility(View.GONE);
            }
            arrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the parent and rebuilds the visible rows from allItems.
                    item.expanded = !item.expanded;
                    updateChildren(item);
                }
            });

            // A negative remaining amount switches the label to "over"; the amount itself is still
            // formatted as is.
            if (item.leftAmount < 0) {
                stateTextView.setText(R.string.app_over);
            } else {
                stateTextView.setText(R.string.app_left);
            }

            leftTextView.setText(MoneyFormatter.format(BudgetActivity.this, item.leftAmount, 2, currencySymbol));

            String category = item.categoryName;
            // A categoryId of 0 or less marks the total budget, which gets the generic total label
            // instead of a category name.
            if (item.categoryId <= 0) {
                category = getString(R.string.budget_total);
            }
            // A hidden budget takes precedence over a deprecated category; strike-through is set
            // or cleared explicitly in every branch.
            if (item.visibility == Visibility.INVISIBLE) {
                categoryTextView.getPaint().setStrikeThruText(true);
                category = getString(R.string.budget_category_deleted, category);
            } else if (item.categoryIsDeprecated) {
                categoryTextView.getPaint().setStrikeThruText(true);
                category = getString(R.string.budget_category_deprecated, category);
            } else {
                categoryTextView.getPaint().setStrikeThruText(false);
            }
            categoryTextView.setText(category);

            progressChart.setRoundX(DensityUtils.dpToPx(getApplicationContext(), 2));
            progressChart.setRoundY(DensityUtils.dpToPx(getApplicationContext(), 2));
            progressChart.setBarHeight(DensityUtils.dpToPx(getApplicationContext(), 18));
            progressChart.setBarBackgroundColor(getResources().getColor(R.color.skin_content_divider));
            progressChart.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
            progressChart.setMarkLineWdith(DensityUtils.dpToPx(getApplicationContext(), 1));
            progressChart.setDrawMarkLine(true);
            progressChart.setDrawMarkLineComment(false);
            progressChart.setDrawProgressComment(true);
            progressChart.setProgressCommentFontBold(false);
            progressChart.setProgressCommentLeftPadding(DensityUtils.dpToPx(getApplicationContext(), 4));
            progressChart.setProgressCommentColor(getResources().getColor(R.color.white));
            progressChart.setProgressCommentSize(10);
            progressChart.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
            progressChart.setFirstDrawWithAniming(false);
            // Colors follow getProgressState: yellow when spending runs ahead of elapsed time, red
            // when overspent, green otherwise.
            int state = getProgressState(item.leftAmount, item.usedRatio);
            if (state == 0) {
                progressChart.setActualProgressColor(getResources().getColor(R.color.yellow));
            } else if (state == -1) {
                progressChart.setActualProgressColor(getResources().getColor(R.color.red));
            } else {
                progressChart.setActualProgressColor(getResources().getColor(R.color.green));
            }
            progressChart.setActualProgress((float) item.usedRatio);
            // The mark line sits at the same elapsed/total ratio that getProgressState compares
            // against, so a bar past the line is the yellow case.
            progressChart.setExpectProgress((float) elapsedDays / totalDays);
            // Shows the used percentage and the budget amount, each to two decimals, joined by
            // "of".
            String progressComment = MoneyFormatter.formatPercent(item.usedRatio, 2, false) + "  of  "
                    + MoneyFormatter.formatNumber(Double.valueOf(item.amount), 2);
            progressChart.setProgressComment(progressComment);
            progressChart.invalidate();

            // A tap opens the budget's detail; a long press opens the action menu and returns
            // true, so the press is consumed.
            categoryBudgetLayout.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ActivityNavigator.openBudgetDetail(BudgetActivity.this, item.id);
                }
            });
            categoryBudgetLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showItemMenu(item);
                    return true;
                }
            });

            return view;
        }

        /**
         * Returns early for a budget without children or an empty allItems, leaving the list
         * unchanged.
         */
        private void updateChildren(Budget budget) {
            if (budget == null || !budget.hasChildren) {
                return;
            }

            if (allItems == null || allItems.isEmpty()) {
                return;
            }

            // visibleItems is rebuilt in allItems order. Children of the toggled budget copy its
            // expanded flag, and a row stays visible when it is not a child or its parent is
            // expanded. Other parents' children keep their own flag, so their expansion survives.
            visibleItems.clear();
            for (int i = 0; i < allItems.size(); i++) {
                Budget item = allItems.get(i);
                if (item.parentCategoryId == budget.categoryId) {
                    item.parentExpanded = budget.expanded;
                }
                if (!item.isChild || item.parentExpanded) {
                    visibleItems.add(item);
                }
            }
            // Tells the ListView to redraw from the rebuilt visibleItems.
            adapter.notifyDataSetChanged();
        }

    }


}
