/*
 * Shows the balance trend of one account group across a year split into months or a month split
 * into days. A header holds the end balance, a chart and previous and next arrows, and a list
 * below it holds one row per sub-period. readArguments takes the group and period from the saved
 * bundle or the launch intent. loadData runs loadStatistics through TaskExecutor to build
 * trendData and statistics, then refreshView updates the title, header, chart and list. The arrows
 * and the account selector change year, month or accountGroup and call loadData again. Row
 * balances and row taps are limited to premium users.
 */
package bravevex.lonicera.activity.account;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.datefilter.ChartData;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountBalanceReport;
import bravevex.lonicera.model.AccountGroup;
import bravevex.lonicera.model.AccountGroupType;
import bravevex.lonicera.model.AccountTimeBalance;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.model.Displayable;
import bravevex.lonicera.model.PeriodType;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.MultiSelectDialog;
import bravevex.lonicera.widget.StatChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 账户趋势界面
 */
public class AccountTrendActivity extends TitleActivity {

    private TrendAdapter adapter;

    private StatChartView chartView;
    private TextView balanceText;
    private TextView dateText;

    private AccountGroup accountGroup;
    /**
     * YEAR shows a year broken into months and MONTH a month broken into days; only these two
     * values are acted on in this class.
     */
    private PeriodType dateMode;
    private int year;
    /**
     * Passed straight to Calendar.set, so it is zero-based like Calendar months; this is why
     * refreshView shows month + 1.
     */
    private int month;
    private String currencyCode;

    private AccountBalanceReport trendData;
    private ChartData statistics;

    private MultiSelectDialog selectDialog;

    /**
     * Scratch calendar used only to step months; each step first resets it with set().
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * In MONTH mode the Calendar handles the rollover, so month 0 minus one month becomes month 11
     * of the previous year; YEAR mode only decrements the year. Either way loadData reloads the
     * new period.
     */
    private void previousPeriod() {
        if (dateMode == PeriodType.YEAR) {
            year--;
        } else if (dateMode == PeriodType.MONTH) {
            // Fixing the day at 1 keeps a day-of-month left over from an earlier call out of the
            // month arithmetic.
            calendar.set(year, month, 1);
            calendar.add(Calendar.MONTH, -1);
            year = DateUtils.getYear(calendar.getTimeInMillis());
            month = DateUtils.getMonth(calendar.getTimeInMillis());
        }

        loadData();
    }

    /**
     * Mirrors previousPeriod: in MONTH mode, month 11 plus one month becomes month 0 of the next
     * year.
     */
    private void nextPeriod() {
        if (dateMode == PeriodType.YEAR) {
            year++;
        } else if (dateMode == PeriodType.MONTH) {
            calendar.set(year, month, 1);
            calendar.add(Calendar.MONTH, 1);
            year = DateUtils.getYear(calendar.getTimeInMillis());
            month = DateUtils.getMonth(calendar.getTimeInMillis());
        }

        loadData();
    }

