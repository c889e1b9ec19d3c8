/*
 * Builds the home overview screen as a set of cards: alerts, account balances, this month's budget
 * progress, a twelve-month cashflow pager, bill reminders and a spending pie chart. Views are
 * bound once in initView from onCreateView, and every onResume calls onRefresh, which submits six
 * BackgroundTask jobs through Transport.execute with increasing second arguments from 25L to 275L.
 * Each job queries the database and server time of the host activity in doInBackground, keeps the
 * results in its own fields, and fills only its own card in onPostExecute, and only while the
 * fragment is still added. The cashflow pager shares cashflowStats and lastCashflowPosition with
 * its adapter and page listener.
 */
package bravevex.lonicera.activity.home;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.collection.LongSparseArray;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.android.sdk.http.BackgroundTask;
import bravevex.android.sdk.http.Transport;
import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.bean.AccountStat;
import bravevex.lonicera.data.bean.AccountType;
import bravevex.lonicera.data.bean.Bill;
import bravevex.lonicera.data.bean.Budget;
import bravevex.lonicera.data.bean.CashflowStat;
import bravevex.lonicera.data.bean.CategoryStat;
import bravevex.lonicera.data.bean.HighSpending;
import bravevex.lonicera.data.bean.Month;
import bravevex.lonicera.data.bean.MonthBudget;
import bravevex.lonicera.data.db.AccountDao;
import bravevex.lonicera.data.db.AlertDao;
import bravevex.lonicera.data.db.BillDao;
import bravevex.lonicera.data.db.BudgetDao;
import bravevex.lonicera.data.db.CashflowDao;
import bravevex.lonicera.data.db.TrendsDao;
import bravevex.lonicera.data.prefs.PersonalizedPrefs;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.widget.ColorDescView;
import bravevex.lonicera.widget.OverlayScrollView;
import bravevex.lonicera.widget.PieChartView;
import bravevex.lonicera.widget.ProgressChartView;

/**
 * 主页概览界面
 *
 */
public class OverviewFragment extends Fragment implements OverlayScrollView.OnOverlayScrollListener {
    /**
     * Host activity from the last attach. Kept after detach for background tasks that are still running.
     */
    private BaseActivity hostActivity;

    /**
     * Wired in setOverlayView to overlay views that live in the host activity; onOverlayReached
     * forwards to it.
     */
    private OverlayScrollView overlayScrollView;

    private LinearLayout alertLL;
    private TextView alertTV;

    /**
     * Whole account card; hidden when no account types are configured for the overview.
     */
    private View accountCard;
    private LinearLayout accountLL;
    private TextView cashTV;
    private TextView debitTV;
    private TextView creditTV;
    private TextView cashNameTV;
    private TextView debitNameTV;
    private TextView creditNameTV;
    private LinearLayout cashLL;
    private LinearLayout debitLL;
    private LinearLayout creditLL;


    private LinearLayout budgetsLL;
    private TextView budgetMonthTV;
    private ProgressChartView budgetChart;

    private ViewPager cashflowPager;
    /**
     * Stays -1 until the user selects a cashflow page; while it is -1, refreshCashflowView jumps
     * to the last page, otherwise it restores this position after each reload.
     */
    private int lastCashflowPosition = -1;
    /**
     * Backing list read by CashflowPagerAdapter for getCount and instantiateItem; it is cleared
     * and refilled in place on the main thread, then notifyDataSetChanged runs, so the adapter
     * never sees a half-built list.
     */
    private List<CashflowStat> cashflowStats = new ArrayList<>();
    private CashflowPagerAdapter cashflowPagerAdapter;

    private LinearLayout brLL;
    private TextView brTV;

