/*
 * Shows the current account book's reminders in a list and lets the user mark them as read.
 * onCreate reads the book's period settings in initData, builds the title action and list in
 * initView, then starts LoadAlertsTask. That task gathers transaction reminders and several
 * ReminderQuery results off the main thread, puts unread ones first, and hands the result to the
 * shared alerts field. AlertAdapter draws each alert by its runtime type and attaches a click
 * listener that records the alert as read and opens a related screen, while markAllAsRead records
 * many alerts at once. Read state lives on each Alert in memory and in the log database, through
 * AlertCenter.saveReminder for transaction reminders and AlertCenter.markAlerted, keyed by year
 * and month, for the rest.
 */
package bravevex.lonicera.activity.alert;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.alert.AlertCenter;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.ReminderQuery;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountItem;
import bravevex.lonicera.model.AccountRepayment;
import bravevex.lonicera.model.AccountTimeBalance;
import bravevex.lonicera.model.Alert;
import bravevex.lonicera.model.BorrowingRepaymentAlert;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.ExpenseRankItem;
import bravevex.lonicera.model.IncomeDropItem;
import bravevex.lonicera.model.OverBudgetItem;
import bravevex.lonicera.model.RepaymentDateItem;
import bravevex.lonicera.model.ReminderType;
import bravevex.lonicera.model.SurplusReminder;
import bravevex.lonicera.model.TransactionReminder;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.bottomnav.DotView;

public class AlertActivity extends TitleActivity {
    private ListView listView;
    private TextView emptyView;
    private BaseAdapter adapter;
    /**
     * Shared by the adapter and both loaders. It is only refilled in showAlerts on the main
     * thread, and it starts empty, so the list shows nothing until the task finishes.
     */
    private List<Alert> alerts = new ArrayList<>();
    private AccountBook accountBook;
    /**
     * Holds the book's year-start value. It is only used, together with endDay, to build the
     * period passed to the expense statistics screen.
     */
    private int startDay;
    /**
     * Holds the book's month-start day. It shifts the calendar in initData and is passed to the
     * category-spike, income and expense-change queries.
     */
    private int endDay;
    /**
     * year and month (Calendar.MONTH, so zero-based) are the period under which read marks are
     * written and most queries run. They are fixed once in onCreate, so a page left open keeps its
     * starting period.
     */
    private int year;
    private int month;

    /**
     * Must run before LoadAlertsTask starts, because the task reads year, month and endDay. They
     * are read after DateUtils.setDayOfMonthStart has worked on the calendar, so any shift that
     * call makes carries into the period used everywhere else.
     */
    private void initData() {
        accountBook = getCurrentAccountBook();
        startDay = accountBook.getYearStart();
        endDay = accountBook.getMonthStart();
        Calendar calendar = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(calendar, endDay);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
    }

    /**
     * Returns early with no redraw when nothing is loaded. Otherwise it persists a read mark for
     * each unread alert, the same way the row click listeners do, but without opening any screen.
     */
    private void markAllAsRead() {
        if (alerts == null || alerts.isEmpty()) {
            return;
        }

        for (int i = 0; i < alerts.size(); i++) {
            Alert alert = alerts.get(i);
            // Already-read alerts are skipped, so pressing the action twice writes nothing new the
            // second time.
            if (alert.isDismissed()) {
                continue;
            }

            if (alert instanceof TransactionReminder) {
                TransactionReminder transactionReminder = (TransactionReminder) alert;
                // Only these three reminder types are dismissed; they are also the only
                // TransactionReminder types getView can draw. Any other type is left unread.
                if (transactionReminder.type == ReminderType.CYCLE_TRANSACTION ||
                        transactionReminder.type == ReminderType.REPAYMENT_RESET_UNSETTLED ||
                        transactionReminder.type == ReminderType.INSTALLMENT_TRANSACTION) {
                    transactionReminder.setDismissed(true);
                    AlertCenter.saveReminder(getLogDatabase(), transactionReminder);
                }
            } else {
                alert.setDismissed(true);
                // Non-reminder alerts are recorded by type, key and the page's period, so the same
                // key in another period counts as unread again.
                AlertCenter.markAlerted(getLogDatabase(), alert.getType(), alert.getKey(), year, month);
            }
        }

        // Redraws rows so the red dots disappear. The list is not re-sorted, so read rows stay
        // where they are until the next load.
        adapter.notifyDataSetChanged();
    }

