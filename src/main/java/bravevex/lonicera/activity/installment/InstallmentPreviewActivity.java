/*
 * Shows an installment plan from the intent as a list of periods and lets the user change each
 * period's principal and charge. It then saves the plan and all periods in one database
 * transaction. restoreState fills plan and periods, initViews wires the adapter and save button,
 * and onPageRefresh loads the account and currency used for formatting. The periods list is shared
 * by the adapter, the edit dialog and the save path, so edits made in the dialog are what get
 * saved. Saving runs through checkConsistency, then the premium check in trySave, then
 * saveToDatabase.
 */
package bravevex.lonicera.activity.installment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import bravevex.android.sdk.eventbus.EventBus;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.InstallmentDao;
import bravevex.lonicera.data.dao.InstallmentPeriodDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.InstallmentPeriod;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.EditDoubleValueDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 分期计划预览
 *
 */
public class InstallmentPreviewActivity extends TitleActivity {

    /**
     * Rows of the list, in order. Entry 0 is period 0, which cannot be edited and whose amount is
     * left out of the principal check. Never null after restoreState.
     */
    private ArrayList<InstallmentPeriod> periods;
    /**
     * Null when neither saved state nor the intent supplies a plan; periods is then empty.
     */
    private Installment plan;
    /**
     * Loaded in onPageRefresh; saveToDatabase does nothing while it is null.
     */
    private Account account;
    /**
     * May stay null, in which case currencySymbol passes an empty symbol to the formatter.
     */
    private Currency currency;
    private EditDoubleValueDialog valueDialog;
    private ListView listView;
    private BaseAdapter adapter;
    private ConfirmDialog hintDialog;

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        if (plan == null) {
            return;
        }

        // If the plan's account is not found, the currency and list are not refreshed.
        account = AccountDao.findById(getBackupDatabase(), plan.accountId);
        if (account == null) {
            return;
        }
        // The account's currency code is kept in its remark field.
        currency = CurrencyRepository.getByCode(getApplicationContext(), account.remark);

        // Redraws rows so amounts pick up the loaded currency symbol.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installment_preview);
        // Must run before initViews, because the adapter reads periods as soon as it is attached.
        restoreState(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps no dialog window alive after the activity is gone.
        if (valueDialog != null) {
            valueDialog.dismiss();
            valueDialog = null;
        }

        if (hintDialog != null) {
            hintDialog.dismiss();
            hintDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (plan != null) {
            outState.putSerializable("in", this.plan);
        }

        if (periods != null) {
            // Saving periods keeps the user's edits across recreation, since restoreState only
            // regenerates periods when none were saved.
            outState.putSerializable("periods", periods);
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        setMoreEnabled(false);
        setTitleText(getString(R.string.installment_accounting_plan));

        ImageView btn_done = addIconAction(R.drawable.ic_done_white_24dp, 0, null,
                getString(R.string.com_save));
        btn_done.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        btn_done.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // On a mismatch the hint dialog is shown instead, and its continue button calls
                // trySave directly.
                if (!checkConsistency()) {
                    return;
                }

                trySave();
            }
        });
        btn_done.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        listView = (ListView) findViewById(R.id.lv);

        // The header shifts ListView positions, but the adapter still gets positions that index
        // periods directly.
        View headerView = LayoutInflater.from(this).inflate(R.layout.installment_preview_list_header, null);
        listView.addHeaderView(headerView);

        adapter = new PeriodAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * 尝试保存分期计划
     */
    private void trySave() {
        // Non-premium users are sent to the membership screen and nothing is saved.
        if (!getPreferenceManager().isPremium()) {
            //普通用户添加分期需要高级版
            ActivityNavigator.openVipMember(this);
            return;
        }

        saveToDatabase();
    }

    /**
     * 将分期计划保存到数据库
     */
    private void saveToDatabase() {
        // The account is null until onPageRefresh finds it.
        if (plan == null || account == null) {
            return;
        }

        SQLiteDatabase db = getBackupDatabase();
        // The installment account, plan and periods commit together. If any step throws,
        // setTransactionSuccessful is skipped, endTransaction rolls back, and the exception skips
        // the toast and finish.
        db.beginTransaction();
        try {
            Account installmentAccount = AccountDao.findOrCreateInstallmentAccount(getApplicationContext(), getBackupDatabase(), account);

            // Set before the insert so the stored plan points at the installment account.
            plan.chargeAccountId = installmentAccount.id;
            InstallmentDao.insertIfEnabled((LoniceraApplication) getApplication(), db, plan);
            InstallmentPeriodDao.insertAll(getBackupDatabase(), periods);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs only after a committed save: notify listeners, drop the pending remote item, reload
        // and close.
        showToastRes(R.string.com_saved);
        EventBus.getInstance().sendEvent("installment.add.finish");
        CloudListSync.removeRemoteItem("add_installment");

        reload();
        finish();
    }

    /**
     * 创建分期入账
     */
    private ArrayList<InstallmentPeriod> createPeriods() {
        if (plan == null) {
            return null;
        }
        ArrayList<InstallmentPeriod> periods = new ArrayList<>();
        // The bound is inclusive, so periodCount 12 yields 13 entries, periods 0 through 12.
        for (int period = 0; period <= plan.periodCount; ++period) {
            InstallmentPeriod p = new InstallmentPeriod();
            p.recordId = InstallmentPeriodDao.generateId(getBackupDatabase());
            p.installmentId = plan.installmentId;
            p.referenceId = plan.accountId;
            p.period = period;
            p.amount = plan.periodAmount(period);//期本金
            p.chargeAmount = plan.periodCharge(period);//期手续费
            p.scheduledTime = plan.periodTime(period);//预定时间
            // Every generated period gets the creation time as its paid time.
            p.paidTime = System.currentTimeMillis();

            periods.add(p);
        }
        return periods;
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A recreated activity uses the saved plan and periods and ignores the intent.
            this.plan = (Installment) savedInstanceState.getSerializable("in");
            this.periods = (ArrayList<InstallmentPeriod>) savedInstanceState.getSerializable("periods");
        } else {
            this.plan = (Installment) getIntent().getSerializableExtra("in");
        }
        // Periods are generated only when none were restored, so earlier edits are not
        // overwritten.
        if (this.periods == null && this.plan != null) {
            this.periods = createPeriods();
        }
        // Guarantees a non-null list for the adapter even without a plan.
        if (this.periods == null) {
            this.periods = new ArrayList<>();
        }
    }