    private TextView trendsTV;
    private TextView spendingEmptyTV;
    private LinearLayout spendingChartLL;
    private TextView spendingMonthTV;
    private PieChartView spendingChart;
    private ColorDescView colorDescView;
    /**
     * Ten slice colors; the array length also caps how many category rows refreshTrendsView
     * requests from TrendsDao and how many slices it draws.
     */
    private final int[] pieColors = new int[]{R.color.pie_color_1, R.color.pie_color_2, R.color.pie_color_3,
            R.color.pie_color_4, R.color.pie_color_5, R.color.pie_color_6, R.color.pie_color_7, R.color.pie_color_8,
            R.color.pie_color_9, R.color.pie_color_10,};
    /**
     * Only the first four slices get a legend entry; slices five to ten are drawn without a label.
     */
    private final int maxDescCount = 4;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BaseActivity or this cast throws at attach time; the reference backs
        // getDatabase, getServerTime and the prefs getters used from background tasks.
        hostActivity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.home_overview, container, false);
        initData();
        // Binding must happen before any refresh, since every onPostExecute writes to these
        // fields; onResume follows view creation, so the order holds.
        initView(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        StatManager.onPageStart(getActivity(), getString(R.string.stat_home_overview));
        // Reloads every card on each resume, so data edited on another screen shows up when the
        // user returns here.
        onRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        StatManager.onPageEnd(getActivity(), getString(R.string.stat_home_overview));
    }


    private void initData() {

    }


    public String getCurrencySymbol() {
        // Returns null once the activity is gone or finishing; callers pass the result straight
        // into FormatUtils.formatCurrency.
        if (getActivity() == null || getActivity().isFinishing()) {
            return null;
        }
        return ((BaseActivity) getActivity()).getCurrentCurrency().symbol;
    }

    public void onRefresh() {
        // The six refreshes do not depend on each other; each task writes only the views of its
        // own card, so their completion order does not matter.
        refreshAlertView();
        refreshAccountView();
        refreshBudgetView();
        refreshCashflowView();
        refreshBillView();
        refreshTrendsView();
    }


    private void refreshAlertView() {
        // Shows one alert by priority: an over-budget category first, then unusually high spending
        // this month, then a bill reminder due within seven days, else a no-alerts message; only
        // the first item of the winning list is shown.
        Transport.execute(new BackgroundTask<Void>() {
            private List<Budget> overBudgets;
            private List<HighSpending> highSpendings;
            private List<Bill> bills;

            @Override
            public void onPreExecute() {
            }

            @Override
            public Void doInBackground() {
                // Dates follow the host's server time rather than the device clock, as in every
                // other refresh task.
                long now = getServerTime();

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(now);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);

                long startTime = now;
                // The reminder window runs from now to seven days later; Calendar rolls across
                // month ends, so from the 28th of January the window ends on the 4th of February.
                calendar.add(Calendar.DAY_OF_MONTH, 7);
                long endTime = calendar.getTimeInMillis();

                overBudgets = AlertDao.getOverBudgets(getDatabase());
                // Returning early skips the lower-priority queries once an alert is found; their
                // lists stay null, and onPostExecute checks the lists in the same order.
                if (overBudgets != null && !overBudgets.isEmpty()) {
                    return null;
                }

                highSpendings = AlertDao.getHighSpendings(getDatabase(), year, month);
                if (highSpendings != null && !highSpendings.isEmpty()) {
                    return null;
                }

                bills = BillDao.getReminders(getDatabase(), startTime, endTime);
                if (bills != null && !bills.isEmpty()) {
                    return null;
                }

                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                if (!isAdded()) {
                    return;
                }
                if (overBudgets != null && !overBudgets.isEmpty()) {
                    Budget budget = overBudgets.get(0);
                    // The overspent figure is used minus budgeted, both with zero decimals; with
                    // 1200 used against a budget of 1000 it shows 200 over.
                    alertTV.setText(getString(R.string.alert_over_budget_detail, FormatUtils.formatCurrency(getActivity(), budget.nUsedAmount, 0, getCurrencySymbol()),
                            budget.nCategoryName, FormatUtils.formatCurrency(getActivity(), budget.nUsedAmount - budget.amount, 0, getCurrencySymbol())));
                    return;
                }

                if (highSpendings != null && !highSpendings.isEmpty()) {
                    HighSpending highSpending = highSpendings.get(0);
                    // Math.abs makes both the spent and usual amounts print without a sign,
                    // whatever sign the DAO stores them with.
                    alertTV.setText(getString(R.string.alert_high_spending_detail, FormatUtils.formatCurrency(getActivity(), Math.abs(highSpending.mSpentAmount), 2, getCurrencySymbol()),
                            highSpending.mCategoryName, FormatUtils.formatCurrency(getActivity(), Math.abs(highSpending.mUsualAmount), 2, getCurrencySymbol())));
                    return;
                }

                if (bills != null && !bills.isEmpty()) {
                    Bill bill = bills.get(0);
                    alertTV.setText(getString(R.string.alert_bill_reminder_detail, bill.name,
                            FormatUtils.formatCurrency(getActivity(), bill.amount, 2, getCurrencySymbol()),
                            FormatUtils.formatMonthDay(bill.mReminderTime)));
                    return;
                }

                // Reached only when all three lists are null or empty.
                alertTV.setText(R.string.home_you_have_no_alerts);
            }
        }, 25L);
    }

    /**
     * Reads through hostActivity rather than getActivity, so it still works when called from a
     * background task.
     */
    public PersonalizedPrefs getPersonalizedPrefs() {
        return hostActivity.getPersonalizedPrefs();
    }


    private void refreshAccountView() {
        Transport.execute(new BackgroundTask<Void>() {
            private List<AccountType> accountTypes;
            private LongSparseArray<AccountStat> map;

            @Override
            public void onPreExecute() {
            }

            @Override
            public Void doInBackground() {
                // The user's chosen account types, in display order; only the first three are
                // shown.
                accountTypes = getPersonalizedPrefs().getOverviewShowAccountTypes();
                List<AccountStat> accountStats = AccountDao.getAccountStats(getDatabase());
                if (accountStats == null) {
                    accountStats = new ArrayList<>();
                }
                // Keyed by each stat's type nativeInt so every configured type can be matched to
                // its balance; if two stats share a type, the later one wins.
                map = new LongSparseArray<>(accountStats.size());
                for (int i = 0; i < accountStats.size(); i++) {
                    AccountStat stat = accountStats.get(i);
                    map.put(stat.type.nativeInt, stat);
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                if (!isAdded()) {
                    return;
                }

                // Resets all three slots to a zero, green balance first, so a slot not filled
                // below does not keep a value from an earlier refresh.
                cashTV.setText(FormatUtils.formatCurrency(getActivity(), 0, 0, getCurrencySymbol()));
                cashTV.setTextColor(getResources().getColor(R.color.green));
                debitTV.setText(FormatUtils.formatCurrency(getActivity(), 0, 0, getCurrencySymbol()));
                debitTV.setTextColor(getResources().getColor(R.color.green));
                creditTV.setText(FormatUtils.formatCurrency(getActivity(), 0, 0, getCurrencySymbol()));
                creditTV.setTextColor(getResources().getColor(R.color.green));

                if (accountTypes == null || accountTypes.isEmpty()) {
                    accountCard.setVisibility(View.GONE);
                    return;
                }
                accountCard.setVisibility(View.VISIBLE);
                // All slots start hidden and each configured type reveals one, so with two types
                // the third slot stays gone.
                cashLL.setVisibility(View.GONE);
                debitLL.setVisibility(View.GONE);
                creditLL.setVisibility(View.GONE);

                for (int i = 0; i < accountTypes.size(); i++) {
                    // Slots are filled by position, not by account type: index 0 uses the cash
                    // views, 1 the debit views and 2 the credit views, and anything past three
                    // types is ignored.
                    if (i > 2) {
                        break;
                    }
                    AccountType type = accountTypes.get(i);

                    AccountStat stat = map.get(type.nativeInt);
                    // A configured type with no stats row is shown as a zero balance instead of
                    // being skipped.
                    if (stat == null) {
                        stat = new AccountStat();
                        stat.type = type;
                        stat.numBalance = 0;
                    }

                    if (i == 0) {
                        cashTV.setText(FormatUtils.formatCurrency(getActivity(), stat.numBalance, 0, getCurrencySymbol()));
                        // Zero or positive balances are green, negative ones black; the same rule
                        // repeats for the other two slots.
                        if (stat.numBalance >= 0) {
            				cashTV.setTextColor(getResources().getColor(R.color.green));
            			} else {
            				cashTV.setTextColor(getResources().getColor(R.color.black));
            			}
                        cashNameTV.setText(type.getName(getActivity()));
                        cashLL.setVisibility(View.VISIBLE);
                    } else if (i == 1) {
                        debitTV.setText(FormatUtils.formatCurrency(getActivity(), stat.numBalance, 0, getCurrencySymbol()));
                        if (stat.numBalance >= 0 ) {
            				debitTV.setTextColor(getResources().getColor(R.color.green));
            			} else {
            				debitTV.setTextColor(getResources().getColor(R.color.black));
            			}
                        debitNameTV.setText(type.getName(getActivity()));
                        debitLL.setVisibility(View.VISIBLE);
                    } else if (i == 2) {
                        creditTV.setText(FormatUtils.formatCurrency(getActivity(), stat.numBalance, 0, getCurrencySymbol()));
                        if (stat.numBalance >= 0) {
            				creditTV.setTextColor(getResources().getColor(R.color.green));
            			} else {
            				creditTV.setTextColor(getResources().getColor(R.color.black));
            			}
                        creditNameTV.setText(type.getName(getActivity()));
                        creditLL.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 75L);
    }


    private boolean isUseSecondaryCategory() {
        // Passed to BudgetDao so budget totals follow the user's secondary-category setting.
        return hostActivity.getPersonalizedPrefs().isUseSecondaryCategory();
    }

    private void refreshBudgetView() {
        Transport.execute(new BackgroundTask<Void>() {
            private int month;
            private MonthBudget monthBudget;
            private long serverTime;

            @Override
            public void onPreExecute() {
            }

            @Override
            public Void doInBackground() {
                monthBudget = new MonthBudget();
                // Kept in a field because onPostExecute needs the same instant to place the today
                // mark on the chart.
                serverTime = getServerTime();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(serverTime);
                int year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                // The fresh MonthBudget is handed to BudgetDao; onPostExecute then reads its
                // usedRatio and leftAmount.
                BudgetDao.getBudgets(getDatabase(), year, month, monthBudget, isUseSecondaryCategory());
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                if (!isAdded()) {
                    return;
                }
                // Month is the zero-based Calendar.MONTH value.
                budgetMonthTV.setText(FormatUtils.formatMonth(month));
                budgetChart.setActualProgress((float) monthBudget.usedRatio);
                // The expected progress is day of month over days in month; on the 15th of a
                // 30-day month the mark line sits at 0.5.
                budgetChart.setExpectProgress((float) DateUtils.getDayOfMonth(serverTime) / (float) DateUtils.getMaxDayOfMonth(serverTime));
                // State -1 (over budget) is red, 0 (spending ahead of pace) is yellow and 1 (on
                // track) is green.
                int state = computeState(monthBudget.leftAmount, monthBudget.usedRatio);
                if (state == 0) {
                    budgetChart.setActualProgressColor(getResources().getColor(R.color.yellow));
                } else if (state == -1) {
                    budgetChart.setActualProgressColor(getResources().getColor(R.color.red));
                } else {
                    budgetChart.setActualProgressColor(getResources().getColor(R.color.green));
                }
                budgetChart.startAnimation();
            }
        }, 125L);
    }

    /**
     * Any negative leftAmount is over budget; otherwise the result is green while usedRatio
     * exceeds the expected ratio by at most a third of the remaining share. On the 15th of a
     * 30-day month the expected ratio is 0.5 and the margin is about 0.167, so a usedRatio of 0.6
     * is green and 0.7 is yellow.
     */
    private int computeState(double leftAmount, double usedRatio) {
        if (leftAmount < 0) {
            return -1;
        }
        double expectRatio = (double) DateUtils.getDayOfMonth(getServerTime()) / (double) DateUtils.getMaxDayOfMonth(getServerTime());
        // A zero or negative usedRatio counts as on track.
        if (usedRatio <= 0 || usedRatio - expectRatio <= (1 - expectRatio) / 3) {
            return 1;
        }
        return 0;
    }

    private void refreshCashflowView() {
        Transport.execute(new BackgroundTask<Void>() {
            private List<CashflowStat> newStats;

            @Override
            public void onPreExecute() {
            }

            @Override
            public Void doInBackground() {
                Calendar calendar = Calendar.getInstance();

                // The end time comes from DateUtils.setToPeriodEnd applied to the current server
                // time.
                calendar.setTimeInMillis(getServerTime());
                DateUtils.setToPeriodEnd(calendar, 1);
                long endTime = calendar.getTimeInMillis();

                // Stepping back eleven months, plus the current one, gives a window of twelve
                // months; the start is then moved to day 1 of that earliest month.
                calendar.add(Calendar.MONTH, -(12 - 1));
                DateUtils.setDayOfMonthStart(calendar, 1);
                long startTime = calendar.getTimeInMillis();
                newStats = CashflowDao.getCashflowStats(getDatabase(), startTime, endTime, true);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                if (!isAdded()) {
                    return;
                }
                // Cleared even when the query returned null or empty, so the pager then shows no
                // pages rather than stale ones.
                cashflowStats.clear();

                if (newStats != null && !newStats.isEmpty()) {
                    cashflowStats.addAll(newStats);
                }
                cashflowPagerAdapter.notifyDataSetChanged();
                // On the first load the pager opens on the last page; after the user has paged,
                // their chosen position is kept across refreshes.
                if (lastCashflowPosition < 0) {
                    cashflowPager.setCurrentItem(cashflowStats.size() - 1, false);
                } else {
                    cashflowPager.setCurrentItem(lastCashflowPosition, false);
                }
            }
        }, 175L);
    }

    /**
     * Pages are CashflowFragment children. FragmentPagerAdapter reuses an existing fragment for a
     * position, so getItem may not run again; the stat is therefore pushed in instantiateItem on
     * every instantiation, which POSITION_NONE forces after each notifyDataSetChanged.
     */
    private class CashflowPagerAdapter extends FragmentPagerAdapter {

        public CashflowPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Created by class name with no arguments; its data arrives through setCashflowStat in
            // instantiateItem.
            return Fragment.instantiate(getActivity(), CashflowFragment.class.getName());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            CashflowFragment frag = (CashflowFragment) super.instantiateItem(container, position);
            frag.setCashflowStat(cashflowStats.get(position));
            return frag;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed so a data reload rebuilds all pages and rebinds their
            // stats.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return cashflowStats.size();
        }
    }

    /**
     * Shows this month's first reminder, else next month's first reminder, else an empty message
     * whose click opens the reminder editor instead of the list.
     */
    private void refreshBillView() {
        Transport.execute(new BackgroundTask<Void>() {

            private List<Bill> thisMonthReminders;
            private List<Bill> nextMonthReminders;

            @Override
            public void onPreExecute() {
            }

            @Override
            public Void doInBackground() {
                long now = getServerTime();
                // Month gives start and end times for the month containing a timestamp.
                Month thisMonth = new Month(now);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(now);
                // Calendar clamps the day when adding a month, so January 31 becomes the end of
                // February and the next Month still covers February.
                calendar.add(Calendar.MONTH, 1);
                Month nextMonth = new Month(calendar.getTimeInMillis());

                thisMonthReminders = BillDao.getReminders(getDatabase(), thisMonth.getStartTime(), thisMonth.getEndTime());
                nextMonthReminders = BillDao.getReminders(getDatabase(), nextMonth.getStartTime(), nextMonth.getEndTime());
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                if (!isAdded()) {
                    return;
                }
                // The list-opening listener is set on every refresh because the empty branch below
                // replaces it; without resetting it, a stale editor listener would remain after
                // reminders appear.
                brLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PageRouter.jumpToBr(getActivity());
                    }
                });

                if (thisMonthReminders != null && !thisMonthReminders.isEmpty()) {
                    Bill bill = thisMonthReminders.get(0);
                    brTV.setText(getString(R.string.alert_bill_reminder_detail, bill.name,
                            FormatUtils.formatCurrency(getActivity(), bill.amount, 2, getCurrencySymbol()),
                            FormatUtils.formatMonthDay(bill.mReminderTime)));
                } else if (nextMonthReminders != null && !nextMonthReminders.isEmpty()) {
                    Bill bill = nextMonthReminders.get(0);
                    brTV.setText(getString(R.string.alert_bill_reminder_detail, bill.name,
                            FormatUtils.formatCurrency(getActivity(), bill.amount, 2, getCurrencySymbol()),
                            FormatUtils.formatMonthDay(bill.mReminderTime)));
                } else {
                    brTV.setText(R.string.home_no_bill_reminders);
                    brLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PageRouter.jumpToBrEdit(getActivity(), -1);
                        }
                    });
                }

            }
        }, 225L);
    }

    private void refreshTrendsView() {
        Transport.execute(new BackgroundTask<Void>() {
            private ArrayList<CategoryStat> categorySpendingStats;
            private int year;
            private int month;

            @Override
            public void onPreExecute() {
            }

            @Override
            public Void doInBackground() {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(getServerTime());
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                // Asks for at most as many categories as there are slice colors.
                categorySpendingStats = TrendsDao.getMonthCategorySpendingStats(getDatabase(), year, month, pieColors.length);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                if (!isAdded()) {
                    return;
                }
                spendingMonthTV.setText(FormatUtils.formatMonth(month));
                if (categorySpendingStats == null || categorySpendingStats.isEmpty()) {
                    spendingEmptyTV.setVisibility(View.VISIBLE);
                    // INVISIBLE keeps the chart's space in the layout while the empty text is
                    // shown, and the click listener is removed so an empty chart does not open the
                    // trends page.
                    spendingChartLL.setVisibility(View.INVISIBLE);
                    spendingChartLL.setOnClickListener(null);
                    return;
                }
                spendingEmptyTV.setVisibility(View.GONE);
                spendingChartLL.setVisibility(View.VISIBLE);
                spendingChartLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PageRouter.jumpToTrendsCategory(getActivity());
                    }
                });

                // The legend and chart are cleared first so repeated refreshes do not stack
                // slices.
                colorDescView.removeAllColorDescs();
                spendingChart.clear();
                // Guards against the DAO returning more rows than there are colors.
                int count = Math.min(pieColors.length, categorySpendingStats.size());
                for (int i = 0; i < count; i++) {
                    CategoryStat categoryStat = categorySpendingStats.get(i);
                    // Slice sizes use the absolute amount, so the sign of stored spending does not
                    // matter.
                    spendingChart.addColorBlock(new PieChartView.ColorBlock(getResources().getColor(pieColors[i]), Math.abs(categoryStat.amount), null));
                    if (i < maxDescCount) {
                        String categoryName;
                        // A category id of zero or less is labelled with the no-category string.
                        if (categoryStat.categoryId <= 0) {
                            categoryName = getString(R.string.app_no_category);
                        } else {
                            categoryName = categoryStat.categoryName;
                        }
                        colorDescView.addColorDesc(getResources().getColor(pieColors[i]), categoryName);
                    }
                }
                // Both views are invalidated explicitly so the newly added blocks and descriptions
                // get drawn.
                spendingChart.invalidate();
                colorDescView.invalidate();
            }
        }, 275L);
    }


    private void initView(View v) {
        overlayScrollView = (OverlayScrollView) v.findViewById(R.id.scrollview);
        // Must follow the lookup above, because setOverlayView configures overlayScrollView.
        setOverlayView(v);

        alertLL = (LinearLayout) v.findViewById(R.id.alert_ll);
        alertLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageRouter.jumpToAlert(getActivity());
            }
        });
        alertTV = (TextView) v.findViewById(R.id.alert_tv);


        accountCard = v.findViewById(R.id.account_card);
        accountLL = (LinearLayout) v.findViewById(R.id.account_ll);
        cashTV = (TextView) v.findViewById(R.id.cash_tv);
        debitTV = (TextView) v.findViewById(R.id.debit_tv);
        creditTV = (TextView) v.findViewById(R.id.credit_tv);
        cashNameTV = (TextView) v.findViewById(R.id.cash_name_tv);
        debitNameTV = (TextView) v.findViewById(R.id.debit_name_tv);
        creditNameTV = (TextView) v.findViewById(R.id.credit_name_tv);
        cashLL = (LinearLayout) v.findViewById(R.id.cash_ll);
        debitLL = (LinearLayout) v.findViewById(R.id.debit_ll);
        creditLL = (LinearLayout) v.findViewById(R.id.credit_ll);
        accountLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageRouter.jumpToAccount(getActivity());
            }
        });

        budgetsLL = (LinearLayout) v.findViewById(R.id.budgets_ll);
        budgetMonthTV = (TextView) v.findViewById(R.id.budget_month_tv);
        budgetsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageRouter.jumpToBudget(getActivity());
            }
        });
        budgetChart = (ProgressChartView) v.findViewById(R.id.budget_chart);
        // Sizes are converted from dp to pixels so the bar keeps the same physical height across
        // screen densities.
        budgetChart.setBarHeight(DensityUtils.dpToPx(getActivity(), 20));
        budgetChart.setBarBackgroundColor(getResources().getColor(R.color.progress_chart_bg));
        budgetChart.setActualProgressColor(getResources().getColor(R.color.progress_chart_normal));
        budgetChart.setMarkLineColor(getResources().getColor(R.color.progress_chart_mark_line));
        budgetChart.setMarkLineWdith(DensityUtils.dpToPx(getActivity(), 1));
        // The mark line is the "today" marker whose position refreshBudgetView sets through
        // setExpectProgress.
        budgetChart.setDrawMarkLine(true);
        budgetChart.setDrawMarkLineComment(true);
        budgetChart.setMarkLineComment(getResources().getString(R.string.app_today));
        budgetChart.setMarkLineCommentSize(11);
        budgetChart.setMarkLineCommentColor(getResources().getColor(R.color.progress_chart_mark_line_comment));
        budgetChart.setMarkLineCommentVerticalGap(DensityUtils.dpToPx(getActivity(), 4));
        budgetChart.setDrawProgressComment(false);

        cashflowPager = (ViewPager) v.findViewById(R.id.cashflow_pager);
        // Records each selected page so refreshCashflowView can restore it after a reload.
        cashflowPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                lastCashflowPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Uses the child fragment manager because the pages are fragments nested inside this one.
        cashflowPagerAdapter = new CashflowPagerAdapter(getChildFragmentManager());
        cashflowPager.setAdapter(cashflowPagerAdapter);


        brLL = (LinearLayout) v.findViewById(R.id.bill_reminders_ll);
        brTV = (TextView) v.findViewById(R.id.bill_reminders_tv);

        spendingChartLL = (LinearLayout) v.findViewById(R.id.spending_chart_ll);
        trendsTV = (TextView) v.findViewById(R.id.trends_tv);
        trendsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageRouter.jumpToTrends(getActivity());
            }
        });
        spendingEmptyTV = (TextView) v.findViewById(R.id.spending_empty_tv);
        spendingMonthTV = (TextView) v.findViewById(R.id.spending_month_tv);
        spendingChart = (PieChartView) v.findViewById(R.id.spending_chart);
        spendingChart.setOutterCircleColor(getResources().getColor(R.color.pie_chart_bg));
        spendingChart.setMinOutterCircleRadius(DensityUtils.dpToPx(getActivity(), 43));
        spendingChart.setInnerCircleColor(getResources().getColor(R.color.white));
        spendingChart.setInnerCircleRadius(DensityUtils.dpToPx(getActivity(), 16));
        spendingChart.setRotatable(false);
        colorDescView = (ColorDescView) v.findViewById(R.id.desc_chart);
        colorDescView.setColorWidth(DensityUtils.dpToPx(getActivity(), 10));
        colorDescView.setColorHeight(DensityUtils.dpToPx(getActivity(), 10));
        colorDescView.setDescGap(DensityUtils.dpToPx(getActivity(), 8));
        colorDescView.setColorDescGap(DensityUtils.dpToPx(getActivity(), 11));
        colorDescView.setDescColor(getResources().getColor(R.color.gray));
        colorDescView.setDescSize(13);
    }


    private void setOverlayView(View v) {
        // Looks these views up in the activity layout rather than the fragment's own view, and
        // casts the activity to HomeActivity as the scroll listener, so this fragment only works
        // inside HomeActivity.
        overlayScrollView.setOverlayView(getActivity().findViewById(R.id.overlay));
        overlayScrollView.setOnOverlayScrollListener(((HomeActivity) getActivity()));
        overlayScrollView.setRemainView(getActivity().findViewById(R.id.remain));
        overlayScrollView.setOverlayContainerView(getActivity().findViewById(R.id.overlay_container));
    }

    @Override
    public void onOverlayReached() {
        // Forwards the callback to the scroll view.
        overlayScrollView.overlayReached();
    }


    /**
     * Called from background tasks, so it uses the last attached BaseActivity, which stays set
     * after the fragment detaches.
     */
    private SQLiteDatabase getDatabase() {
        return hostActivity.getBackupDatabase();
    }

    private long getServerTime() {
        // Shared clock for every refresh task and computeState, so all cards agree on the current
        // day and month.
        return hostActivity.getServerTime();
    }


}