    private void initView() {
        setTitle(R.string.app_reminder);
        setMoreEnabled(false);
        // The returned ImageView gets the title foreground tint and 16dp side padding.
        ImageView imageView = addIconAction(R.drawable.ic_done_all_black_24dp, 0, null, getString(R.string.com_read_all));
        imageView.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        imageView.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        // markAllAsRead skips already-read alerts, so a repeated run is harmless.
        imageView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                markAllAsRead();
            }
        });

        listView = findViewById(R.id.alert_lv);
        emptyView = findViewById(R.id.empty_tv);
        // Created over the still-empty alerts list; LoadAlertsTask fills the list and notifies the
        // adapter later.
        adapter = new AlertAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up the list and empty views. The task must
        // start last, because onPostExecute uses those views and the adapter.
        setContentView(R.layout.alert);
        initData();
        initView();
        new LoadAlertsTask().execute();
    }

    /**
     * Builds the alert list in its own alertList on a background thread and only copies it into
     * alerts in onPostExecute. The adapter therefore never sees a half-built list.
     */
    private class LoadAlertsTask extends AsyncTask<Void, Void, Void> {

        private List<Alert> alertList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // Paired with dismissWaitDialog in showAlerts.
            showWaitDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared so the list never carries items from an earlier run of this task object.
            alertList.clear();

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Transaction reminders are listed for the plain current calendar year and month, not
            // for the year and month fields set in initData.
            List<TransactionReminder> transactionReminders = AlertCenter.listTransactionReminders(getLogDatabase(), calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), getBackupDatabase());
            if (transactionReminders != null && !transactionReminders.isEmpty()) {
                alertList.addAll(transactionReminders);
            }

            // Each query reads both the backup and log databases for the page's period. A null or
            // empty result is skipped, and the order of these blocks sets the order within each
            // read or unread group.
            List<AccountItem> accountBillingDays = ReminderQuery.queryBillingAccounts(getBackupDatabase(), getLogDatabase(), year, month);
            if (accountBillingDays != null && !accountBillingDays.isEmpty()) {
                alertList.addAll(accountBillingDays);
            }

            List<AccountRepayment> accountRepayments = ReminderQuery.queryRepaymentAccounts(getBackupDatabase(), getLogDatabase(), year, month);
            if (accountRepayments != null && !accountRepayments.isEmpty()) {
                alertList.addAll(accountRepayments);
            }

            List<BorrowingRepaymentAlert> dueBorrowings = ReminderQuery.queryBorrowingDue(getBackupDatabase(), getLogDatabase(), year, month);
            if (dueBorrowings != null && !dueBorrowings.isEmpty()) {
                alertList.addAll(dueBorrowings);
            }

            List<RepaymentDateItem> dueLendings = ReminderQuery.queryLendingDue(getBackupDatabase(), getLogDatabase(), year, month);
            if (dueLendings != null && !dueLendings.isEmpty()) {
                alertList.addAll(dueLendings);
            }

            List<OverBudgetItem> overBudgets = ReminderQuery.queryActiveBudgets(getBackupDatabase(), getLogDatabase(), year, month);
            if (overBudgets != null && !overBudgets.isEmpty()) {
                alertList.addAll(overBudgets);
            }

            // These two trend queries and the income query also take endDay, the book's
            // month-start day.
            List<ExpenseRankItem> categorySpikes = ReminderQuery.queryCategorySpikes(getBackupDatabase(), getLogDatabase(), year, month, endDay);
            if (categorySpikes != null && !categorySpikes.isEmpty()) {
                alertList.addAll(categorySpikes);
            }

            // The income and expense-change queries each return at most one item, or null when
            // there is nothing to report.
            IncomeDropItem incomeDropRank = ReminderQuery.queryMonthlyIncomeChange(getBackupDatabase(), getLogDatabase(), year, month, endDay);
            if (incomeDropRank != null) {
                alertList.add(incomeDropRank);
            }

            SurplusReminder surplusFallAlert = ReminderQuery.queryMonthlyExpenseChange(getBackupDatabase(), getLogDatabase(), year, month, endDay);
            if (surplusFallAlert != null) {
                alertList.add(surplusFallAlert);
            }

            if (alertList != null && !alertList.isEmpty()) {
                // unread alerts first
                Collections.sort(alertList, new Comparator<Alert>() {

                    // Maps read to 1 and unread to 0, so unread alerts sort first.
                    // Collections.sort is stable, so query order survives within each group: for
                    // example [A read, B unread, C read, D unread] becomes [B, D, A, C].
                    private int compareAlerts(Alert alert1, Alert alert2) {
                        int dismissed1 = alert1.isDismissed() ? 1 : 0;
                        int dismissed2 = alert2.isDismissed() ? 1 : 0;
                        if (dismissed1 == dismissed2) {
                            return 0;
                        }

                        return dismissed1 > dismissed2 ?
                                1 : -1;
                    }

                    @Override
                    public int compare(Alert o1, Alert o2) {
                        return compareAlerts(o1, o2);
                    }
                });
            }

            return null;
        }

        /**
         * Runs on the main thread. It closes the wait dialog and replaces the contents of alerts
         * with the loaded list.
         */
        protected void showAlerts(Void v) {
            dismissWaitDialog();
            alerts.clear();
            if (alertList != null && !alertList.isEmpty()) {
                alerts.addAll(alertList);
            }
            // Shows the empty message in place of the list when no alerts were found.
            if (!alerts.isEmpty()) {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showAlerts(aVoid);
        }
    }

    /**
     * Reads the shared alerts list directly, so any change to that list must be followed by
     * notifyDataSetChanged on the main thread.
     */
    private class AlertAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return alerts.size();
        }

        @Override
        public Object getItem(int position) {
            return alerts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, because alerts have no common numeric id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Rows are recycled, so every branch below sets the icon background, image, title,
            // content, dot and listener again. This stops values from a previous row showing
            // through.
            if (convertView != null) {
                view = convertView;
            } else {
                view = LayoutInflater.from(AlertActivity.this).inflate(R.layout.alert_list_item, null);
            }

            ImageView alertIconIm = view.findViewById(R.id.icon_iv);
            // Every row's icon glyph is tinted white over its coloured circle.
            alertIconIm.setColorFilter(getResources().getColor(R.color.white));

            TextView alertTitleTv = view.findViewById(R.id.title_tv);
            TextView alertContentTv = view.findViewById(R.id.content_tv);
            DotView dotView = view.findViewById(R.id.dot_view);
            dotView.setColor(getResources().getColor(R.color.red));
            // Each branch below either assigns a listener or throws, so a drawn row always ends up
            // with one.
            View.OnClickListener onClickListener = null;

            Alert alert = alerts.get(position);
            // Billing-day alert: shows the account name and a day formatted from the account's
            // groupId. A click opens that account's detail screen.
            if (alert instanceof AccountItem) {
                AccountItem accountItem = (AccountItem) alert;
                alertIconIm.setBackgroundResource(R.drawable.app_shape_circle_red);
                alertIconIm.setImageResource(R.drawable.ic_priority_high_black_18dp);
                alertTitleTv.setText(R.string.alert_billing_day_expires);
                alertContentTv.setText(getString(R.string.alert_billing_day_expires_detail, accountItem.getAccount().name,
                        MoneyFormatter.formatDay(getApplicationContext(), accountItem.getAccount().groupId)));

                if (accountItem.isDismissed()) {
                    // INVISIBLE rather than GONE keeps the dot's space, so read and unread rows
                    // line up.
                    dotView.setVisibility(View.INVISIBLE);
                } else {
                    dotView.setVisibility(View.VISIBLE);
                }

                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The read mark is written before navigating. The dot only clears on a
                        // later redraw, because the adapter is not notified here.
                        AlertCenter.markAlerted(getLogDatabase(), accountItem.getType(), String.valueOf(accountItem.getKey()), year, month);
                        accountItem.setDismissed(true);
                        ActivityNavigator.openAccountDetail(AlertActivity.this, accountItem.getAccount().id);
                    }
                };
            } else if (alert instanceof AccountRepayment) {
                AccountRepayment accountRepayment = (AccountRepayment) alert;
                alertIconIm.setBackgroundResource(R.drawable.app_shape_circle_red);
                alertIconIm.setImageResource(R.drawable.ic_priority_high_black_18dp);
                alertTitleTv.setText(R.string.alert_repayment_day_expires);

                Account account = accountRepayment.getAccount();
                // The currency is looked up from the code stored in account.remark, and its symbol
                // formats both amounts below.
                Currency currency = CurrencyRepository.getByCode(AlertActivity.this.getApplicationContext(), account.remark);
                // The text shows the year and month of lowerRepayment, a day formatted from the
                // account's parentId, and principalPaid and interestDue to two decimals.
                AccountTimeBalance timeBalance = accountRepayment.getRepaymentInfo().lowerRepayment;
                double principal = accountRepayment.getRepaymentInfo().principalPaid;
                double interest = accountRepayment.getRepaymentInfo().interestDue;
                String monthTime = MoneyFormatter.formatYearMonth(getApplicationContext(), timeBalance.year, timeBalance.month);
                alertContentTv.setText(getString(R.string.alert_repayment_day_expires_detail, accountRepayment.getAccount().name,
                        monthTime, MoneyFormatter.formatDay(getApplicationContext(), accountRepayment.getAccount().parentId),
                        MoneyFormatter.format(getApplicationContext(), principal, 2, currency.symbol),
                        MoneyFormatter.format(getApplicationContext(), interest, 2, currency.symbol)));

                if (accountRepayment.isDismissed()) {
                    dotView.setVisibility(View.INVISIBLE);
                } else {
                    dotView.setVisibility(View.VISIBLE);
                }

                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertCenter.markAlerted(getLogDatabase(), accountRepayment.getType(), String.valueOf(accountRepayment.getKey()), year, month);
                        accountRepayment.setDismissed(true);
                        ActivityNavigator.openAccountDetail(AlertActivity.this, accountRepayment.getAccount().id);
                    }
                };
            } else if (alert instanceof BorrowingRepaymentAlert) {
                // Borrowing due date: shows the transaction summary, its amount in the
                // transaction's own currency, and a date formatted from debtId. A click opens that
                // transaction for editing.
                BorrowingRepaymentAlert detailAlert = (BorrowingRepaymentAlert) alert;
                String currencySymbol = CurrencyRepository.getByCode(getApplicationContext(), detailAlert.getTransaction().currencyCode).symbol;
                alertIconIm.setBackgroundResource(R.drawable.app_shape_circle_red);
                alertIconIm.setImageResource(R.drawable.ic_priority_high_black_18dp);
                alertTitleTv.setText(R.string.alert_borrowing_repayment_date_expires);
                alertContentTv.setText(getString(R.string.alert_borrowing_repayment_date_expires_detail,
                        detailAlert.getTransaction().summary,
                        MoneyFormatter.format(getApplicationContext(), detailAlert.getTransaction().amount, 2, currencySymbol),
                        MoneyFormatter.formatDate(getApplicationContext(), detailAlert.getTransaction().debtId)));

                if (detailAlert.isDismissed()) {
                    dotView.setVisibility(View.INVISIBLE);
                } else {
                    dotView.setVisibility(View.VISIBLE);
                }

                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertCenter.markAlerted(getLogDatabase(), detailAlert.getType(), String.valueOf(detailAlert.getKey()), year, month);
                        detailAlert.setDismissed(true);
                        ActivityNavigator.openEditTransaction(AlertActivity.this, detailAlert.getTransaction().id);
                    }
                };
            } else if (alert instanceof RepaymentDateItem) {
                // Lending due date: built the same way as the borrowing branch, with the lending
                // title.
                RepaymentDateItem repaymentDateItem = (RepaymentDateItem) alert;
                String currencySymbol = CurrencyRepository.getByCode(getApplicationContext(), repaymentDateItem.getTransaction().currencyCode).symbol;
                alertIconIm.setBackgroundResource(R.drawable.app_shape_circle_red);
                alertIconIm.setImageResource(R.drawable.ic_priority_high_black_18dp);
                alertTitleTv.setText(R.string.alert_lending_repayment_date_expires);
                alertContentTv.setText(getString(R.string.alert_lending_repayment_date_expires_detail,
                        repaymentDateItem.getTransaction().summary,
                        MoneyFormatter.format(getApplicationContext(), repaymentDateItem.getTransaction().amount, 2, currencySymbol),
                        MoneyFormatter.formatDate(getApplicationContext(), repaymentDateItem.getTransaction().debtId)));

                if (repaymentDateItem.isDismissed()) {
                    dotView.setVisibility(View.INVISIBLE);
                } else {
                    dotView.setVisibility(View.VISIBLE);
                }

                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertCenter.markAlerted(getLogDatabase(), repaymentDateItem.getType(), String.valueOf(repaymentDateItem.getKey()), year, month);
                        repaymentDateItem.setDismissed(true);
                        ActivityNavigator.openEditTransaction(AlertActivity.this, repaymentDateItem.getTransaction().id);
                    }
                };
            } else if (alert instanceof OverBudgetItem) {
                final OverBudgetItem overBudgetItem = (OverBudgetItem) alert;
                alertIconIm.setBackgroundResource(R.drawable.app_shape_circle_pink);
                alertIconIm.setImageResource(R.drawable.ic_nav_budgets_black);
                alertTitleTv.setText(R.string.alert_over_budget);
                // The last figure is amount minus usedAmount, so it goes negative once the budget
                // is exceeded. For example, a budget of 500 with 620 used shows -120.
                alertContentTv.setText(getString(R.string.alert_over_budget_detail, overBudgetItem.getBudget().categoryName,
                        MoneyFormatter.format(getApplicationContext(), overBudgetItem.getBudget().amount, 2, getCurrentCurrencySymbol()),
                        MoneyFormatter.format(getApplicationContext(), overBudgetItem.getBudget().amount - overBudgetItem.getBudget().usedAmount, 2, getCurrentCurrencySymbol())));

                if (overBudgetItem.isDismissed()) {
                    dotView.setVisibility(View.INVISIBLE);
                } else {
                    dotView.setVisibility(View.VISIBLE);
                }

                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Keyed by the budget id under OVER_BUDGET, so each budget can be marked
                        // read once per period.
                        AlertCenter.markAlerted(getLogDatabase(), ReminderType.OVER_BUDGET, String.valueOf(overBudgetItem.getBudget().id), year, month);
                        overBudgetItem.setDismissed(true);
                        ActivityNavigator.openBudgetDetail(AlertActivity.this, overBudgetItem.getBudget().id);
                    }
                };
            } else if (alert instanceof ExpenseRankItem) {
                final ExpenseRankItem expenseRankItem = (ExpenseRankItem) alert;

                alertIconIm.setBackgroundResource(R.drawable.app_shape_circle_yellow_light);
                alertIconIm.setImageResource(R.drawable.ic_priority_high_black_18dp);
                alertTitleTv.setText(R.string.alert_high_spending);
                // Both figures use absolute values. For example, amount -800 and ratio 500 show
                // 800 spent and 300 as the second figure.
                alertContentTv.setText(getString(R.string.alert_high_spending_detail, expenseRankItem.name,
                        MoneyFormatter.format(getApplicationContext(), Math.abs(expenseRankItem.amount), 2, getCurrentCurrencySymbol()),
                        MoneyFormatter.format(getApplicationContext(), Math.abs(expenseRankItem.amount) - Math.abs(expenseRankItem.ratio), 2, getCurrentCurrencySymbol())));

                if (expenseRankItem.isDismissed()) {
                    dotView.setVisibility(View.INVISIBLE);
                } else {
                    dotView.setVisibility(View.VISIBLE);
                }

                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertCenter.markAlerted(getLogDatabase(), ReminderType.HIGH_EXPENSE, String.valueOf(expenseRankItem.id), year, month);
                        expenseRankItem.setDismissed(true);
                        // The statistics screen opens on expenses for this item's id, over the
                        // period that DateUtils.getYearOfMonthDay builds from startDay and endDay.
                        ActivityNavigator.openStatDetailByType(AlertActivity.this, TransactionType.EXPENSE, expenseRankItem.id,
                                DateUtils.getYearOfMonthDay(startDay, endDay));
                    }
                };
            } else if (alert instanceof IncomeDropItem) {
                String currencySymbol = getCurrentCurrencySymbol();
                final IncomeDropItem incomeDropItem = (IncomeDropItem) alert;
                alertIconIm.setBackgroundResource(R.drawable.app_shape_circle_green);
                alertIconIm.setImageResource(R.drawable.ic_equalizer_black_18dp);
                alertTitleTv.setText(R.string.alert_income_fall);
                // The third figure is ratio minus amount. For example, ratio 3000 and amount 2000
                // show 1000.
                alertContentTv.setText(getString(R.string.alert_income_fall_detail,
                        MoneyFormatter.format(getApplicationContext(), incomeDropItem.amount, 2, currencySymbol),
                        MoneyFormatter.formatRank(getApplicationContext(), incomeDropItem.rank),
                        MoneyFormatter.format(getApplicationContext(), incomeDropItem.ratio - incomeDropItem.amount, 2, currencySymbol)));

                if (incomeDropItem.isDismissed()) {
                    dotView.setVisibility(View.INVISIBLE);
                } else {
                    dotView.setVisibility(View.VISIBLE);
                }

                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the other listeners, this one sets the flag in memory before
                        // writing the read mark. It opens the income category statistics with -1
                        // as the id and the item's year.
                        incomeDropItem.setDismissed(true);
                        AlertCenter.markAlerted(getLogDatabase(), ReminderType.INCOME_FALL, incomeDropItem.buildKey(), year, month);
                        ActivityNavigator.openCategoryStat(AlertActivity.this, TransactionType.INCOME, -1L, incomeDropItem.year);
                    }
                };
            } else if (alert instanceof SurplusReminder) {
                String currencySymbol = getCurrentCurrencySymbol();
                final SurplusReminder surplusFallAlert = (SurplusReminder) alert;
                alertIconIm.setBackgroundResource(R.drawable.app_shape_circle_red);
                alertIconIm.setImageResource(R.drawable.ic_equalizer_black_18dp);
                alertTitleTv.setText(R.string.alert_surplus_fall);
                // The third figure is lastAmount minus amount. For example, lastAmount 1500 and
                // amount 900 show 600, while lastMonth is formatted by formatRank.
                alertContentTv.setText(getString(R.string.alert_surplus_fall_detail,
                        MoneyFormatter.format(getApplicationContext(), surplusFallAlert.amount, 2, currencySymbol),
                        MoneyFormatter.formatRank(getApplicationContext(), surplusFallAlert.lastMonth),
                        MoneyFormatter.format(getApplicationContext(), surplusFallAlert.lastAmount - surplusFallAlert.amount, 2, currencySymbol)));

                if (surplusFallAlert.isDismissed()) {
                    dotView.setVisibility(View.INVISIBLE);
                } else {
                    dotView.setVisibility(View.VISIBLE);
                }

                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertCenter.markAlerted(getLogDatabase(), ReminderType.SURPLUS_FALL, surplusFallAlert.buildKey(), year, month);
                        surplusFallAlert.setDismissed(true);
                        // Opens category statistics with no transaction type, -1 as the id, and
                        // the alert's year.
                        ActivityNavigator.openCategoryStat((Activity) AlertActivity.this, (TransactionType) null, -1L, surplusFallAlert.year);
                    }
                };
            } else if (alert instanceof TransactionReminder) {
                final TransactionReminder transactionReminder = (TransactionReminder) alert;
                // Cycle and installment reminders share a layout and differ only in title. Their
                // read state is saved with saveReminder rather than markAlerted.
                if (transactionReminder.type == ReminderType.CYCLE_TRANSACTION || transactionReminder.type == ReminderType.INSTALLMENT_TRANSACTION) {
                    alertTitleTv.setText(transactionReminder.type == ReminderType.CYCLE_TRANSACTION ? R.string.app_cycle : R.string.app_installment_transaction);
                    TransactionType transactionType = null;
                    String content = null;
                    // note is "<transaction type code>::<text>" or plain text
                    if (!TextUtils.isEmpty(transactionReminder.note)) {
                        // For example, "12::Rent" gives a tagPosition of 2, the type code "12" and
                        // the content "Rent". "Rent" alone gives -1, no type, and the whole note
                        // as content. "::Rent" gives 0, which fails the > 0 test, so the whole
                        // note is shown.
                        int tagPosition = transactionReminder.note.indexOf("::");
                        if (tagPosition > 0) {
                            // A prefix before "::" that is not an integer makes Integer.valueOf
                            // throw NumberFormatException while the row is being drawn.
                            transactionType = TransactionType.fromCode(Integer.valueOf(transactionReminder.note.substring(0, tagPosition)));
                        }
                        content = tagPosition > 0 ? transactionReminder.note.substring(tagPosition + "::".length()) : transactionReminder.note;
                    }

                    if (transactionType == TransactionType.EXPENSE) {
                        alertIconIm.setImageResource(R.drawable.ic_remove_black_18dp);
                        alertIconIm.setBackgroundResource(R.drawable.app_shape_circle_red);
                    } else if (transactionType == TransactionType.INCOME) {
                        alertIconIm.setImageResource(R.drawable.ic_add_black_18dp);
                        alertIconIm.setBackgroundResource(R.drawable.app_shape_circle_green);
                    } else if (transactionType == TransactionType.TRANSFER) {
                        alertIconIm.setImageResource(R.drawable.ic_swap_horiz_black_18dp);
                        alertIconIm.setBackgroundResource(R.drawable.app_shape_circle_blue);
                    } else {
                        alertIconIm.setImageResource(R.drawable.ic_add_black_18dp);
                        alertIconIm.setBackgroundResource(R.drawable.app_shape_circle_green);
                    }
                    // content stays null when the note is empty.
                    alertContentTv.setText(content);

                    if (transactionReminder.isDismissed()) {
                        dotView.setVisibility(View.INVISIBLE);
                    } else {
                        dotView.setVisibility(View.VISIBLE);
                    }

                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The whole reminder is saved back with its dismissed flag, then the
                            // transaction editor opens with reminderId as a long.
                            transactionReminder.setDismissed(true);
                            AlertCenter.saveReminder(getLogDatabase(), transactionReminder);
                            ActivityNavigator.openEditTransaction(AlertActivity.this, Long.valueOf(transactionReminder.reminderId).longValue());
                        }
                    };
                } else if (transactionReminder.type == ReminderType.REPAYMENT_RESET_UNSETTLED) {
                    // Unsettled repayment reset: shows the note as-is, and a click opens the
                    // repayment detail screen for reminderId.
                    alertTitleTv.setText(R.string.alert_repayment_reset_unsettled);
                    alertIconIm.setBackgroundResource(R.drawable.app_shape_circle_red);
                    alertIconIm.setImageResource(R.drawable.ic_priority_high_black_18dp);
                    alertContentTv.setText(transactionReminder.note);

                    if (transactionReminder.isDismissed()) {
                        dotView.setVisibility(View.INVISIBLE);
                    } else {
                        dotView.setVisibility(View.VISIBLE);
                    }
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            transactionReminder.setDismissed(true);
                            AlertCenter.saveReminder(getLogDatabase(), transactionReminder);
                            ActivityNavigator.openRepaymentDetail(AlertActivity.this, Long.valueOf(transactionReminder.reminderId).longValue());
                        }
                    };
                } else {
                    // Any reminder type other than the three handled here stops the list with an
                    // InternalError.
                    throw new InternalError("unknown alert:" + alert.toString());
                }
            } else {
                // Any Alert subtype without a branch above also throws, so a new query result type
                // needs a branch here before it can be shown.
                throw new InternalError("unknown alert:" + alert.toString());
            }

            // Replaces whatever listener the recycled view carried from its previous row.
            view.setOnClickListener(onClickListener);

            return view;
        }
    }
}