    /**
     * 显示编辑入账对话框
     */
    private void showEditDialog(final InstallmentPeriod period) {
        // Only one edit dialog is open at a time.
        if (valueDialog != null) {
            valueDialog.dismiss();
        }
        valueDialog = new EditDoubleValueDialog(this);
        valueDialog.setTitle(period.getTitle(this));
        valueDialog.setOneLabel(getString(R.string.installment_principal));
        valueDialog.setTwoLabel(getString(R.string.app_handling_charge));
        // Values are shown rounded to 8 decimal places.
        valueDialog.setOneValue(DecimalUtils.roundToPrecision(period.amount, 8));
        valueDialog.setTwoValue(DecimalUtils.roundToPrecision(period.chargeAmount, 8));
        valueDialog.setValuesListener(new EditDoubleValueDialog.OnValuesConfirmedListener() {
            @Override
            public void onValuesConfirmed(double one, double two) {
                // Signs are dropped, so -50 becomes 50. The shared period object is changed in
                // place, so both the list and a later save see the new values.
                period.amount = Math.abs(one);
                period.chargeAmount = Math.abs(two);
                adapter.notifyDataSetChanged();
            }
        });
        valueDialog.show();
    }

    /**
     * 检查入账存在一致性问题
     */
    private boolean checkConsistency() {
        // Charges are summed over every period, but principal only over periods above 0. For
        // example, with a plan principal of 1200 and 12 periods of 100, the sum is 1200 and the
        // check passes. Editing one period to 90 gives 1190 and the principal hint.
        double principal = 0;
        double charge = 0;
        for (int i = 0; i < periods.size(); ++i) {
            InstallmentPeriod period = periods.get(i);
            charge = DecimalUtils.add(charge, period.chargeAmount);
            if (period.period > 0) {
                principal = DecimalUtils.add(principal, period.amount);
            }
        }

        String hint = null;
        // Principal is compared first. Charge is compared only when principal matches, so at most
        // one hint is shown.
        if (!DecimalUtils.isEqual(principal, plan.principal)) {
            hint = getString(R.string.installment_principal_inconsistent_hint,
                    MoneyFormatter.format(getApplicationContext(), plan.principal,
                            2, currencySymbol()),
                    MoneyFormatter.format(getApplicationContext(), principal,
                            2, currencySymbol()));
        } else if (!DecimalUtils.isEqual(charge, plan.serviceCharge)) {
            hint = getString(R.string.installment_charge_inconsistent_hint,
                    MoneyFormatter.format(getApplicationContext(), plan.serviceCharge,
                            2, currencySymbol()),
                    MoneyFormatter.format(getApplicationContext(), charge,
                            2, currencySymbol()));
        } else {
            return true;
        }

        // Returning false stops this save attempt; the dialog still lets the user continue.
        showHintDialog(hint);
        return false;
    }

    private String currencySymbol() {
        return currency != null ? currency.symbol : "";
    }

    private void showHintDialog(String hint) {
        if (hintDialog != null) {
            hintDialog.dismiss();
        }

        hintDialog = new ConfirmDialog(this);
        hintDialog.setTitle(R.string.com_hint);
        hintDialog.setMessage(hint);
        hintDialog.setDoneButton(R.string.com_continue, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Continue goes straight to trySave without rechecking, so mismatched amounts can
                // still be saved.
                hintDialog.dismiss();
                trySave();
            }
        });
        TextView tv = hintDialog.getMessageView();
        tv.setTextColor(getResources().getColor(R.color.red));
        hintDialog.show();
    }

    /**
     * 入账的适配器
     */
    private class PeriodAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return periods.size();
        }

        @Override
        public Object getItem(int position) {
            return periods.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, so they are not stable identifiers across list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and every field and listener is reset below.
            if (convertView == null) {
                convertView = LayoutInflater.from(InstallmentPreviewActivity.this)
                        .inflate(R.layout.installment_preview_list_item, null);
            }

            TextView period_tv = (TextView) convertView.findViewById(R.id.period_tv);
            TextView principal_tv = (TextView) convertView.findViewById(R.id.principal_tv);
            TextView charge_tv = (TextView) convertView.findViewById(R.id.charge_tv);

            final InstallmentPeriod period = periods.get(position);
            period_tv.setText(period.getTitle(getApplicationContext()));
            principal_tv.setText(MoneyFormatter.format(getApplicationContext(), period.amount,
                    2, currencySymbol()));
            charge_tv.setText(MoneyFormatter.format(getApplicationContext(), period.chargeAmount,
                    2, currencySymbol()));
            // Only rows after period 0 open the editor. The listener is cleared explicitly because
            // a recycled row may still carry one.
            if (position > 0) {
                convertView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        showEditDialog(period);
                    }
                });
            } else {
                convertView.setOnClickListener(null);
            }
            return convertView;
        }
    }
}
