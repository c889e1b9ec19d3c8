/*
 * Builds the home "updates" screen as five cards: latest transactions, uncategorized transactions
 * in a window around the current server month, bill reminders for the coming week, recently used
 * accounts, and budgets. onResume calls onRefresh, which starts one Transport background task per
 * card. Each task queries a DAO against the host activity's database in doInBackground. Its
 * onPostExecute then either hides the card or binds a new inner adapter to the card's LinearView.
 * Rows open detail or edit pages through PageRouter. The host must be a BaseActivity for the data
 * helpers and a HomeActivity for the overlay scroll wiring.
 */
package bravevex.lonicera.activity.home;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import bravevex.android.sdk.http.BackgroundTask;
import bravevex.android.sdk.http.Transport;
import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.bean.Account;
import bravevex.lonicera.data.bean.Bill;
import bravevex.lonicera.data.bean.Budget;
import bravevex.lonicera.data.bean.Currencies;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.bean.TransactionView;
import bravevex.lonicera.data.db.AccountDao;
import bravevex.lonicera.data.db.BillDao;
import bravevex.lonicera.data.db.BudgetDao;
import bravevex.lonicera.data.db.TransactionDao;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.OverlayScrollView;
import bravevex.lonicera.widget.ProgressChartView;

/**
 * 主页-动态
 *
 */
public class UpdatesFragment extends Fragment implements OverlayScrollView.OnOverlayScrollListener {
    // 最近交易记录最大数量
    private static final int RECENT_TRANSACTIONS_MAX_COUNT = 3;
    // 未分类交易记录最大数量
    private static final int UNCATEGORIZED_TRANSACTIONS_MAX_COUNT = 3;
    // 账单最大数量
    private static final int BILLS_MAX_COUNT = 3;
    // 最近使用的账户最大数量
    private static final int ACCOUNTS_MAX_COUNT = 3;
    // 最快告罄的预算最大数量
    private static final int BUDGETS_MAX_COUNT = 3;

    /**
     * Each card group pairs a container hidden when its query returns nothing, a LinearView that
     * receives an adapter, and a "see all" text that opens the full list. initView binds all of
     * them once.
     */
    private View recentCard;
    private LinearView recentTransactionLV;
    private TextView allTransactionsTV;

    private View uncategorizedCard;
    private LinearView uncategorizedTransactionLV;
    private TextView allUncategorizedTV;

    private View billCard;
    private LinearView upcomingBillsLV;
    private TextView allBillsTV;

    private View accountCard;
    private LinearView recentlyUsedAccountLV;
    private TextView allAccountsTV;

    private View budgetCard;
    private LinearView fastApproachingBudgetLV;
    private TextView allBudgetsTV;

    /**
     * Tied to the host activity's overlay views in setOverlayView, and told through
     * onOverlayReached when the overlay position is hit.
     */
    private OverlayScrollView overlayScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container only supplies layout params. initView must run
        // before any refresh, because the refresh callbacks write into the fields it sets.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.home_updates, container, false);
        initView(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page-start stat is paired with the page-end call in onPause through the same string
        // resource.
        StatManager.onPageStart(getActivity(), getString(R.string.stat_home_update));
        // Reloading on every resume brings the cards up to date after returning from the pages the
        // rows and links open.
        onRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        StatManager.onPageEnd(getActivity(), getString(R.string.stat_home_update));
    }

    /**
     * Starts five independent loads. Each one touches only its own card, so none waits on another,
     * and the cards may fill in any order.
     */
    public void onRefresh() {
        refreshRecentTransactionsView();
        refreshUncategorizedTransactionsView();
        refreshBillsView();
        refreshAccountsView();
        refreshBudgetsView();
    }

    /**
     * Returns null when detached or finishing. The bill and budget rows pass this value straight
     * to FormatUtils.formatCurrency as the symbol.
     */
    public String getCurrencySymbol() {
        if (getActivity() == null || getActivity().isFinishing()) return null;
        return ((BaseActivity) getActivity()).getCurrentCurrency().symbol;
    }

