/*
 * Home card that summarizes instalment bills of credit accounts in one of two switchable modes.
 * loadData (with isAsync returning true) reads every credit account from the work database, builds
 * an InstallmentSummary for each and files it into one or both lists, each sorted by a period
 * count. updateView then sums the list for the current mode into the header amount and progress
 * bar, and hands the same list to BillAdapter for the rows. loadData and updateView are both
 * synchronized on the panel, so a redraw cannot read the lists while they are being replaced.
 */
package bravevex.lonicera.activity.main.home;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.InstallmentSummary;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.ExchangeUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.widget.AbstractPanelView;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 账单面板（首页卡片）
 *
 */
public class BillPanelView extends AbstractPanelView {
    //是否显示未出账单
    private volatile boolean showUnbilled;
    //未结账单
    private volatile List<InstallmentSummary> pendingBills;
    //待还账单
    private volatile List<InstallmentSummary> unsettledBills;

    /**
     * Mode toggle. Its text and titleView's text always hold the two mode strings, swapped
     * relative to each other.
     */
    private TextView currentView;
    private TextView titleView;
    private TextView leftDescView;
    private TextView leftView;
    private ProgressChartView totalChart;
    private View dividerView;
    /**
     * Row container fed by billAdapter. Its dividers are 1 pixel tall and inset 16dp on each side,
     * as set in initViews.
     */
    private LinearView listView;
    private BillAdapter billAdapter;

