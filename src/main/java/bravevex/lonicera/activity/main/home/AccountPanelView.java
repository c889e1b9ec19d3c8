/*
 * Home-screen panel that shows one row per tracked account group, each with its end balance and a
 * small trend chart over a twelve-month window. Tapping the header opens a multi-select picker.
 * The picker lists three aggregate groups, then every account type followed by its accounts. The
 * choice is saved in user prefs, and refresh() reloads the panel. Because isAsync returns true,
 * loadData builds AccountBalanceReport objects into accountList and updateView hands that list to
 * the adapter; both methods are synchronized on the panel, so updateView never sees a half-built
 * load. Tapping a row opens the trend screen for that group.
 */
package bravevex.lonicera.activity.main.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountBalanceReport;
import bravevex.lonicera.model.AccountGroup;
import bravevex.lonicera.model.AccountGroupType;
import bravevex.lonicera.model.AccountIcons;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.model.CalendarDay;
import bravevex.lonicera.model.Displayable;
import bravevex.lonicera.model.PeriodType;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.AbstractPanelView;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.MultiSelectDialog;
import bravevex.lonicera.widget.StatChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class AccountPanelView extends AbstractPanelView {

    private LinearView listView;
    private MultiSelectDialog dialog;
    private AccountAdapter adapter;
    /**
     * Replaced as a whole reference rather than edited in place. loadData sets it to null first
     * and assigns the finished list at the end, so an empty selection leaves null, which the
     * adapter treats as no rows.
     */
    private volatile List<AccountBalanceReport> accountList;

    /**
     * Start of the first month of the window, passed unchanged to every report built in one load.
     */
    private long startTime;
    /**
     * Month boundaries from getPeriodEndsBetween with a step of 1, shared by all reports of one
     * load so their charts cover the same months.
     */
    private List<Long> monthStarts;

    public AccountPanelView(BaseActivity activity) {
        super(activity);
    }

    /**
     * Builds a new picker on each call; an already-open one is dismissed first so only one dialog
     * is held in the field.
     */
    private void showAccountPicker() {
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new MultiSelectDialog(activity);

        // May be null when nothing has been tracked yet; the pre-selection loop below checks for
        // that.
        List<AccountGroup> selectedAccounts = getUserPrefsManager().getTrackedAccounts();

        List<Displayable> accounts = new ArrayList<>();
        accounts.add(new AccountGroup(AccountGroupType.NET_ASSETS));
        accounts.add(new AccountGroup(AccountGroupType.ASSETS));
        accounts.add(new AccountGroup(AccountGroupType.DEBT));
        // Each account type is added as a group row even when it has no accounts; only the
        // per-account rows are skipped for an empty or null type list.
        AccountType[] accountTypes = AccountType.values();
        for (int i = 0; i < accountTypes.length; i++) {
            AccountType accountType = accountTypes[i];
            accounts.add(new AccountGroup(accountType));
            List<Account> group = AccountDao.listByType(getWorkDatabase(), accountType);
            if (group == null || group.isEmpty()) {
                continue;
            }
            for (int j = 0; j < group.size(); j++) {
                accounts.add(new AccountGroup(group.get(j)));
            }
        }

        // Every entry added above is an AccountGroup, so the cast holds. Pre-selection uses
        // contains, so it follows AccountGroup's equality against the saved list.
        for (int i = 0; i < accounts.size(); i++) {
            AccountGroup accountGroup = (AccountGroup) accounts.get(i);
            accountGroup.setSelected(selectedAccounts != null && selectedAccounts.contains(accountGroup));
        }
        dialog.setItems(accounts);
        // A minimum of zero lets the user clear every selection.
        dialog.setMinCount(0);

        dialog.setTitle(getString(R.string.home_account_tracking));
        dialog.setOnSelectedListener(new MultiSelectDialog.OnSelectedListener() {
            @Override
            public void onSelected(List<Displayable> selected) {
                // Stays null when nothing is selected, so prefs receive null rather than an empty
                // list, and the next loadData returns without building reports.
                List<AccountGroup> selectedAccountGroups = null;
                if (selected != null && !selected.isEmpty()) {
                    selectedAccountGroups = new ArrayList<>();
                    for (int i = 0; i < selected.size(); i++) {
                        Displayable displayable = selected.get(i);
                        selectedAccountGroups.add((AccountGroup) displayable);
                    }
                }
                getUserPrefsManager().setTrackedAccounts(selectedAccountGroups);
                // Qualified with the outer class because this runs inside the anonymous listener.
                AccountPanelView.this.refresh();
            }
        });
        dialog.show();
    }


    @Override
    protected void onInflated() {
        super.onInflated();

        // The window is now minus 11 months, so it covers 12 calendar months including the current
        // one. It is computed when the view is inflated and computed again on every load.
        CalendarDay now = new CalendarDay(System.currentTimeMillis());
        CalendarDay startDay = now.minusMonths(11);
        startTime = startDay.startTimeMillis();
        monthStarts = DateUtils.getPeriodEndsBetween(startDay.startTimeMillis(), now.endTimeMillis(), 1);
    }

    @Override
    protected void initViews() {
        ImageView moreIv = (ImageView) findViewById(R.id.more_iv);
        moreIv.setColorFilter(getResources().getColor(R.color.green));
        int radius = getResources().getDimensionPixelSize(R.dimen.font_note_size);
        // A translucent green background (alpha value 50) sits behind the icon, which is tinted
        // the same green; the corner radius reuses the note font size dimension.
        moreIv.setBackground(DrawableFactory.createRoundRect(ColorUtils.withAlpha(getResources().getColor(R.color.green), 50), radius));

        findViewById(R.id.header_ll).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showAccountPicker();
            }
        });

        listView = (LinearView) findViewById(R.id.lv);
        // Dividers are 1 pixel tall and inset 18 dp on the left and 16 dp on the right.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerParams.leftMargin = DensityUtils.dpToPx(getContext(), 18);
        dividerParams.rightMargin = DensityUtils.dpToPx(getContext(), 16);
        listView.setDividerLayoutParams(dividerParams);
        listView.setDividerEnabled(true);
        listView.setDividerResource(R.color.skin_content_divider);
        adapter = new AccountAdapter();
        listView.setAdapter(adapter);

    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    @Override
    protected synchronized void loadData() {
        accountList = null;
        CalendarDay now = new CalendarDay(System.currentTimeMillis());
        CalendarDay startDay = now.minusMonths(11);
        startTime = startDay.startTimeMillis();
        monthStarts = DateUtils.getPeriodEndsBetween(startDay.startTimeMillis(), now.endTimeMillis(), 1);
        List<AccountGroup> selectedAccounts = getUserPrefsManager().getTrackedAccounts();
        // With no tracked groups, accountList stays null and updateView clears the rows.
        if (selectedAccounts == null || selectedAccounts.isEmpty()) {
            return;
        }
        List<AccountBalanceReport> accountsList = new ArrayList<>();
        for (int i = 0; i < selectedAccounts.size(); i++) {
            AccountGroup selectedAccount = selectedAccounts.get(i);
            // Each tracked group is reported over the same window computed at the start of this load.
            AccountBalanceReport trendList = new AccountBalanceReport(getWorkDatabase(), selectedAccount, startTime, monthStarts);
            accountsList.add(trendList);
        }
        accountList = accountsList;
    }

    @Override
    protected synchronized void updateView() {
        adapter.setData(accountList);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Closes a picker left open from before the activity returned to the foreground.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.home_panel_account;
    }

    /**
     * Rows are copied into the adapter's own items list, so later reassignments of accountList do
     * not change what is shown until setData runs again.
     */
    private class AccountAdapter extends BaseAdapter {

        private final List<AccountBalanceReport> items = new ArrayList<>();

        /**
         * Null or empty input clears all rows. notifyDataSetChanged makes the LinearView rebuild
         * its children.
         */
        public void setData(List<AccountBalanceReport> list) {
            items.clear();
            if (list != null && !list.isEmpty()) {
                items.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int idx) {
            return items.get(idx);
        }

        @Override
        public long getItemId(int idx) {
            return idx;
        }

        @Override
        public View getView(int idx, View contentView, ViewGroup parent) {
            if (contentView == null) {
                contentView = LayoutInflater.from(getActivity()).inflate(R.layout.home_panel_account_item, null);
            }

            ImageView iconIv = (ImageView) contentView.findViewById(R.id.icon_iv);
            TextView nameTv = (TextView) contentView.findViewById(R.id.name_tv);
            TextView balanceTv = (TextView) contentView.findViewById(R.id.balance_tv);
            StatChartView chart = (StatChartView) contentView.findViewById(R.id.chart);
            // Axis labels and automatic height are turned off so each row shows a compact chart
            // beside the balance.
            chart.setShowYLabels(false);
            chart.setAutoAdjustHeight(false);
            chart.setShowXLabels(false);

            final AccountBalanceReport report = items.get(idx);
            nameTv.setText(report.title);
            balanceTv.setText(MoneyFormatter.formatNumber(report.endBalance, 2));

            chart.showChart(report.buildChart(PeriodType.YEAR));

            // A single-account group uses its first account's icon. Otherwise, a group with an
            // account kind uses that kind's icon. Aggregate groups without a kind fall back to the
            // default icon.
            if (report.group.type == AccountGroupType.SOME_ACCOUNT && report.accounts != null && !report.accounts.isEmpty()) {
                iconIv.setImageResource(report.accounts.get(0).getIconResId());
            } else if (report.group.accountKind != null) {
                iconIv.setImageResource(report.group.accountKind.getIconResId());
            } else {
                iconIv.setImageResource(AccountIcons.getDefault().iconResId);
            }

            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the trend screen for the whole group at yearly period.
                    ActivityNavigator.openAccountTrend(getActivity(), report.group, PeriodType.YEAR, -1, -1);
                }
            });
            return contentView;
        }
    }
}