    private void refreshRecentTransactionsView() {
        // The second argument to Transport.execute is 50L here. It rises by 50 for each following
        // card (100, 150, 200, 250), staggering the five queries.
        Transport.execute(new BackgroundTask<Void>() {

            private List<Transaction> transactions;

            @Override
            public void onPreExecute() {

            }

            @Override
            public Void doInBackground() {
                // A detached fragment skips the query and leaves the list null. onPostExecute then
                // either returns on !isAdded or hides the card.
                if (getActivity() == null) return null;
                transactions = TransactionDao.getRecentTransactions(getDatabase(), RECENT_TRANSACTIONS_MAX_COUNT);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                // The callback can arrive after the fragment is detached. Returning here keeps it
                // from touching views or resources of a fragment that is no longer added.
                if (!isAdded()) return;
                // Null covers a skipped query and empty covers no data. Both hide the whole card
                // instead of showing an empty list.
                if (transactions == null || transactions.isEmpty()) {
                    recentCard.setVisibility(View.GONE);
                    return;
                }
                recentCard.setVisibility(View.VISIBLE);

                TransactionAdapter adapter = new TransactionAdapter(transactions);
                recentTransactionLV.setAdapter(adapter);
            }
        }, 50L);
    }

    private void refreshUncategorizedTransactionsView() {
        Transport.execute(new BackgroundTask<Void>() {
            private List<Transaction> transactions;

            @Override
            public void onPreExecute() {

            }

            @Override
            public Void doInBackground() {
                if (getActivity() == null) return null;
                // The window bounds are built from the server clock, not the device clock, through
                // the two DateUtils helpers.
                long serverTime = getServerTime();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(serverTime);
                DateUtils.setDayOfMonthStart(calendar, 1);
                long startTime = calendar.getTimeInMillis();
                DateUtils.setToPeriodEnd(calendar, 1);
                long endTime = calendar.getTimeInMillis();
                // Both bounds are divided by 1000 and cast to int because this DAO call takes
                // seconds; for example, 1,700,000,000,000 ms becomes 1,700,000,000 s. The query is
                // capped at three rows.
                transactions = TransactionDao.getUncategorizedTransactions(getDatabase(), UNCATEGORIZED_TRANSACTIONS_MAX_COUNT, (int) (startTime / 1000), (int) (endTime / 1000));
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                if (!isAdded()) return;
                if (transactions == null || transactions.isEmpty()) {
                    uncategorizedCard.setVisibility(View.GONE);
                    return;
                }
                uncategorizedCard.setVisibility(View.VISIBLE);

                TransactionAdapter adapter = new TransactionAdapter(transactions);
                uncategorizedTransactionLV.setAdapter(adapter);
            }
        }, 100L);
    }

    private void refreshBillsView() {
        Transport.execute(new BackgroundTask<Void>() {
            private List<Bill> bills;

            @Override
            public void onPreExecute() {

            }

            @Override
            public Void doInBackground() {
                if (getActivity() == null) return null;
                long serverTime = getServerTime();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(serverTime);
                // calendar.add moves seven days forward from the value setToStartOfDay produced,
                // and setToEndOfDay is applied to that later day. From the 10th, the end bound is
                // computed on the 17th. Calendar carries past month ends, so in a non-leap year 28
                // February plus seven gives 7 March.
                DateUtils.setToStartOfDay(calendar);
                long startTime = calendar.getTimeInMillis();
                calendar.add(Calendar.DAY_OF_MONTH, 7);
                DateUtils.setToEndOfDay(calendar);
                long endTime = calendar.getTimeInMillis();
                // Unlike the uncategorized query, these bounds are passed in milliseconds. No
                // count limit is passed, so BillReminderAdapter.getCount caps the rows at three.
                bills = BillDao.getReminders(getDatabase(), startTime, endTime);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                if (!isAdded()) return;
                if (bills == null || bills.isEmpty()) {
                    billCard.setVisibility(View.GONE);
                    return;
                }
                billCard.setVisibility(View.VISIBLE);

                BillReminderAdapter adapter = new BillReminderAdapter(bills);
                upcomingBillsLV.setAdapter(adapter);
            }
        }, 150L);
    }

    private void refreshAccountsView() {
        Transport.execute(new BackgroundTask<Void>() {
            private List<Account> accounts;

            @Override
            public void onPreExecute() {

            }

            @Override
            public Void doInBackground() {
                if (getActivity() == null) return null;
                // The DAO receives the cap of three, and AccountAdapter.getCount applies the same
                // cap again.
                accounts = AccountDao.getRecentUseAccounts(getDatabase(), ACCOUNTS_MAX_COUNT);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                if (!isAdded()) return;
                if (accounts == null || accounts.isEmpty()) {
                    accountCard.setVisibility(View.GONE);
                    return;
                }
                accountCard.setVisibility(View.VISIBLE);

                AccountAdapter adapter = new AccountAdapter(accounts);
                recentlyUsedAccountLV.setAdapter(adapter);
            }
        }, 200L);
    }