    private void initViews() {
        setSwipeBackEnabled(true);
        setMoreEnabled(false);
        setShareEnabled(false);

        // Tapping the title opens the account group selector, and the expand-more arrow added
        // below marks the title as a dropdown.
        setTitleClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showAccountSelector();
            }
        });
        Drawable drawable = getResources().getDrawable(R.drawable.ic_expand_more_black_18dp);
        // setCompoundDrawables uses the drawable's own bounds, so they are set to its minimum size
        // first or the arrow would not show.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        // SRC_IN keeps the arrow's shape but paints it in the title foreground color.
        drawable.setColorFilter(getResources().getColor(R.color.skin_title_foreground), PorterDuff.Mode.SRC_IN);
        getTitleView().getTitleTV().setCompoundDrawables(null, null, drawable, null);
        getTitleView().getTitleTV().setGravity(Gravity.CENTER_VERTICAL);

        ListView listView = (ListView) findViewById(R.id.lv);
        View headerView = LayoutInflater.from(this).inflate(R.layout.account_trend_list_header, null);
        TextView footerView = (TextView) LayoutInflater.from(this).inflate(R.layout.app_list_footer, null);
        footerView.setText(R.string.account_trends_amount_note);
        // Header and footer are added before setAdapter. The header holds the balance, date, chart
        // and arrows, so those views are looked up in headerView rather than in the activity.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        adapter = new TrendAdapter();
        listView.setAdapter(adapter);

        balanceText = (TextView) headerView.findViewById(R.id.balance_tv);
        dateText = (TextView) headerView.findViewById(R.id.date_tv);
        chartView = (StatChartView) headerView.findViewById(R.id.chart);
        chartView.setHeightRatio(0.4f);
        chartView.setShowXLines(false);
        ImageView last = (ImageView) headerView.findViewById(R.id.last_iv);
        ImageView next = (ImageView) headerView.findViewById(R.id.next_iv);
        last.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                previousPeriod();
            }
        });
        next.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                nextPeriod();
            }
        });
    }

    /**
     * Hands TaskExecutor a callback whose getResult calls loadStatistics and whose onResult calls
     * refreshView. Because loadStatistics and refreshView both lock the activity, a refresh cannot
     * read trendData and statistics while a load is replacing them.
     */
    private synchronized void loadData() {
        TaskExecutor.execute(new AsyncCallback<Void>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(Void result) {
                onLoaded(result);
            }

            @Override
            public Void getResult() {
                return loadInBackground();
            }

            private Void loadInBackground() {
                loadStatistics();
                return null;
            }

            private void onLoaded(Void unused) {
                refreshView();
            }
        }, 0);
    }

    /**
     * Saved state takes priority over the intent, so a recreated activity keeps the group and
     * period the user moved to instead of the launch values. Missing keys fall back to YEAR and
     * the current year and month.
     */
    private void readArguments(Bundle savedInstanceState) {
        int currentYear = DateUtils.getCurrentYear();
        int currentMonth = DateUtils.getCurrentMonth();
        if (savedInstanceState != null) {
            accountGroup = (AccountGroup) savedInstanceState.getSerializable("accountGroup");
            dateMode = PeriodType.fromValue(savedInstanceState.getInt("dateMode", PeriodType.YEAR.value));
            year = savedInstanceState.getInt("year", currentYear);
            month = savedInstanceState.getInt("month", currentMonth);
        } else {
            Intent intent = getIntent();
            accountGroup = (AccountGroup) intent.getSerializableExtra("accountGroup");
            dateMode = PeriodType.fromValue(intent.getIntExtra("dateMode", PeriodType.YEAR.value));
            year = intent.getIntExtra("year", currentYear);
            month = intent.getIntExtra("month", currentMonth);
        }

        // Repairs invalid periods. In YEAR mode a non-positive year becomes the current year. In
        // MONTH mode a bad year or a negative month resets both, so year 0 with month 5 becomes
        // the current year and month.
        if (dateMode == PeriodType.YEAR) {
            if (year <= 0) {
                year = currentYear;
            }
        } else if (dateMode == PeriodType.MONTH) {
            if (year <= 0 || month < 0) {
                year = currentYear;
                month = currentMonth;
            }
        }

        // With no group given, the screen defaults to net assets.
        if (accountGroup == null) {
            accountGroup = new AccountGroup(AccountGroupType.NET_ASSETS);
        }

        // Taken from getCurrentCurrencySymbol() and used to format every amount on this screen.
        this.currencyCode = getCurrentCurrencySymbol();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_trend);
        // readArguments must run before loadData, which reads accountGroup, dateMode, year and
        // month; refreshView also dereferences accountGroup.
        readArguments(savedInstanceState);
        initViews();
        loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the selector keeps its window from staying attached to the destroyed
        // activity.
        if (selectDialog != null) {
            selectDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the ones readArguments reads, so a recreated activity resumes the same group
        // and period.
        if (accountGroup != null) {
            outState.putSerializable("accountGroup", accountGroup);
        }
        outState.putInt("dateMode", dateMode.value);
        outState.putInt("year", year);
        outState.putInt("month", month);
    }

    /**
     * Loads the report for the selected group and period, then derives the chart from it, so the
     * order is fixed. Both fields change under the activity lock, so refreshView always sees a
     * matching pair.
     */
    private synchronized void loadStatistics() {
        trendData = AccountBalanceReport.load(getBackupDatabase(), accountGroup,
                dateMode, year, month);
        statistics = trendData.buildChart(dateMode);
    }

    private synchronized void refreshView() {
        // The title shows the group name. The date shows the year alone in YEAR mode, or
        // year.month with the month made one-based in MONTH mode, so month 2 shows as year.3.
        setTitleText(accountGroup.getDisplayName(getApplicationContext()));

        if (dateMode == PeriodType.YEAR) {
            dateText.setText("" + year);
        } else if (dateMode == PeriodType.MONTH) {
            dateText.setText(year + "." + (month + 1));
        }

        // The end balance takes the chart indexer's color for its value, so header and chart
        // colors agree.
        balanceText.setTextColor(statistics.getIndexer().getColorOf(trendData.endBalance));
        balanceText.setText(MoneyFormatter.format(this,
                trendData.endBalance, 2, currencyCode));

        chartView.showChart(statistics);

        // Rows are built from the same report for the current mode and replace the old list
        // through setItems.
        adapter.setItems(trendData.getBalances(getSettingsDatabase(), dateMode));
    }

    /**
     * Builds a single-choice list in a fixed order: net assets, assets, debt, then for each
     * AccountType a group for the type followed by a group for each of its non-hidden accounts. A
     * type with no accounts still gets its own entry, because continue comes after the type is
     * added.
     */
    private void showAccountSelector() {
        // Dismisses an earlier selector so only one is open at a time.
        if (selectDialog != null) {
            selectDialog.dismiss();
        }
        selectDialog = new MultiSelectDialog(this);
        List<Displayable> accountGroups = new ArrayList();
        accountGroups.add(new AccountGroup(AccountGroupType.NET_ASSETS));
        accountGroups.add(new AccountGroup(AccountGroupType.ASSETS));
        accountGroups.add(new AccountGroup(AccountGroupType.DEBT));
        AccountType[] types = AccountType.values();
        for (int i = 0; i < types.length; i++) {
            AccountType type = types[i];
            AccountGroup accountGroup = new AccountGroup(type);
            accountGroups.add(accountGroup);

            List<Account> accounts = AccountDao.listNotHiddenByType(getBackupDatabase(), type);
            if (accounts == null || accounts.isEmpty()) {
                continue;
            }
            for (int j = 0; j < accounts.size(); j++) {
                Account account = accounts.get(j);
                AccountGroup group = new AccountGroup(account);
                accountGroups.add(group);
            }
        }
        selectDialog.setItems(accountGroups);
        selectDialog.setSingleChoice();
        selectDialog.setTitle(getString(R.string.home_account_tracking));
        selectDialog.setOnSelectedListener(new MultiSelectDialog.OnSelectedListener() {
            @Override
            public void onSelected(List<Displayable> list) {
                // An empty selection keeps the current group. Otherwise the first item becomes the
                // group and the data reloads. The cast holds because every item added above is an
                // AccountGroup.
                if (list == null || list.isEmpty()) {
                    return;
                }
                accountGroup = (AccountGroup) list.get(0);
                loadData();
            }
        });
        selectDialog.show();
    }

    private class TrendAdapter extends BaseAdapter {

        /**
         * Rows for the current period, replaced as a whole by setItems.
         */
        private final List<AccountTimeBalance> items = new ArrayList();

        /**
         * Clears first, so a null or empty result empties the list. notifyDataSetChanged runs on
         * both paths so the ListView redraws.
         */
        public void setItems(List<AccountTimeBalance> data) {
            this.items.clear();
            if (data == null || data.isEmpty()) {
                notifyDataSetChanged();
                return;
            }
            this.items.addAll(data);

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given; new rows are inflated without a parent.
            View v = convertView != null ? convertView :
                    LayoutInflater.from(AccountTrendActivity.this).inflate(
                            R.layout.account_trend_list_item, null);
            final AccountTimeBalance data = items.get(position);

            TextView nameText = (TextView) v.findViewById(R.id.name_tv);
            TextView surplusText = (TextView) v.findViewById(R.id.surplus_tv);
            TextView expenseText = (TextView) v.findViewById(R.id.expense_tv);
            TextView balanceText = (TextView) v.findViewById(R.id.balance_tv);
            View leader = v.findViewById(R.id.leader);

            // Green for a zero or positive transfer and red for a negative one; the same color
            // fills the dot and colors the surplus text.
            int color = getResources().getColor(data.transfer >= 0 ? R.color.green : R.color.red);
            leader.setBackground(DrawableFactory.createOvalDrawable(color));

            // The row label is the month in YEAR mode and the day in MONTH mode.
            if (dateMode == PeriodType.YEAR) {
                String name = MoneyFormatter.formatMonth(
                        getApplicationContext(), data.month);
                nameText.setText(name);
            } else if (dateMode == PeriodType.MONTH) {
                String name = MoneyFormatter.formatDay(getApplicationContext(), data.day);
                nameText.setText(name);
            }
            surplusText.setText(MoneyFormatter.format(
                    getApplicationContext(), data.transfer, 2, currencyCode, true, true));
            surplusText.setTextColor(color);

            // Income and expense share one text view, separated by two spaces and followed by two
            // trailing spaces.
            expenseText.setText(MoneyFormatter.format(
                    getApplicationContext(), data.income, 2, currencyCode, true, true) +
                    "  " +
                    MoneyFormatter.format(
                            getApplicationContext(), data.expense, 2, currencyCode, true, true) + "  ");

            balanceText.setBackground(DrawableFactory.createStrokedBackground(
                    getApplicationContext(), getResources().getColor(R.color.skin_content_foreground_secondary), 16));
            // Only premium users see the row balance; others see a VIP label that opens the
            // membership screen when tapped. The premium branch clears the listener because a
            // recycled row may still carry the one from a non-premium bind.
            if (getPreferenceManager().isPremium()) {
                balanceText.setText(
                        AccountTrendActivity.this.getString(
                                R.string.account_balance_amount_of, MoneyFormatter.format(
                                        getApplicationContext(), data.balance, 2, currencyCode)));
                balanceText.setOnClickListener(null);
                balanceText.setClickable(false);
            } else {
                balanceText.setText(
                        AccountTrendActivity.this.getString(
                                R.string.account_balance_amount_of, "VIP"));
                balanceText.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        ActivityNavigator.openVipMember(AccountTrendActivity.this);
                    }
                });
            }

            // Non-premium users are sent to membership. For premium users, a YEAR row opens this
            // screen again in MONTH mode for that row's year and month, and a MONTH row opens
            // transactions filtered to that row's day.
            v.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    if (!getPreferenceManager().isPremium()) {
                        ActivityNavigator.openVipMember(AccountTrendActivity.this);
                        return;
                    }

                    if (dateMode == PeriodType.YEAR) {
                        ActivityNavigator.openAccountTrend(AccountTrendActivity.this, accountGroup,
                                PeriodType.MONTH, data.year, data.month);
                    } else if (dateMode == PeriodType.MONTH) {
                        TransactionFilter filter = new TransactionFilter();
                        filter.name = accountGroup.getDisplayName(getApplicationContext());
                        // Account ids come from the loaded report, so the filter matches the
                        // accounts behind the shown data.
                        filter.accountIds = trendData.getAccountIds();
                        filter.scope = TransactionFilter.Scope.BASE;
                        filter.year = data.year;
                        filter.month = data.month;
                        filter.day = data.day;
                        ActivityNavigator.openTransactions(AccountTrendActivity.this, filter);
                    }
                }
            });
            return v;
        }
    }
}
