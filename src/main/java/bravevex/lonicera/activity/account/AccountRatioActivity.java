/*
 * Shows how the balance of a chosen account group splits across its members over a date range,
 * with a header total, a rate, a chart and one list row per item. The group and range come from
 * saved state, else the launching intent, else defaults, and are saved again when state is saved.
 * Each change of group (dialog), or range (arrow buttons or period picker), replaces the field and
 * calls loadDataAsync. That method resolves the currency symbol, builds AccountStats in a
 * background task, then calls updateViews to fill the header and the RatioAdapter. The stats field
 * is shared by the export action, the header and the rows' colour swatches.
 */
package bravevex.lonicera.activity.account;


import bravevex.lonicera.R;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.widget.AutoLinefeedLayout;
import bravevex.lonicera.widget.DateRangeDialogController;
import bravevex.lonicera.widget.MultiSelectDialog;
import bravevex.lonicera.model.Displayable;
import bravevex.lonicera.widget.StatChartView;

import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.model.AccountGroup;
import bravevex.lonicera.model.AccountGroupType;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.model.AccountRatioItem;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.model.AccountStats;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.datefilter.StatDateRange;
import bravevex.lonicera.datefilter.range.DateFilter;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.util.LocaleUtils2;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.util.ReportExporter;

public class AccountRatioActivity extends TitleActivity {

    /**
     * 账户分组
     */
    public TextView accountGroupView;
    /**
     * Group currently analysed; never null after restoreState, and replaced by the dialog's
     * selection before each reload.
     */
    public AccountGroup accountGroup;
    /**
     * Kept so an older dialog can be dismissed before a new one is built, and again when the
     * activity is destroyed.
     */
    public MultiSelectDialog groupDialog;

    /**
     * 日期
     */
    public DateFilter dateValue;
    /**
     * Created anew on each tap of the date label and released in onDestroy.
     */
    public DateRangeDialogController periodSelector;
    public TextView dateView;
    public ImageView nextDateButton;
    public ImageView previousDateButton;

    public TextView balanceView;
    public StatChartView chartView;
    public TextView rateView;

    public RatioAdapter adapter;

    /**
     * Result of the most recent createStats; null until the first background load finishes, then
     * read by updateViews, the row swatches and the export action.
     */
    public AccountStats stats;