    private void refreshBudgetsView() {
        Transport.execute(new BackgroundTask<Void>() {
            private List<Budget> budgets;
            private int year;
            private int month;

            @Override
            public void onPreExecute() {

            }

            @Override
            public Void doInBackground() {
                if (getActivity() == null) return null;
                long serverTime = getServerTime();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(serverTime);
                // Year and month are captured here so the row click later filters transactions by
                // the same period. Calendar.MONTH is zero-based (January is 0) and is passed on
                // unchanged.
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                // Reads the secondary-category preference from the activity on the background
                // thread. No limit is passed, so BudgetAdapter.getCount caps the rows at three.
                budgets = BudgetDao.getFastApproachingBudgets(getDatabase(), isUseSecondaryCategory());
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                if (!isAdded()) return;
                if (budgets == null || budgets.isEmpty()) {
                    budgetCard.setVisibility(View.GONE);
                    return;
                }
                budgetCard.setVisibility(View.VISIBLE);

                BudgetAdapter adapter = new BudgetAdapter(budgets, year, month);
                fastApproachingBudgetLV.setAdapter(adapter);
            }
        }, 250L);
    }

    /**
     * Casts the host to BaseActivity. This is called only from the budget task after its
     * getActivity() null check.
     */
    private boolean isUseSecondaryCategory() {
        return ((BaseActivity) getActivity()).getPersonalizedPrefs().isUseSecondaryCategory();
    }

    private void initView(View v) {
        overlayScrollView = (OverlayScrollView) v.findViewById(R.id.scrollview);
        setOverlayView(v);

        // One 1dp-high, full-width params object is shared by all five LinearViews; at a density
        // of 3.0 that is 3 px.
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(getActivity(), 1));

