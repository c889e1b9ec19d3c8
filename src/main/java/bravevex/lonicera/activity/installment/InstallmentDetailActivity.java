/*
 * Shows one installment plan (total, principal, service charge, a stop button and a list of
 * periods) and lets the user delete the plan, stop it, or record a period's transactions early.
 * onCreate takes the plan id from saved state or the launching intent. onPageRefresh uses that id
 * to load the installment, its account's currency and its periods into fields that the header
 * views and PeriodAdapter read. Each action opens a ConfirmDialog, writes through a DAO, and then
 * refreshes the page or closes it. onDestroy dismisses any of the three dialogs still held.
 */
package bravevex.lonicera.activity.installment;

import android.os.Bundle;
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
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.InstallmentDao;
import bravevex.lonicera.data.dao.InstallmentPeriodDao;
import bravevex.lonicera.data.dao.InstallmentTransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.InstallmentPeriod;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class InstallmentDetailActivity extends TitleActivity {

    /**
     * Positive id of the installment shown. It stays zero or -1 when none was supplied, and
     * onPageRefresh then loads nothing.
     */
    private long installmentId;

    private TextView totalRepaymentTv;
    private TextView stopTv;
    private TextView principalTv;
    private TextView chargeTv;
    private LinearView periodListView;

    private Installment installment;
    /**
     * Currency of the installment's account. Its symbol formats every amount in the header and in
     * each period row.
     */
    private Currency account;
    /**
     * Backs PeriodAdapter. The same list object is refilled in place, so the adapter always reads
     * the current contents.
     */
    private List<InstallmentPeriod> periods = new ArrayList<>();
    private BaseAdapter adapter;

    /**
     * Each dialog is kept so a second tap can dismiss the old one before a new one opens, and so
     * onDestroy can close whichever is still showing.
     */
    private ConfirmDialog deleteDialog;
    private ConfirmDialog stopDialog;
    private ConfirmDialog advanceDialog;


    private void initViews() {
        // The title bar shows a delete icon instead of the overflow menu.
        setMoreEnabled(false);
        ImageView deleteIv = addIconAction(R.drawable.ic_delete_black_24dp, 0, null, getString(R.string.app_delete));
        deleteIv.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        deleteIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        totalRepaymentTv = (TextView) findViewById(R.id.total_repayment_tv);
        stopTv = (TextView) findViewById(R.id.stop_tv);
        principalTv = (TextView) findViewById(R.id.principal_tv);
        chargeTv = (TextView) findViewById(R.id.charge_tv);
        periodListView = (LinearView) findViewById(R.id.lv);
        // Dividers are 1 pixel high and inset 16dp from both edges.
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        itemParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
        itemParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
        periodListView.setDividerLayoutParams(itemParams);
        periodListView.setDividerEnabled(true);
        periodListView.setDividerResource(R.color.skin_content_divider);

        adapter = new PeriodAdapter();
        periodListView.setAdapter(adapter);


        // onPageRefresh disables this button once the plan is stopped or finished, so the stop
        // dialog is reachable only for an ongoing plan.
        stopTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showStopDialog();
            }
        });

    }

    private void showDeleteDialog() {
        // Does nothing until onPageRefresh has loaded the installment, because both the message
        // choice and the delete need it.
        if (installment == null) {
            return;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setTitle(R.string.com_delete);
        // ended is tested before settled, so a plan that is both stopped and paid off gets the
        // stopped message. Only a plan with neither flag gets the ongoing warning.
        if (installment.ended) {
            deleteDialog.setMessage(R.string.installment_delete_stopped_message);
        } else if (installment.settled) {
            deleteDialog.setMessage(R.string.installment_delete_finished_message);
        } else {
            deleteDialog.setMessage(R.string.installment_delete_ongoing_message);
        }
        deleteDialog.getMessageView().setTextColor(getResources().getColor(R.color.red));
        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                // Deletes by id and then finishes the activity, since the installment this screen
                // shows no longer exists.
                InstallmentDao.delete(getBackupDatabase(), installment.installmentId);
                reload();
                showToastRes(R.string.com_deleted);
                finish();
            }
        });
        deleteDialog.show();
    }

    private void showStopDialog() {
        if (installment == null) {
            return;
        }
        if (stopDialog != null) {
            stopDialog.dismiss();
        }
        stopDialog = new ConfirmDialog(this);
        stopDialog.setTitle(R.string.installment_stop);
        stopDialog.setMessage(R.string.installment_stop_message);
        stopDialog.getMessageView().setTextColor(getResources().getColor(R.color.red));
        stopDialog.setDoneButton(R.string.installment_stop, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopDialog.dismiss();
                // The installment is stopped in the database first, and only then does
                // refreshAll(true) redraw the page.
                InstallmentDao.stop(getBackupDatabase(), installment.installmentId);
                refreshAll(true);
                showToastRes(R.string.installment_stopped);
            }
        });
        stopDialog.show();
    }

    /**
     * A positive id in saved state wins. Otherwise, as on first launch or when saved state holds
     * -1, the intent extra under the same "id" key is used, and -1 remains if neither is set.
     */
    private void loadInstallmentId(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            installmentId = savedInstanceState.getLong("id", -1);
        }
        if (installmentId <= 0) {
            installmentId = getIntent().getLongExtra("id", -1);
        }
    }

    /**
     * Offered only from rows that are neither disabled nor recorded. Confirming makes the period
     * generate its own transactions in the backup database before the page is refreshed.
     */
    private void showAdvanceDialog(final InstallmentPeriod period) {
        if (installment == null) {
            return;
        }
        if (advanceDialog != null) {
            advanceDialog.dismiss();
        }

        advanceDialog = new ConfirmDialog(this);
        advanceDialog.setTitle(period.getTitle(getApplicationContext()));
        advanceDialog.setMessage(R.string.installment_record_in_advance_hint);
        advanceDialog.getMessageView().setTextColor(getResources().getColor(R.color.green));
        advanceDialog.setDoneButton(R.string.installment_record_in_advance, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advanceDialog.dismiss();
                period.generateTransactions(getApplicationContext(), getBackupDatabase());
                refreshAll(true);
            }
        });
        advanceDialog.show();
    }

    /**
     * Each early return leaves the earlier fields and period list as they were, so a missing id,
     * installment or account leaves the views without loaded data.
     */
    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        if (installmentId <= 0) {
            return;
        }
        installment = InstallmentDao.findById(getBackupDatabase(), installmentId);
        if (installment == null) {
            return;
        }
        Account accountInfo = AccountDao.findById(getBackupDatabase(), installment.accountId);
        if (accountInfo == null) {
            return;
        }
        // The account's remark is passed as the currency code.
        account = CurrencyRepository.getByCode(getApplicationContext(), accountInfo.remark);

        // Cleared before reloading so that repeated refreshes do not stack duplicate rows.
        periods.clear();
        List<InstallmentPeriod> thePeriods = InstallmentPeriodDao.listByInstallment(getBackupDatabase(), installmentId);
        if (!thePeriods.isEmpty()) {
            periods.addAll(thePeriods);
        }


        setTitleText(installment.formatAmountAndPeriod(getApplicationContext(), account.symbol));
        // Total repayment is principal plus service charge, so 1000 and 60 show 1060 formatted to
        // two decimals with the account's symbol.
        totalRepaymentTv.setText(MoneyFormatter.format(getApplicationContext(), installment.principal + installment.serviceCharge,
                2, account.symbol));
        principalTv.setText(MoneyFormatter.format(getApplicationContext(), installment.principal, 2, account.symbol));
        chargeTv.setText(MoneyFormatter.format(getApplicationContext(), installment.serviceCharge, 2, account.symbol));
        // Uses the same precedence as the delete message: stopped first, then finished. Either of
        // those greys out and disables the button, and only an ongoing plan gets the enabled green
        // button.
        if (installment.ended) {
            stopTv.setText(R.string.installment_stopped);
            stopTv.setBackgroundResource(R.drawable.skin_content_press_background_round2);
            stopTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            stopTv.setEnabled(false);
        } else if (installment.settled) {
            stopTv.setText(R.string.com_finished);
            stopTv.setBackgroundResource(R.drawable.skin_content_press_background_round2);
            stopTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            stopTv.setEnabled(false);
        } else {
            stopTv.setText(R.string.installment_stop);
            stopTv.setBackground(DrawableFactory.createGreenButtonBackground());
            stopTv.setTextColor(getResources().getColor(R.color.white));
            stopTv.setEnabled(true);
        }
        // Notified only after the periods list has been refilled.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installment_detail);

        loadInstallmentId(savedInstanceState);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (stopDialog != null) {
            stopDialog.dismiss();
            stopDialog = null;
        }
        if (advanceDialog != null) {
            advanceDialog.dismiss();
            advanceDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "id" key that loadInstallmentId reads back.
        outState.putLong("id", installmentId);
    }

    /**
     * Feeds the periods list to the LinearView, with each row identified by its position.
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused. Every call
            // therefore also queries the database for the period's transactions.
            View view = LayoutInflater.from(InstallmentDetailActivity.this).inflate(
                    R.layout.installment_period_item, null);

            final InstallmentPeriod period = periods.get(position);
            TextView periodTv = (TextView) view.findViewById(R.id.period_tv);
            TextView dateTv = (TextView) view.findViewById(R.id.date_tv);
            TextView stateTv = (TextView) view.findViewById(R.id.state_tv);

            // A row's amount is the period's principal share plus its charge.
            String amountStr = MoneyFormatter.format(getApplicationContext(), period.amount + period.chargeAmount, 2, account.symbol);
            periodTv.setText(period.getTitle(getApplicationContext()) + " - " + amountStr);
            dateTv.setText(MoneyFormatter.formatDate(getApplicationContext(), period.scheduledTime));
            boolean hasRecorded = InstallmentTransactionDao.hasTransactionsForPeriod(getBackupDatabase(), period.recordId);
            // disabled wins over recorded, so a stopped period shows stopped even if transactions
            // exist. A live period without transactions shows the green record-in-advance button.
            if (period.disabled) {
                stateTv.setText(R.string.installment_stopped);
                stateTv.setBackgroundResource(R.drawable.skin_content_press_background_round2);
                stateTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            } else if (!hasRecorded) {
                stateTv.setText(R.string.installment_record_in_advance);
                stateTv.setBackground(DrawableFactory.createGreenButtonBackground());
                stateTv.setTextColor(getResources().getColor(R.color.white));
            } else {
                stateTv.setText(R.string.installment_recorded);
                stateTv.setBackgroundResource(R.drawable.skin_content_press_background_round2);
                stateTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            }


            // Only periods that are neither recorded nor stopped can be recorded in advance
            if (hasRecorded || period.disabled) {
                stateTv.setOnClickListener(null);
                stateTv.setClickable(false);
            } else {
                stateTv.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        showAdvanceDialog(period);
                    }
                });
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row opens the transactions list, titled with the period name and
                    // with budgetId set to the installment's account id.
                    TransactionFilter filter = new TransactionFilter();
                    filter.name = period.getTitle(getApplicationContext());
                    filter.budgetId = installment.accountId;
                    List<Long> transactionIds = InstallmentTransactionDao.findTransactionIdsByPeriodId(getBackupDatabase(), period.recordId);
                    if (transactionIds == null) {
                        transactionIds = new ArrayList<>();
                    }
                    // A placeholder id keeps the filter from matching every transaction
                    if (transactionIds.isEmpty()) {
                        transactionIds.add(-1L);
                    }
                    // The linked ids are joined with commas, for example 12 and 15 become "12,15".
                    filter.ids = StringUtils.joinList(transactionIds, ",");
                    ActivityNavigator.openTransactions(InstallmentDetailActivity.this,
                            filter);
                }
            });


            return view;
        }

    }
}