    /**
     * Symbol handed to MoneyFormatter for the header and every row; set at the start of each
     * loadDataAsync, before the task runs.
     */
    public String currency;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_account_ratio);

        // Fields are filled, defaults included, before initViews wires listeners that read them.
        restoreState(savedInstanceState);

        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps an open dialog from outliving the activity window.
        if (groupDialog != null) {
            groupDialog.dismiss();
        }
        if (periodSelector != null) {
            periodSelector.release();
        }
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // Each refresh rebuilds the statistics from the database for the current group and range.
        loadDataAsync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (accountGroup != null) {
            // Keys match those restoreState reads; a null field is left out and comes back as the
            // default.
            outState.putSerializable("accountGroup", accountGroup);
        }
        if (dateValue != null) {
            outState.putSerializable("dateValue", dateValue);
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        // Saved state wins over the launching intent, so a recreated screen keeps the last choice
        // rather than the original extras.
        if (savedInstanceState != null) {
            accountGroup = (AccountGroup) savedInstanceState.getSerializable("accountGroup");
            dateValue = (DateFilter) savedInstanceState.getSerializable("dateValue");
        } else {
            Intent intent = getIntent();
            accountGroup = (AccountGroup) intent.getSerializableExtra("accountGroup");
            dateValue = (DateFilter) intent.getSerializableExtra("dateValue");
        }

        // Defaults make both fields non-null for every later method, which dereference them
        // without checks.
        if (dateValue == null) {
            dateValue = new DateFilter(DateFilter.DateType.BY_YEAR);
        }

        if (accountGroup == null) {
            accountGroup = new AccountGroup(AccountGroupType.NET_ASSETS);
        }
    }

    private void initViews() {
        getTitleView().setBackEnabled(true);
        setAddEnabled(false);
        setMoreEnabled(false);
        setTitle(R.string.account_ratio);
        // Export receives the current group, the range and whatever stats the last load produced.
        addTitleAction(getString(R.string.export), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ReportExporter exporter = new ReportExporter(AccountRatioActivity.this, accountGroup, dateValue, stats);
                exporter.start();
            }
        });

        AutoLinefeedLayout filterLayout = (AutoLinefeedLayout) findViewById(R.id.filter_layout);
        filterLayout.setDividerHorizontal(DensityUtils.dpToPx(this, 8.0F));
        filterLayout.setDividerVertical(DensityUtils.dpToPx(this, 8.0F));

        ListView listView = (ListView) findViewById(R.id.list_view);
        View headerView = LayoutInflater.from(this).inflate(R.layout.ac_statistic_account_ratio_header, null);
        TextView footerView = (TextView) LayoutInflater.from(this).inflate(R.layout.view_empty_footer, null);
        footerView.setText(R.string.list_footer_hint);
        // Header and footer are added before setAdapter; older platform versions reject header
        // views added after an adapter is set.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        adapter = new RatioAdapter();
        listView.setAdapter(adapter);

        balanceView = (TextView) headerView.findViewById(R.id.count_view);
        rateView = (TextView) headerView.findViewById(R.id.rate_view);
        rateView.setVisibility(View.VISIBLE);
        chartView = (StatChartView) headerView.findViewById(R.id.chart_view);
        chartView.setShowXLines(false);

        accountGroupView = (TextView) findViewById(R.id.account_group_view);
        dateView = (TextView) findViewById(R.id.date_view);
        nextDateButton = (ImageView) findViewById(R.id.next_date_button);
        previousDateButton = (ImageView) findViewById(R.id.previous_date_button);
        accountGroupView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showGroupDialog();
            }
        });
        dateView.setOnClickListener(new PeriodPickerClickListener(this));
        nextDateButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // A null result leaves the range untouched and skips the reload; the other arrow
                // follows the same rule.
                DateFilter dateValue = AccountRatioActivity.this.dateValue.previousRangePeriod();
                if (dateValue != null) {
                    AccountRatioActivity.this.dateValue = dateValue;
                    loadDataAsync();
                }
            }
        });
        previousDateButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                DateFilter dateValue = AccountRatioActivity.this.dateValue.nextPeriod();
                if (dateValue != null) {
                    AccountRatioActivity.this.dateValue = dateValue;
                    loadDataAsync();
                }
            }
        });
    }
    
    public final void showGroupDialog() {
        // The dialog is rebuilt on every tap so the list reflects the accounts stored now; an
        // older instance is dismissed first.
        if (groupDialog != null) {
            groupDialog.dismiss();
        }
        groupDialog = new MultiSelectDialog(this);
        // Choice order: the three totals first, then each account type followed directly by its
        // own accounts, e.g. NET_ASSETS, ASSETS, DEBT, type A, its account 1, its account 2, type
        // B, and so on.
        List<AccountGroup> list = new ArrayList<AccountGroup>();
        list.add(new AccountGroup(AccountGroupType.NET_ASSETS));
        list.add(new AccountGroup(AccountGroupType.ASSETS));
        list.add(new AccountGroup(AccountGroupType.DEBT));

        AccountType[] categories = AccountType.values();
        for (int i = 0; i < categories.length; ++i) {
            AccountType category = categories[i];
            AccountGroup accountGroup = new AccountGroup(category);
            list.add(accountGroup);
            // Database read runs on the calling thread; a type with no accounts (null or empty
            // list) contributes only its own group entry.
            List<Account> accounts = AccountDao.listByType(getBackupDatabase(), category);
            if (accounts != null && !accounts.isEmpty()) {
                for (int j = 0; j < accounts.size(); ++j) {
                    Account account = accounts.get(j);
                    accountGroup = new AccountGroup(account);
                    list.add(accountGroup);
                }
            }
        }

        groupDialog.setItems(list);
        // Only one choice is allowed, so the listener reads just the first selected item.
        groupDialog.setMaxCount(1);
        groupDialog.setTitle(getString(R.string.statistic_trend_choose_accounts_label));
        groupDialog.setOnSelectedListener(new MultiSelectDialog.OnSelectedListener() {
            @Override
            public void onSelected(List<Displayable> selectItems) {
                // A null or empty selection keeps the current group and does not reload.
                if (selectItems == null || selectItems.isEmpty()) {
                    return;
                }
                accountGroup = (AccountGroup) selectItems.get(0);
                loadDataAsync();
            }
        });
        groupDialog.show();
    }

    /**
     * Runs inside the background task; it and updateViews both synchronize on the activity, so the
     * view pass never reads stats while it is being replaced.
     */
    public final synchronized void createStats() {
        stats = AccountStats.create(getApplicationContext(), getBackupDatabase(), accountGroup, dateValue);
    }

    private synchronized void updateViews() {
        accountGroupView.setText(truncateText(accountGroup.getDisplayName(getApplicationContext()), 8));
        dateView.setText(dateValue.getLabel(AccountRatioActivity.this));
        // Zero or positive balance takes the income colour, negative the expense colour; for
        // example 0.0 shows as income.
        balanceView.setTextColor(stats.getBalance() >= 0.0 ? getResources().getColor(R.color.income) : getResources().getColor(R.color.expense));
        balanceView.setText(MoneyFormatter.format(this, stats.getBalance(), 2, currency));
        rateView.setTextColor(stats.getBalanceRate() >= 0.0 ? getResources().getColor(R.color.income) : getResources().getColor(R.color.expense));
        rateView.setText(getString(R.string.account_label_balance_rate_x, MoneyFormatter.formatPercent(stats.getBalanceRate(), 1, true)));
        // Both arrow buttons get the same tint, chosen by whether the current range is restricted.
        if (!dateValue.isRestricted()) {
            nextDateButton.setColorFilter(getResources().getColor(R.color.color_value_disable));
        } else {
            nextDateButton.setColorFilter(getResources().getColor(R.color.color_value_enable));
        }
        if (!dateValue.isRestricted()) {
            previousDateButton.setColorFilter(getResources().getColor(R.color.color_value_disable));
        } else {
            previousDateButton.setColorFilter(getResources().getColor(R.color.color_value_enable));
        }
        chartView.showChart(stats.getChart());

        // Rows are copied into the adapter, which then redraws the list.
        adapter.setItems(stats.getItems());
    }

    public final synchronized void loadDataAsync() {
        // A single account uses the currency whose code is stored in that account's remark field;
        // every other group uses the app's current currency symbol.
        if (accountGroup.type == AccountGroupType.SOME_ACCOUNT && accountGroup.accountId > 0) {
            currency = CurrencyRepository.getByCode(this, AccountDao.findById(getBackupDatabase(), accountGroup.accountId).remark).symbol;
        } else {
            currency = getCurrentCurrencySymbol();
        }
        // Statistics are computed in getResult and views filled in onResult, so updateViews runs
        // only after createStats has set stats.
        TaskExecutor.execute(new AsyncCallback<Void>() {
            @Override
            public void onStart() {

            }

            @Override
            public Void getResult() {
                createStats();
                return null;
            }

            @Override
            public void onResult(Void aVoid) {
                updateViews();
            }
        }, 0L);
    }

    /**
     * Example: with maxLen 8 a CJK locale keeps 8 characters and any other locale 16.
     */
    public final String truncateText(String s, int maxLen) {
        // Wide characters get half the length of other scripts
        if (LocaleUtils2.isCjkLocale(this)) {
            return StringUtils.truncate(s, maxLen);
        } else {
            return StringUtils.truncate(s, maxLen * 2);
        }
    }

    public class PeriodPickerClickListener extends ThrottledClickListener {

        /**
         * Activity that the nested selection listener reaches through its clickListener field.
         */
        public final AccountRatioActivity activity;

        public PeriodPickerClickListener(AccountRatioActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onThrottledClick(View v) {
            // A new controller replaces the field on every tap, seeded with the current range.
            periodSelector = new DateRangeDialogController(activity, dateValue);
            periodSelector.setOnChangeListener(new PeriodSelectListener(this));
            // Every StatDateRange is offered as a choice.
            periodSelector.showTypePicker(Arrays.asList(StatDateRange.values()));
        }

        public class PeriodSelectListener implements DateRangeDialogController.OnDateRangeChangedListener {

            public final PeriodPickerClickListener clickListener;

            public PeriodSelectListener(PeriodPickerClickListener clickListener) {
                this.clickListener = clickListener;
            }

            @Override
            public void onDateRangeChanged(DateRangeDialogController selectorView, DateFilter dateValue) {
                // Non-premium users are sent to the membership screen and the picked range is
                // discarded.
                boolean purchased = clickListener.activity.getPreferenceManager().isPremium();
                if (!purchased) {
                    ActivityNavigator.openVipMember(clickListener.activity);
                    return;
                }

                // Writes through the outer activity reference and reloads, same as the arrow
                // buttons.
                clickListener.activity.dateValue = dateValue;
                clickListener.activity.loadDataAsync();
            }
        }
    }

    public class RatioAdapter extends BaseAdapter {

        /**
         * Adapter-owned list filled by copying, so later changes to the list passed in do not
         * alter the rows.
         */
        public final List<AccountRatioItem> items = new ArrayList<AccountRatioItem>();

        public void setItems(List<AccountRatioItem> items) {
            // A null or empty input leaves the list empty; notifyDataSetChanged runs in every case
            // so the ListView redraws.
            this.items.clear();
            if (items != null && !items.isEmpty()) {
                this.items.addAll(items);
            }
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
            // Row position doubles as the id; the account id is read from the item itself on
            // click.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused; every field set below is overwritten for each item, so
            // nothing from a previous row remains.
            if (view == null) {
                view = LayoutInflater.from(AccountRatioActivity.this).inflate(R.layout.ac_account_ratio_item, null);
            }

            final AccountRatioItem item = items.get(position);
            TextView nameView = (TextView) view.findViewById(R.id.name_view);
            TextView amountView = (TextView) view.findViewById(R.id.amount_view);
            TextView rateView = (TextView) view.findViewById(R.id.ratio_view);
            TextView balanceRateView = (TextView) view.findViewById(R.id.count_view);

            amountView.setTextColor(item.getBalance() >= 0.0 ? getResources().getColor(R.color.income)
                    : getResources().getColor(R.color.expense));

            // Swatch colour comes from stats, which is set before updateViews hands rows to
            // setItems.
            int rgb = stats.getItemColor(item.getId());
            view.findViewById(R.id.item_cat_color).setBackground(DrawableFactory.createRoundRect(rgb, 0));
            nameView.setText(item.getName());
            // VIP items mask amount and ratio with placeholder text and, on click, open the
            // membership screen instead of the account.
            if (item.isVip()) {
                amountView.setText(getString(R.string.vip_x_amount, "VIP"));
                rateView.setText("VIP%");
            } else {
                amountView.setText(MoneyFormatter.format(getApplicationContext(), item.getBalance(), 2, currency, true, false));
                rateView.setText(MoneyFormatter.formatPercent(item.getRatio(), 1, false));
            }
            balanceRateView.setBackground(DrawableFactory.createRoundedDrawable(AccountRatioActivity.this.getApplicationContext(), AccountRatioActivity.this.getResources().getColor(R.color.color_split_line), 16));
            balanceRateView.setText(getString(R.string.account_label_balance_rate_x, MoneyFormatter.formatPercent(item.getBalanceRate(false), 1, true)));
            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (item.isVip()) {
                        ActivityNavigator.openVipMember(AccountRatioActivity.this);
                    } else {
                        // Non-VIP item ids must be numeric strings, since Long.parseLong throws on
                        // anything else.
                        ActivityNavigator.openAccountDetail(AccountRatioActivity.this, Long.parseLong(item.getId()));
                    }
                }
            });

            return view;
        }
    }
}