        recentCard = v.findViewById(R.id.recent_card);
        recentTransactionLV = (LinearView) v.findViewById(R.id.recent_transactions_lv);
        recentTransactionLV.setDividerResource(R.color.home_divider_color);
        recentTransactionLV.setDividerLayoutParams(dividerLayoutParams);
        recentTransactionLV.setDividerEnabled(true);
        allTransactionsTV = (TextView) v.findViewById(R.id.all_transactions_tv);
        allTransactionsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A TransactionView with only a title set opens the list without filters.
                TransactionView qv = new TransactionView();
                qv.title = getString(R.string.app_all_transaction);
                PageRouter.jumpToTransactions(getActivity(), qv);
            }
        });

        uncategorizedCard = v.findViewById(R.id.uncategorized_card);
        uncategorizedTransactionLV = (LinearView) v.findViewById(R.id.uncategorized_transactions_lv);
        uncategorizedTransactionLV.setDividerResource(R.color.home_divider_color);
        uncategorizedTransactionLV.setDividerLayoutParams(dividerLayoutParams);
        uncategorizedTransactionLV.setDividerEnabled(true);
        allUncategorizedTV = (TextView) v.findViewById(R.id.all_uncategorized_tv);
        allUncategorizedTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransactionView qv = new TransactionView();
                // Only the uncategorized flag and a title are set, with no date range. The full
                // list is therefore not limited to the month window the card uses.
                qv.isUncategorized = true;
                qv.title = getString(R.string.home_all_uncategorized_transactions);
                PageRouter.jumpToTransactions(getActivity(), qv);
            }
        });

        billCard = v.findViewById(R.id.bill_card);
        upcomingBillsLV = (LinearView) v.findViewById(R.id.upcoming_bills_lv);
        upcomingBillsLV.setDividerResource(R.color.home_divider_color);
        upcomingBillsLV.setDividerLayoutParams(dividerLayoutParams);
        upcomingBillsLV.setDividerEnabled(true);
        allBillsTV = (TextView) v.findViewById(R.id.all_bill_reminders_tv);
        allBillsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageRouter.jumpToBr(getActivity());
            }
        });

        accountCard = v.findViewById(R.id.account_card);
        recentlyUsedAccountLV = (LinearView) v.findViewById(R.id.recently_used_accounts_lv);
        recentlyUsedAccountLV.setDividerResource(R.color.home_divider_color);
        recentlyUsedAccountLV.setDividerLayoutParams(dividerLayoutParams);
        recentlyUsedAccountLV.setDividerEnabled(true);
        allAccountsTV = (TextView) v.findViewById(R.id.all_accounts_tv);
        allAccountsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageRouter.jumpToAccount(getActivity());
            }
        });

        budgetCard = v.findViewById(R.id.budget_card);
        fastApproachingBudgetLV = (LinearView) v.findViewById(R.id.fast_approaching_budget_lv);
        fastApproachingBudgetLV.setDividerResource(R.color.home_divider_color);
        fastApproachingBudgetLV.setDividerLayoutParams(dividerLayoutParams);
        fastApproachingBudgetLV.setDividerEnabled(true);
        allBudgetsTV = (TextView) v.findViewById(R.id.all_budgets_tv);
        allBudgetsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageRouter.jumpToBudget(getActivity());
            }
        });
    }

    private void setOverlayView(View v) {
        // The overlay, remain and overlay-container views are looked up in the activity's layout,
        // not the fragment's, so the host must provide these ids. The listener cast requires a
        // HomeActivity.
        overlayScrollView.setOverlayView(getActivity().findViewById(R.id.overlay));
        overlayScrollView.setOnOverlayScrollListener((HomeActivity) getActivity());
        overlayScrollView.setRemainView(getActivity().findViewById(R.id.remain));
        overlayScrollView.setOverlayContainerView(getActivity().findViewById(R.id.overlay_container));
    }

    @Override
    public void onOverlayReached() {
        overlayScrollView.overlayReached();
    }

    /**
     * Every refresh task reads and queries through the database that the host BaseActivity's
     * getBackupDatabase returns. The calls run on background threads.
     */
    private SQLiteDatabase getDatabase() {
        return ((BaseActivity) getActivity()).getBackupDatabase();
    }

    /**
     * Returns milliseconds, as fed to Calendar.setTimeInMillis and the DateUtils day helpers.
     */
    private long getServerTime() {
        return ((BaseActivity) getActivity()).getServerTime();
    }

    /**
     * Shows at most three accounts, each in its own currency, with the account type as a subtitle;
     * a click opens the account detail page.
     */
    private class AccountAdapter extends BaseAdapter {
        private List<Account> accounts;

        public AccountAdapter(List<Account> accounts) {
            this.accounts = accounts;
        }

        @Override
        public int getCount() {
            return Math.min(ACCOUNTS_MAX_COUNT, accounts.size());
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so every call inflates a new row with no parent.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.home_update_account_item, null);
            final Account account = accounts.get(position);

            TextView nameTV = (TextView) v.findViewById(R.id.name_tv);
            TextView amountTV = (TextView) v.findViewById(R.id.amount_tv);
            TextView descTV = (TextView) v.findViewById(R.id.desc_tv);

            // The symbol comes from the account's own currency code, not the app-wide currency
            // that bills and budgets use. Amounts are formatted with zero decimals.
            String symbol = Currencies.getCurrency(getContext(), account.currencyCode).symbol;
            amountTV.setText(FormatUtils.formatCurrency(getActivity(), account.nRealBalance, 0, symbol));
            nameTV.setText(account.name);
            descTV.setText(account.type.getName(getActivity()));

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PageRouter.jumpToAccountDetail(getActivity(), account.id);
                }
            });
            return v;
        }
    }

    private class BillReminderAdapter extends BaseAdapter {
        private List<Bill> bills;

        public BillReminderAdapter(List<Bill> billReminders) {
            this.bills = billReminders;
        }

        @Override
        public int getCount() {
            // The DAO call gets no limit, so this min is what limits the card to three bills.
            return Math.min(bills.size(), BILLS_MAX_COUNT);
        }

        @Override
        public Object getItem(int position) {
            return bills.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.home_update_upcoming_bill_item, null);
            final Bill bill = bills.get(position);

            TextView nameTV = (TextView) v.findViewById(R.id.name_tv);
            TextView amountTV = (TextView) v.findViewById(R.id.amount_tv);
            TextView dateTV = (TextView) v.findViewById(R.id.date_tv);

            // Uses the app's current currency symbol and zero decimals. The date comes from the
            // bill's reminder time, the field the query window was matched on.
            amountTV.setText(FormatUtils.formatCurrency(getActivity(), bill.amount, 0, getCurrencySymbol()));
            nameTV.setText(bill.name);
            dateTV.setText(FormatUtils.formatDate(bill.mReminderTime));

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bill id captured in this row opens the bill's edit page.
                    PageRouter.jumpToBrEdit(getActivity(), bill.id);
                }
            });
            return v;
        }
    }

    /**
     * Holds the year and month captured at load time, so clicks use the period the data was loaded
     * for.
     */
    private class BudgetAdapter extends BaseAdapter {
        private List<Budget> budgets;
        private int year;
        private int month;


        public BudgetAdapter(List<Budget> budgets, int year, int month) {
            this.budgets = budgets;
            this.year = year;
            this.month = month;
        }

        @Override
        public int getCount() {
            // The budget query has no limit, so only the first three budgets in DAO order are
            // shown.
            return Math.min(budgets.size(), BUDGETS_MAX_COUNT);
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
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.home_update_fast_approaching_budget_item, null);
            final Budget budget = budgets.get(position);

            TextView categoryTV = (TextView) v.findViewById(R.id.fast_approaching_budget_category_tv);
            TextView leftTV = (TextView) v.findViewById(R.id.fast_approaching_budget_left_tv);
            TextView stateTV = (TextView) v.findViewById(R.id.fast_approaching_budget_state_tv);
            ProgressChartView chart = (ProgressChartView) v.findViewById(R.id.budget_chart);
            // Every row styles a new chart: 20dp bar, 1dp mark line, bold white progress text. The
            // spent color set here is always replaced after computeState below.
            chart.setBarHeight(DensityUtils.dpToPx(getActivity(), 20));
            chart.setBarBackgroundColor(UpdatesFragment.this.getResources().getColor(R.color.progress_chart_bg));
            chart.setActualProgressColor(UpdatesFragment.this.getResources().getColor(R.color.progress_chart_spent));
            chart.setMarkLineColor(getResources().getColor(R.color.progress_chart_mark_line));
            chart.setMarkLineWdith(DensityUtils.dpToPx(getActivity(), 1));
            chart.setDrawMarkLine(true);
            chart.setDrawMarkLineComment(false);
            chart.setDrawProgressComment(true);
            chart.setProgressCommentFontBold(true);
            chart.setProgressCommentLeftPadding(DensityUtils.dpToPx(getActivity(), 10));
            chart.setProgressCommentColor(UpdatesFragment.this.getResources().getColor(R.color.white));
            chart.setProgressCommentSize(12);
            chart.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);

            // Shows the absolute remaining amount, and the state label tells over from left.
            // nLeftAmount -120 shows 120 with app_over, while 80 shows 80 with app_left.
            leftTV.setText(FormatUtils.formatCurrency(getActivity(), Math.abs(budget.nLeftAmount), 0, getCurrencySymbol()));
            if (budget.nLeftAmount < 0) {
                stateTV.setText(R.string.app_over);
            } else {
                stateTV.setText(R.string.app_left);
            }
            categoryTV.setText(budget.nCategoryName);

            // State -1 (overspent) is red, 0 (running ahead of the month) is yellow, and any other
            // value is green.
            int state = computeState(budget.nLeftAmount, budget.nUsedRatio);
            if (state == 0) {
                chart.setActualProgressColor(getResources().getColor(R.color.yellow));
            } else if (state == -1) {
                chart.setActualProgressColor(getResources().getColor(R.color.red));
            } else {
                chart.setActualProgressColor(getResources().getColor(R.color.green));
            }
            chart.setActualProgress((float) budget.nUsedRatio);
            // The expected progress is the fraction of the month elapsed: day 15 of a 30-day month
            // gives 0.5. The float casts prevent integer division, which would give 0.
            chart.setExpectProgress((float) DateUtils.getDayOfMonth(getServerTime()) / (float) DateUtils.getMaxDayOfMonth(getServerTime()));
            chart.setProgressComment(formatProgressComment(budget.nUsedAmount, budget.amount));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the expense transactions of this budget's category, including
                    // subcategories and excluding hidden ones, for the captured year and month.
                    // Amounts are shown in the base view and the title is the category name.
                    TransactionView qv = new TransactionView();
                    qv.year = year;
                    qv.month = month;
                    qv.addCategoryId(budget.categoryId);
                    qv.isContainSubCategories = true;
                    qv.type = TransactionType.EXPENSE;
                    qv.isContainHidden = false;
                    qv.amountView = TransactionView.AmountView.BASE;
                    qv.title = budget.nCategoryName;
                    PageRouter.jumpToTransactions(getActivity(), qv);
                }
            });
            // Each new row starts its own chart animation.
            chart.startAnimation();
            return v;
        }

        /**
         * Produces "<used> of <amount>", with both amounts in the current currency symbol and zero
         * decimals.
         */
        private String formatProgressComment(double usedAmount, double amount) {
            return new StringBuilder(String.valueOf(FormatUtils.formatCurrency(getActivity(), usedAmount, 0, getCurrencySymbol())))
                    .append(" of ").append(FormatUtils.formatCurrency(getActivity(), amount, 0, getCurrencySymbol())).toString();
        }

        /**
         * Returns -1 when overspent. Otherwise it returns 1 when spending stays within a third of
         * the month's remaining fraction ahead of the time elapsed, and 0 when it runs further
         * ahead. On day 10 of 30, expect is 0.333 and the allowance is 0.222, so a ratio up to
         * 0.556 gives 1 and 0.6 gives 0. On the last day, expect is 1 and the allowance is 0, so
         * any ratio up to 1 gives 1. A ratio of zero or less always gives 1.
         */
        private int computeState(double leftAmount, double usedRatio) {
            if (leftAmount < 0) {
                //告罄
                return -1;
            } else {
                double expect = (double) DateUtils.getDayOfMonth(getServerTime()) / (double) DateUtils.getMaxDayOfMonth(getServerTime());
                if (usedRatio <= 0 || usedRatio - expect <= (1 - expect) / 3) {
                    //走稳
                    return 1;
                } else {
                    //快报警
                    return 0;
                }
            }
        }

    }

    /**
     * Used by both transaction cards. getCount has no cap and relies on the limit of three passed
     * to each DAO query.
     */
    private class TransactionAdapter extends BaseAdapter {

        private List<Transaction> transactions;

        public TransactionAdapter(List<Transaction> transactions) {
            this.transactions = transactions;
        }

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
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.home_update_recent_transaction_item, null);
            final Transaction t = transactions.get(position);

            TextView merchantTV = (TextView) v.findViewById(R.id.merchant_tv);
            TextView amountTV = (TextView) v.findViewById(R.id.amount_tv);
            TextView categoryTV = (TextView) v.findViewById(R.id.category_tv);
            TextView timeTV = (TextView) v.findViewById(R.id.time_tv);

            merchantTV.setText(t.getDisplayName(getActivity()));
            // The amount uses the transaction's own currency with two decimals. createTime is in
            // seconds, and the 1000L multiplier makes the product a long in milliseconds.
            String symbol = Currencies.getCurrency(getContext(), t.currencyCode).symbol;
            amountTV.setText(FormatUtils.formatCurrency(getActivity(), t.amount, 2, symbol));
            timeTV.setText(FormatUtils.formatUpdateTime(getActivity(), t.createTime * 1000L));
            // Income is green, expense black and transfer has its own color. Any other type keeps
            // the layout's default text color.
            if (t.type == TransactionType.INCOME) {
                amountTV.setTextColor(UpdatesFragment.this.getResources().getColor(R.color.green));
            } else if (t.type == TransactionType.EXPENSE) {
                amountTV.setTextColor(UpdatesFragment.this.getResources().getColor(R.color.black));
            } else if (t.type == TransactionType.TRANSFER) {
                amountTV.setTextColor(UpdatesFragment.this.getResources().getColor(R.color.transaction_transfer_color));
            }
            // Transfers show "out account → in account". Other types show the category name, or
            // the no-category text when categoryId is zero or negative.
            if (t.type == TransactionType.TRANSFER) {
                categoryTV.setText(new StringBuilder().append(t.nOutAccountName).append(" \u2192 ").append(t.nInAccountName).toString());
            } else {
                if (t.categoryId <= 0) {
                    categoryTV.setText(R.string.app_no_category);
                } else {
                    categoryTV.setText(t.nCategoryName);
                }
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The transaction captured in this row opens its edit page by id.
                    PageRouter.jumpToTransactionEdit(getActivity(), t.id);
                }
            });

            return v;
        }
    }
}