    public BillPanelView(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected void onInflated() {
        super.onInflated();

        // The panel starts in the mode that reads pendingBills, the summaries that report
        // remaining principal.
        showUnbilled = true;
    }

    @Override
    protected void initViews() {
        currentView = (TextView) findViewById(R.id.current_tv);
        currentView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Only the mode flips here and no reload happens. The header and rows are rebuilt
                // from whatever lists the last loadData left.
                showUnbilled = !showUnbilled;
                updateView();
            }
        });

        titleView = (TextView) findViewById(R.id.title_tv);
        leftView = (TextView) findViewById(R.id.left_tv);
        leftDescView = (TextView) findViewById(R.id.left_desc_tv);
        totalChart = (ProgressChartView) findViewById(R.id.total_chart);
        setBarStyle(totalChart);

        dividerView = findViewById(R.id.divider);
        listView = (LinearView) findViewById(R.id.lv);
        // The divider height is a raw 1 pixel, not dp, while the side margins are converted from
        // 16dp.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dividerParams.leftMargin = DensityUtils.dpToPx(getContext(), 16.0F);
        dividerParams.rightMargin = DensityUtils.dpToPx(getContext(), 16.0F);
        listView.setDividerLayoutParams(dividerParams);
        listView.setDividerEnabled(true);
        listView.setDividerResource(R.color.skin_content_divider);

        billAdapter = new BillAdapter();
        listView.setAdapter(billAdapter);
    }

    /**
     * Both the header chart and every row chart use this, so they look alike. It draws a rounded
     * 6dp, 14dp-tall bar with red progress over the divider color and a bold white comment inside
     * the bar. The mark line and the first-draw animation are turned off.
     */
    private void setBarStyle(ProgressChartView chartView) {
        chartView.setRoundX(DensityUtils.dpToPx(activity, 6.0F));
        chartView.setRoundY(DensityUtils.dpToPx(activity, 6.0F));
        chartView.setBarHeight(DensityUtils.dpToPx(activity, 14.0F));
        chartView.setBarBackgroundColor(getResources().getColor(R.color.skin_content_divider));
        chartView.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
        chartView.setActualProgressColor(activity.getResources().getColor(R.color.red));
        chartView.setMarkLineWdith(DensityUtils.dpToPx(activity, 1.0F));
        chartView.setDrawMarkLine(false);
        chartView.setDrawMarkLineComment(false);
        chartView.setDrawProgressComment(true);
        chartView.setProgressCommentFontBold(true);
        chartView.setProgressCommentLeftPadding(DensityUtils.dpToPx(activity, 8.0F));
        chartView.setProgressCommentColor(getResources().getColor(R.color.white));
        chartView.setProgressCommentSize(8.0F);
        chartView.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
        chartView.setFirstDrawWithAniming(false);
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    @Override
    protected synchronized void loadData() {
        // The old lists are dropped first. If anything below throws, they stay null, and
        // updateView treats null as an empty list.
        pendingBills = null;
        unsettledBills = null;

        List<InstallmentSummary> tmpPendingBills = new ArrayList<>();
        List<InstallmentSummary> tmpUnsettledBills = new ArrayList<>();

        SQLiteDatabase db = getWorkDatabase();
        List<Account> accounts = AccountDao.listByType(db, AccountType.CREDIT);
        if (accounts != null && !accounts.isEmpty()) {
            for (int i = 0; i < accounts.size(); i++) {
                // One summary can land in both lists, because remaining principal and remaining
                // charge are tested independently.
                InstallmentSummary currentBill = new InstallmentSummary(db, accounts.get(i));
                if (currentBill.hasRemainingPrincipal()) {
                    tmpPendingBills.add(currentBill);
                }
                if (currentBill.hasRemainingCharge()) {
                    tmpUnsettledBills.add(currentBill);
                }
            }
        }

        if (!tmpPendingBills.isEmpty()) {
            // Pending bills are sorted ascending by periodsUntilLast, so values 11, 2, 5 end up in
            // the order 2, 5, 11.
            Collections.sort(tmpPendingBills, new Comparator<InstallmentSummary>() {
                @Override
                public int compare(InstallmentSummary bill1, InstallmentSummary bill2) {
                    return Integer.compare(bill1.periodsUntilLast, bill2.periodsUntilLast);
                }
            });
        }

        if (!tmpUnsettledBills.isEmpty()) {
            // Unsettled bills are sorted ascending by periodsUntilFirst instead.
            Collections.sort(tmpUnsettledBills, new Comparator<InstallmentSummary>() {
                @Override
                public int compare(InstallmentSummary bill1, InstallmentSummary bill2) {
                    return Integer.compare(bill1.periodsUntilFirst, bill2.periodsUntilFirst);
                }
            });
        }

        // Each list is published with a single assignment after it is complete, so readers never
        // see a list while it is being filled.
        this.pendingBills = tmpPendingBills;
        this.unsettledBills = tmpUnsettledBills;
    }

    @Override
    protected synchronized void updateView() {
        if (this.showUnbilled) {
            currentView.setText(R.string.home_bill_unbilled);
            titleView.setText(R.string.home_bill_billed);
            leftDescView.setText(R.string.home_bill_left);
        } else {
            currentView.setText(R.string.home_bill_billed);
            titleView.setText(R.string.home_bill_unbilled);
            leftDescView.setText(R.string.home_bill_unsettled);
        }
        // The header sums are converted into this currency. The rows instead keep each bill's own
        // currency.
        String currencyCode = activity.getCurrentCurrencyCode();

        double left = 0, total = 0;
        if (this.showUnbilled) {
            //如果展示未出账单
            if (this.pendingBills != null && !this.pendingBills.isEmpty()) {
                for (int i = 0; i < pendingBills.size(); i++) {
                    InstallmentSummary bill = this.pendingBills.get(i);
                    // bill.installment.remark is passed as the source currency code of each
                    // amount.
                    total += ExchangeUtils.convertCurrency(bill.totalDue, bill.installment.remark, currencyCode);
                    left += ExchangeUtils.convertCurrency(bill.principalDue, bill.installment.remark, currencyCode);
                }
            }
        } else {
            if (this.unsettledBills != null && !this.unsettledBills.isEmpty()) {
                for (int i = 0; i < unsettledBills.size(); i++) {
                    InstallmentSummary bill = this.unsettledBills.get(i);
                    // In the other mode, the bar compares principalPaid (left) against
                    // interestPaid (total).
                    total += ExchangeUtils.convertCurrency(bill.interestPaid, bill.installment.remark, currencyCode);
                    left += ExchangeUtils.convertCurrency(bill.principalPaid, bill.installment.remark, currencyCode);
                }
            }
        }

        leftView.setText(MoneyFormatter.format(activity, left, 2, activity.getCurrentCurrencySymbol()));

        // Example: left 300 and total 1200 give a progress of 0.25, a quarter-full bar whose
        // comment shows that percent followed by the total. A zero total yields 0 instead of a
        // division by zero. Math.abs on the bar keeps a negative ratio drawing as a positive
        // length.
        double progress = Math.abs(total) > 0 ? left / total : 0;

        totalChart.setActualProgress((float) Math.abs(progress));
        totalChart.setProgressComment(MoneyFormatter.formatPercent(progress, 0, false) + "  of  " + MoneyFormatter.formatNumber(Double.valueOf(total), 2));
        totalChart.invalidate();


        // The adapter copies the list it is given, so the rows show a snapshot until the next
        // updateView.
        if (this.showUnbilled) {
            billAdapter.setBills(this.pendingBills);
            //如果没有待还账单，则隐藏分割线
            if (this.pendingBills == null || this.pendingBills.isEmpty()) {
                dividerView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
        } else {
            billAdapter.setBills(this.unsettledBills);
            // The divider is hidden whenever the list for the current mode is null or empty.
            if (this.unsettledBills == null || this.unsettledBills.isEmpty()) {
                dividerView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.home_panel_bill;
    }

    /**
     * Keeps its own list, copied in setBills. Each row shows one summary with amounts in that
     * bill's currency, a zero-padded period count, a per-bill progress bar and a tap target that
     * opens the account.
     */
    private class BillAdapter extends BaseAdapter {
        private List<InstallmentSummary> bills;

        public BillAdapter() {
            bills = new ArrayList<>();
        }

        /**
         * The list is cleared first, so null or empty input leaves zero rows. notifyDataSetChanged
         * runs on both paths.
         */
        public void setBills(List<InstallmentSummary> bills) {
            this.bills.clear();
            if (bills == null || bills.isEmpty()) {
                notifyDataSetChanged();
                return;
            }
            this.bills.addAll(bills);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return bills.size();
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
            if (convertView == null) {
                // Rows are inflated without a parent and reused through convertView. Every field
                // below is therefore set on each call rather than carried over from a previous
                // bill.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.home_panel_bill_item, null);
            }
            TextView dayView = (TextView) convertView.findViewById(R.id.day_tv);//第几
            TextView nameView = (TextView) convertView.findViewById(R.id.name_tv);
            TextView leftView = (TextView) convertView.findViewById(R.id.left_tv);
            ProgressChartView totalChart = (ProgressChartView) convertView.findViewById(R.id.progress_chart);
            TextView leftDescView = (TextView) convertView.findViewById(R.id.left_desc_tv);//left/unsettled

            final InstallmentSummary bill = bills.get(position);
            // The remark is looked up as a currency code to get the symbol. The row shows the
            // unconverted amount, unlike the converted header total.
            Currency repository = CurrencyRepository.getByCode(activity, bill.installment.remark);
            String currency = repository.symbol;
            String dayDes = "";
            if (!showUnbilled) {
//                未还款
                leftView.setText(MoneyFormatter.format(activity, bill.interestPaid, 2, currency));
                leftDescView.setText(R.string.home_bill_unsettled);
                // zeroPadInt pads to two digits, so a periodsUntilFirst of 5 becomes 05 inside the
                // app_day_of string.
                dayDes = getFormattedString(R.string.app_day_of, StringUtils.zeroPadInt(bill.periodsUntilFirst, 2));
            } else {
//                未出账单
                leftView.setText(MoneyFormatter.format(activity, bill.principalDue, 2, currency));
                leftDescView.setText(R.string.home_bill_left);
                dayDes = getFormattedString(R.string.app_day_of, StringUtils.zeroPadInt(bill.periodsUntilLast, 2));

            }
            dayView.setText(dayDes);
            nameView.setText(bill.installment.name);
            setBarStyle(totalChart);

            if (showUnbilled) {
                // This is the header ratio applied to one bill. principalDue 50 over totalDue 200
                // gives 0.25, and a zero totalDue gives 0.
                double totalProgress = Math.abs(bill.totalDue) > 0 ? bill.principalDue / bill.totalDue : 0;
                totalChart.setActualProgress((float) Math.abs(totalProgress));
                totalChart.setProgressComment(MoneyFormatter.formatPercent(totalProgress, 0, false) + "  of  " + MoneyFormatter.formatNumber(Double.valueOf(bill.totalDue), 2));
            } else {
                // Unsettled mode divides principalPaid by interestPaid, falling back to 0 when
                // interestPaid is zero.
                double totalProgress = Math.abs(bill.interestPaid) > 0 ? bill.principalPaid / bill.interestPaid : 0;
                totalChart.setActualProgress((float) Math.abs(totalProgress));
                totalChart.setProgressComment(MoneyFormatter.formatPercent(totalProgress, 0, false) + "  of  " + MoneyFormatter.formatNumber(Double.valueOf(bill.interestPaid), 2));
            }
            totalChart.invalidate();
            // A new listener is set on every bind, replacing the one left from the row's previous
            // bill. It opens the detail screen for this bill's installment id.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openAccountDetail(activity, bill.installment.id);
                }
            });


            return convertView;
        }

    }
}
