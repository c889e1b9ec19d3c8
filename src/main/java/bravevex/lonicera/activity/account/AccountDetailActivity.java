/*
 * Shows one account and lets the user edit it: balance, credit limit and available amount,
 * credit-card bill summaries, recent transactions and installments, settings switches and a
 * balance trend chart. onCreate loads exchange rates, restores the account id and wires every view
 * to a handler, but loads no data; onPageRefresh reloads the account, its currency, the bill
 * periods and the unfinished installment sum, then refreshAll redraws each section from those
 * shared fields. Every edit handler changes a field on the shared account object, stamps
 * modifyTime in epoch seconds, saves it through AccountDao.update and asks for a refresh. A
 * balance correction either resets the initial balance or inserts a compensating income or expense
 * transaction.
 */
package bravevex.lonicera.activity.account;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.InstallmentDao;
import bravevex.lonicera.data.dao.InstallmentPeriodDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountBalanceReport;
import bravevex.lonicera.model.AccountGroup;
import bravevex.lonicera.model.AccountIcons;
import bravevex.lonicera.model.AccountTimeBalance;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.PeriodType;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.AmountCheckedDialog;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.SingleDateDialog;
import bravevex.lonicera.widget.StatChartView;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.TimePickerDialog;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.activity.transactions.TransactionItemView;

import net.simonvt.timepicker.TimePicker;

public class AccountDetailActivity extends TitleActivity {

    /**
     * Key of the displayed account, taken from saved state or the launching intent's "id" extra;
     * it is the only account data carried across recreation, and everything else is reloaded from
     * it.
     */
    private long accountId;
    /**
     * Reloaded in onPageRefresh and null when no account with accountId exists, which is why click
     * handlers check it before acting.
     */
    private Account account;
    /**
     * Source of the baseRate written on correction transactions; stays null when loading throws
     * IOException, and addMissingTransaction then stores -1 as the rate.
     */
    private ExchangeRates rateProvider;

    /**
     * Looked up from account.remark in onPageRefresh; its symbol formats every amount shown, so
     * refreshAll needs it set first.
     */
    private Currency currency;
    /**
     * Sum of unfinished installment periods, read in onPageRefresh and subtracted from the credit
     * limit when refreshBalance computes the available amount.
     */
    private double unfinishedInstallmentSum;

    private ImageView iconImage;
    private LinearLayout balanceLl;
    private TextView balanceTv;
    private ImageView balanceEditIcon;
    private LinearLayout balanceStartDateLayout;
    private TextView balanceStartDateText;
    private LinearLayout limitLayout;
    private TextView limitAmountText;
    private View limitDivider;
    private LinearLayout availableLayout;
    private TextView availableAmountText;
    private View availableDivider;


    private LinearLayout billLayout;
    private LinearLayout billCurrentLayout;
    private TextView billCurrentNameText;
    private TextView billCurrentAmountText;
    private LinearLayout billUnsettledLayout;
    private TextView billUnsettledAmountText;
    private TextView billHistoricalText;
    private LinearLayout billDayLayout;
    private TextView billDayText;
    private LinearLayout billRepaymentDayLayout;
    private TextView billRepaymentDayText;
    private TextView payAmountText;
    private TextView payText;
    /**
     * Balance of the closed billing period; only set for CREDIT accounts whose groupId is above 0,
     * otherwise null. Its adjustment field is overwritten in onPageRefresh with the amount due,
     * which is never positive.
     */
    private AccountTimeBalance currentBill;
    /**
     * Balance from the next period start through today's period end; assigned and cleared together
     * with currentBill, so both are null or both are set.
     */
    private AccountTimeBalance unsettledBill;

    private View transLayout;
    private ImageView transAddIcon;
    private LinearView transListView;
    private TransactionAdapter transactionAdapter;
    private TextView transMoreText;


    private LinearLayout installmentLayout;
    private ImageView installmentAddIcon;
    private LinearView installmentListView;
    private InstallmentAdapter installmentAdapter;
    private TextView installmentMoreText;
    private View installmentDivider;


    private LinearLayout nameLayout;
    private TextView nameText;
    private LinearLayout typeLayout;
    private TextView typeText;
    private LinearLayout currencyLayout;
    private TextView currencyText;
    private LinearLayout noteLayout;
    private TextView noteText;
    private SwitchCompat hideSwitch;
    private SwitchCompat hideAccountSwitch;
    private LinearLayout billingDayInLayout;
    private TextView billingDayInText;


    private StatChartView trendChart;
    private TextView trendMonthText;
    private TextView trendDayText;
    private TextView trendMoreText;

    /**
     * false shows the recent-days chart and true the yearly chart; saved under "isTrendMonth" so
     * the choice survives recreation.
     */
    private boolean trendByMonth = false;


    /**
     * Most show methods dismiss the previous instance of their dialog before building a new one,
     * deleteDialog is built once and reused, and onDestroy dismisses every one that exists.
     */
    private AmountDialog creditLimitDialog;
    private AmountCheckedDialog balanceDialog;
    private ConfirmDialog2 deleteDialog;
    private AccountTypeDialog accountTypeDialog;
    private EditDialog nameDialog;
    private ConfirmDialog currencyDialog;
    private SingleDateDialog dateDialog;
    private TimePickerDialog timeDialog;
    private ListDialog billingDayDialog;
    private EditDialog notesDialog;
    private ConfirmDialog balanceDateDialog;
    private ListDialog includedInDialog;


    /**
     * Rates are loaded before anything else; an IOException is only printed, leaving rateProvider
     * null. Account data is not read here, since onPageRefresh fills every section.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_detail);

        try {
            rateProvider = ExchangeRates.load(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Sets accountId, and trendByMonth when recreating, before any listener can read them.
        restoreState(savedInstanceState);

        initViews();
    }

    /**
     * Looks up the views and attaches handlers without reading the account, so it runs before any
     * data exists; handlers that need the account check for null at click time.
     */
    private void initViews() {
        setTitle(R.string.account_detail);
        setMoreEnabled(false);
        // The title-bar delete action only hides the account, because deleteAccount sets its
        // visibility to INVISIBLE.
        ImageView deleteIcon = addIconAction(R.drawable.ic_delete_black_24dp, 0, null, getString(R.string.app_delete_transaction));
        deleteIcon.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        deleteIcon.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        iconImage = findViewById(R.id.icon_iv);
        findViewById(R.id.icon_ll).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Request code 200 is matched in onActivityResult, which stores the chosen icon
                // key on the account.
                ActivityNavigator.openAccountIconForResult(AccountDetailActivity.this, 200);
            }
        });

        balanceLl = findViewById(R.id.balance_ll);
        balanceTv = findViewById(R.id.balance_tv);
        balanceEditIcon = findViewById(R.id.balance_edit_iv);
        balanceStartDateLayout = findViewById(R.id.balance_start_date_ll);
        balanceStartDateText = findViewById(R.id.balance_start_date_tv);
        balanceEditIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        limitLayout = findViewById(R.id.limit_ll);
        limitAmountText = findViewById(R.id.limit_amount_tv);
        limitDivider = findViewById(R.id.limit_divider);
        availableLayout = findViewById(R.id.available_ll);
        availableAmountText = findViewById(R.id.available_amount_tv);
        availableDivider = findViewById(R.id.available_divider);
        // The balance figure and its pencil icon both open the same correction dialog.
        balanceTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showBalanceDialog();
            }
        });
        balanceEditIcon.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showBalanceDialog();
            }
        });
        limitLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showCreditLimitDialog();
            }
        });
        // Changing the balance start time is a three-step chain: this note, then the date picker,
        // then the time picker, each opening the next.
        balanceStartDateLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showBalanceUpdateNote();
            }
        });


        billLayout = findViewById(R.id.bill_ll);
        billCurrentLayout = findViewById(R.id.bill_current_ll);
        billCurrentNameText = findViewById(R.id.bill_current_name_tv);
        billCurrentAmountText = findViewById(R.id.bill_current_amount_tv);
        billUnsettledLayout = findViewById(R.id.bill_unsettled_ll);
        billUnsettledAmountText = findViewById(R.id.bill_unsettled_amount_tv);
        billHistoricalText = findViewById(R.id.bill_historical_tv);

        billDayLayout = findViewById(R.id.bill_day_ll);
        billDayText = findViewById(R.id.bill_day_tv);
        billRepaymentDayLayout = findViewById(R.id.bill_repayment_day_ll);
        billRepaymentDayText = findViewById(R.id.bill_repayment_day_tv);

        payAmountText = findViewById(R.id.pay_amount_tv);
        payText = findViewById(R.id.pay_tv);
        payText.setText(R.string.account_bill_pay);
        payText.setBackground(DrawableFactory.createGreenButtonBackground());
        payText.setTextColor(getResources().getColor(R.color.white));
        payText.setEnabled(true);
        // Opens the transaction list limited to the closed bill period, from currentBill.startTime
        // to currentBill.time; without a billing day currentBill is null and only a hint is shown.
        billCurrentLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (account == null) {
                    showToastRes(R.string.account_not_exists);
                    return;
                }

                if (currentBill == null) {
                    showToastRes(R.string.account_no_billing_day_hint);
                    return;
                }

                TransactionFilter billFilter = new TransactionFilter();
                billFilter.name = getResources().getString(R.string.account_bills_of, MoneyFormatter.formatMonth(getApplicationContext(), currentBill.month));
                billFilter.minDate = currentBill.startTime;
                billFilter.maxDate = currentBill.time;
                billFilter.budgetId = account.id;
                // The raw clause matches a transaction whether this account is its main, source or
                // target account, so transfers both ways are included.
                billFilter.rawWhere = "accountId=" + account.id + " or outAccountId=" + account.id + " or inAccountId=" + account.id;
                billFilter.scope = TransactionFilter.Scope.ACCOUNT;
                ActivityNavigator.openTransactions(AccountDetailActivity.this, billFilter);
            }
        });
        // Builds a transfer into this account and hands it to the calculator screen with the
        // amount prefilled.
        payText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (account == null) {
                    showToastRes(R.string.account_not_exists);
                    return;
                }

                // Pay the outstanding bill if there is one, otherwise the negative balance
                double amount = 0;
                // Rounding to 6 decimals treats floating residue as zero, so an adjustment like
                // -0.0000001 falls through to the balance check. Since adjustment is clamped to at
                // most 0, amount ends up 0 or negative; an adjustment of -350.5 becomes a transfer
                // of 350.5.
                if (currentBill != null && DecimalUtils.roundToPrecision(currentBill.adjustment, 6) != 0) {
                    amount = currentBill.adjustment;
                } else if (account.balance < 0) {
                    amount = account.balance;
                }

                Transaction transaction = new Transaction();
                transaction.type = TransactionType.TRANSFER;
                transaction.inAccountId = account.id;
                transaction.amount = Math.abs(amount);
                // account.remark is used as the account's currency code throughout this class.
                transaction.currencyCode = account.remark;
                // getOrCreate is called with -1 as the parent, so the bill-pay category is looked
                // up or created at the top level of transfer categories.
                Category billPayCategory = CategoryDao.getOrCreate(getBackupDatabase(), TransactionType.TRANSFER, -1L, getResources().getString(R.string.account_bill_pay_category));
                transaction.categoryId = billPayCategory.id;
                transaction.note = getResources().getString(R.string.account_bill_pay_note, account.name);

                // Prefills the source account with the one that last transferred into this
                // account, when that transfer has a source id above 0.
                Transaction latestIn = TransactionDao.getLatestTransferIn(getBackupDatabase(), account.id);
                if (latestIn != null && latestIn.outAccountId > 0) {
                    transaction.outAccountId = latestIn.outAccountId;
                }
                ActivityNavigator.openCalculatorCopy(AccountDetailActivity.this, DecimalUtils.roundToPrecision(Math.abs(amount), 6), true, transaction);
            }
        });
        // The unsettled-bill and historical-bill handlers are attached in unsettledLayoutClick.
        unsettledLayoutClick();
        billDayLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // 1 makes showBillingDayPicker write the billing day (groupId); 2 makes it write
                // the repayment day (parentId).
                showBillingDayPicker(1);
            }
        });
        billRepaymentDayLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showBillingDayPicker(2);
            }
        });

        transAddIcon = findViewById(R.id.trans_add_iv);
        transAddIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        transLayout = findViewById(R.id.trans_ll);
        transListView = findViewById(R.id.trans_lv);
        transMoreText = findViewById(R.id.trans_more_tv);

        transAddIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        // Full-width, 1 px tall divider with 16dp side margins; only the installment list receives
        // these params.
        LinearLayout.LayoutParams transDividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        transDividerParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        transDividerParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16);

        transListView.setDividerResource(R.color.skin_content_divider);

        transactionAdapter = new TransactionAdapter();
        transListView.setAdapter(transactionAdapter);

        transAddIcon.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Opens the add-transaction screen preset to this account; it reads accountId
                // directly, so it needs no loaded account.
                ActivityNavigator.openAddTransactionForAccount(AccountDetailActivity.this, 0, null, true, accountId);
            }
        });
        transMoreText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (account == null) {
                    showToastRes(R.string.account_not_exists);
                    return;
                }
                // Unlike the bill filters, this one sets no date bounds, so the list shows every
                // transaction touching the account.
                TransactionFilter filter = new TransactionFilter();
                filter.name = account.name;
                filter.budgetId = account.id;
                filter.rawWhere = "accountId=" + account.id + " or outAccountId=" + account.id + " or inAccountId=" + account.id;
                filter.scope = TransactionFilter.Scope.ACCOUNT;
                ActivityNavigator.openTransactions(AccountDetailActivity.this, filter);
            }
        });


        installmentLayout = findViewById(R.id.installment_ll);
        installmentAddIcon = findViewById(R.id.installment_add_iv);
        installmentAddIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        installmentListView = findViewById(R.id.installment_lv);
        installmentMoreText = findViewById(R.id.installment_more_tv);
        installmentDivider = findViewById(R.id.installment_divider);

        installmentAddIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

        // The divider params are set before enabling dividers so the installment list's dividers
        // use the inset layout.
        installmentListView.setDividerLayoutParams(transDividerParams);
        installmentListView.setDividerEnabled(true);
        installmentListView.setDividerResource(R.color.skin_content_divider);

        installmentAdapter = new InstallmentAdapter();
        installmentListView.setAdapter(installmentAdapter);

        installmentAddIcon.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openAddInstallment(AccountDetailActivity.this, accountId);
            }
        });
        installmentMoreText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // With no loaded account the tap is ignored without a message.
                if (account != null) {
                    ActivityNavigator.openInstallmentList(AccountDetailActivity.this, account.id);
                }
            }
        });

        nameLayout = findViewById(R.id.name_ll);
        nameText = findViewById(R.id.name_tv);
        typeLayout = findViewById(R.id.type_ll);
        typeText = findViewById(R.id.type_tv);
        currencyLayout = findViewById(R.id.currency_ll);
        currencyText = findViewById(R.id.currency_tv);
        noteLayout = findViewById(R.id.note_ll);
        noteText = findViewById(R.id.note_tv);
        hideSwitch = findViewById(R.id.hide_switch);
        hideAccountSwitch = findViewById(R.id.hide_account_switch);

        // Both switches get drawables from DrawableFactory for thumb and track instead of the
        // default look.
        hideSwitch.setThumbDrawable(DrawableFactory.createCheckBoxBackground(getApplicationContext()));
        hideSwitch.setTrackDrawable(DrawableFactory.createCheckableBackground(getApplicationContext()));

        hideAccountSwitch.setThumbDrawable(DrawableFactory.createCheckBoxBackground(getApplicationContext()));
        hideAccountSwitch.setTrackDrawable(DrawableFactory.createCheckableBackground(getApplicationContext()));

        billingDayInLayout = findViewById(R.id.billing_day_in_ll);
        billingDayInText = findViewById(R.id.billing_day_in_tv);
        billingDayInLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showBillingDayInDialog();
            }
        });

        nameLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showNameDialog();
            }
        });
        typeLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showTypeDialog();
            }
        });
        currencyLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openCurrencyChooserForResult(AccountDetailActivity.this, 100, false, 1, null);
            }
        });
        noteLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showNoteDialog();
            }
        });
        // These listeners are replaced by identical ones in refreshInfo each time the switches are
        // synced to the account.
        hideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateHidden(isChecked);
                refreshAll(true);
            }
        });
        // This switch writes account.enabled; the explanatory tip is shown only when it is turned
        // on.
        hideAccountSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateHideAccount(isChecked);
                refreshAll(true);
                if (isChecked) {
                    showTipDialog(R.string.account_hidden_account_note);
                }
            }
        });

        trendMonthText = findViewById(R.id.trend_month_tv);
        trendDayText = findViewById(R.id.trend_day_tv);
        trendMoreText = findViewById(R.id.trend_more_tv);
        trendChart = findViewById(R.id.trend_chart);
        // Tapping the already active tab does nothing; switching flips trendByMonth, swaps the two
        // text colors and redraws the chart for the new mode.
        trendMonthText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (!trendByMonth) {
                    trendByMonth = true;
                    trendMonthText.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                    trendDayText.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
                    refreshYearTrend();
                }
            }
        });
        trendDayText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (trendByMonth) {
                    trendByMonth = false;
                    trendDayText.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                    trendMonthText.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
                    refreshMonthTrend();
                }
            }
        });
        // Opens the full trend screen for a group built from this account, with the period type
        // matching the chart mode currently shown.
        trendMoreText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (trendByMonth) {
                    ActivityNavigator.openAccountTrend(AccountDetailActivity.this, new AccountGroup(account), PeriodType.YEAR, -1, -1);
                } else {
                    ActivityNavigator.openAccountTrend(AccountDetailActivity.this, new AccountGroup(account), PeriodType.MONTH, -1, -1);
                }
            }
        });
    }

    /**
     * Attaches the handlers for the unsettled-bill row and the historical-bills link.
     */
    private void unsettledLayoutClick() {
        billUnsettledLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (account == null) {
                    showToastRes(R.string.account_not_exists);
                    return;
                }

                if (unsettledBill == null) {
                    showToastRes(R.string.account_no_billing_day_hint);
                    return;
                }

                // Same raw clause as the other filters, bounded by the unsettled period from
                // unsettledBill.startTime to unsettledBill.time.
                TransactionFilter filter = new TransactionFilter();
                filter.name = getResources().getString(R.string.account_unsettled_bills);
                filter.minDate = unsettledBill.startTime;
                filter.maxDate = unsettledBill.time;
                filter.budgetId = account.id;
                filter.rawWhere = "accountId=" + account.id + " or outAccountId=" + account.id + " or inAccountId=" + account.id;
                filter.scope = TransactionFilter.Scope.ACCOUNT;
                ActivityNavigator.openTransactions(AccountDetailActivity.this, filter);
            }
        });

        billHistoricalText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (account == null) {
                    showToastRes(R.string.account_not_exists);
                    return;
                }
                // Historical bills need a billing day (groupId above 0) and a premium membership;
                // non-premium users are sent to the membership screen instead.
                if (account.groupId > 0) {
                    if (!getPreferenceManager().isPremium()) {
                        ActivityNavigator.openVipMember(AccountDetailActivity.this);
                    } else {
                        ActivityNavigator.openHistoricalBill(AccountDetailActivity.this, accountId, -1);
                    }
                } else {
                    showToastRes(R.string.account_no_billing_day_hint);
                }
            }
        });
    }

    /**
     * Assumes account and currency are non-null; onPageRefresh calls it only after both are
     * loaded. The chart section follows trendByMonth so a refresh keeps the chosen mode.
     */
    private void refreshAll() {
        setTitleText(account.name);

        refreshBalance();
        refreshBill();
        refreshInstallments();
        refreshTransactions();
        refreshInfo();
        if (trendByMonth) {
            refreshYearTrend();
        } else {
            refreshMonthTrend();
        }
    }

    /**
     * Reads currency, account and unfinishedInstallmentSum, all set in onPageRefresh.
     */
    private void refreshBalance() {
        String currencySymbol = currency.symbol;
        // Rounding first keeps a tiny negative residue such as -0.0000001 from turning the balance
        // red.
        double balance = DecimalUtils.roundToPrecision(account.balance, 6);
        balanceTv.setTextColor(getAmountColor(balance));
        balanceTv.setText(MoneyFormatter.format(getApplicationContext(), balance, 2, currencySymbol));
        // account.version holds epoch seconds; multiplying by 1000L makes it a long before the
        // product, avoiding int overflow.
        balanceStartDateText.setText(MoneyFormatter.formatDate(getApplicationContext(), account.version * 1000L));
        // Limit and available rows are shown only for CREDIT accounts; account.totalIncome is
        // displayed as the credit limit.
        if (account.accountType != AccountType.CREDIT) {
            limitDivider.setVisibility(View.GONE);
            limitLayout.setVisibility(View.GONE);
            availableLayout.setVisibility(View.GONE);
            availableDivider.setVisibility(View.GONE);
        } else {
            limitDivider.setVisibility(View.VISIBLE);
            limitLayout.setVisibility(View.VISIBLE);
            availableLayout.setVisibility(View.VISIBLE);
            availableDivider.setVisibility(View.VISIBLE);
            limitAmountText.setText(MoneyFormatter.format(getApplicationContext(), account.totalIncome, 2, currencySymbol));
            // Available equals limit plus balance minus unfinished installments, or 0 when no
            // limit is set; with limit 10000, balance -2500 and installments 1200 it shows 6300.
            double accountAvailable = account.totalIncome > 0 ? account.totalIncome + account.balance - unfinishedInstallmentSum : 0;
            availableAmountText.setText(MoneyFormatter.format(getApplicationContext(), accountAvailable, 2, currencySymbol));
        }
    }

    /**
     * Zero counts as non-negative and is shown green.
     */
    private int getAmountColor(double amount) {
        if (amount >= 0) {
            return getResources().getColor(R.color.green);
        } else {
            return getResources().getColor(R.color.red);
        }
    }

    /**
     * Looks up a category by type and name, under parentId when it is above 0 or among top-level
     * categories otherwise, and inserts a new one when none is found.
     */
    private Category findOrCreateCategory(TransactionType categoryType, long parentId, String categoryName) {
        Category category = null;
        if (parentId > 0) {
            category = CategoryDao.findByTypeParentName(getBackupDatabase(), categoryType, parentId, categoryName);
        } else {
            category = CategoryDao.findTopLevelByName(getBackupDatabase(), categoryType, categoryName);
        }
        if (category == null) {
            // The current number of siblings is passed to the new Category, so with 5 top-level
            // categories the value 5 is used.
            int childCount = parentId > 0 ? CategoryDao.countChildren(getBackupDatabase(), parentId) : CategoryDao.countTopLevel(getBackupDatabase());
            category = new Category(CategoryDao.generateUniqueId(getBackupDatabase()), categoryName, categoryType, childCount, parentId);
            CategoryDao.insert(getBackupDatabase(), category);
            return category;
        } else {
            // A hidden category is made visible again; a visible one is reused as is
            if (category.defaultVisibility.equals(Visibility.INVISIBLE)) {
                category.defaultVisibility = Visibility.VISIBLE;
                // updateTime is kept in epoch seconds like the other timestamps in this class.
                category.updateTime = (int) (System.currentTimeMillis() / 1000L);
                CategoryDao.update(getBackupDatabase(), category);
                return category;
            }
            return category;
        }
    }

    /**
     * Inserts one transaction that accounts for a balance difference; its type follows the sign
     * and the amount keeps the signed value given.
     */
    private void addMissingTransaction(double difference, TransactionSubtype subtype, long categoryId, long accountId) {
        Transaction transaction = new Transaction();
        transaction.id = TransactionDao.newTransactionId(getBackupDatabase());
        transaction.amount = difference;
        transaction.currencyCode = account.remark;
        transaction.baseCurrencyCode = getCurrentCurrencyCode();
        // baseRate converts the account currency to the current currency; -1 is written when no
        // rates were loaded.
        transaction.baseRate = rateProvider != null ? rateProvider.convert(account.remark, getCurrentCurrencyCode()) : -1;
        transaction.type = difference > 0 ? TransactionType.INCOME : TransactionType.EXPENSE;
        transaction.subtype = subtype;
        transaction.categoryId = categoryId;
        transaction.accountId = accountId;
        transaction.accountCurrencyCode = account.remark;
        // The amount is already in the account's own currency, so the account rate is 1.
        transaction.accountRate = 1;
        transaction.note = getResources().getString(R.string.account_difference_note);
        // datePosted and createTime share the same second, so the correction is dated now.
        transaction.datePosted = (int) (System.currentTimeMillis() / 1000L);
        transaction.createTime = transaction.datePosted;
        // -1 coordinates and a null address mark the transaction as having no location.
        transaction.latitude = -1;
        transaction.longitude = -1;
        transaction.address = null;
        TransactionDao.insertWithItems(getBackupDatabase(), transaction);
    }

    /**
     * Two modes: with addMissing and a nonzero difference a correcting transaction is inserted and
     * the initial balance left alone; otherwise initialBalance is set to the new value and
     * version, the balance start time, is stamped now.
     */
    private void updateBalance(double newBalance, boolean addMissing) {
        if (account == null)
            return;

        // With balance 100 and a new value of 80 the difference is -20, which becomes an expense
        // correction in addBalanceDifference.
        double difference = newBalance - account.balance;
        // When addMissing is chosen but the difference is exactly 0, the else branch still runs
        // and restamps the balance start time.
        if (addMissing && difference != 0) {
            addBalanceDifference(difference, account.id);
        } else {
            account.initialBalance = newBalance;
            account.version = (int) (System.currentTimeMillis() / 1000L);
            account.modifyTime = account.version;
            AccountDao.update(getBackupDatabase(), account);
        }
    }

    /**
     * Only the visibility changes; the account row itself stays in the database.
     */
    private void deleteAccount(long accountId) {
        AccountDao.updateVisibility(getBackupDatabase(), accountId, Visibility.INVISIBLE);
    }

    /**
     * Saved state wins over the intent; a missing "id" yields 0. trendByMonth is read only from
     * saved state and otherwise keeps its false default.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            accountId = savedInstanceState.getLong("id", 0);
            trendByMonth = savedInstanceState.getBoolean("isTrendMonth", false);
        } else {
            Intent intent = getIntent();
            accountId = intent.getLongExtra("id", 0);
        }
    }


    /**
     * An empty or null list gets 16dp bottom padding and a hidden divider view; a non-empty list
     * gets 0 bottom padding and a visible one. rightPadding swaps the 16dp right padding for 14dp.
     */
    private void updateListVisibility(List<?> list, View layout, View divider, boolean rightPadding) {
        int layoutPadding = DensityUtils.dpToPx(getApplicationContext(), 16);
        int rightPdding = rightPadding ? DensityUtils.dpToPx(getApplicationContext(), 14) : layoutPadding;
        int visiable = View.GONE;
        if (list == null || list.isEmpty()) {
            layout.setPadding(layoutPadding, layoutPadding, rightPdding, layoutPadding);
            visiable = View.GONE;
        } else {
            layout.setPadding(layoutPadding, layoutPadding, rightPdding, 0);
            visiable = View.VISIBLE;
        }
        divider.setVisibility(visiable);
    }


    /**
     * Asks before changing the currency; on confirm only the code is stored on the account, and no
     * amounts are touched by updateCurrency.
     */
    private void showCurrencyChangeAlert(Currency currency) {
        if (currencyDialog != null) {
            currencyDialog.dismiss();
        }
        currencyDialog = new ConfirmDialog(this);
        currencyDialog.setTitle(R.string.app_reminder);
        currencyDialog.setMessage(getResources().getString(R.string.account_update_currency_alert, currency.getLocalizedName(getApplicationContext())));
        currencyDialog.setDoneButton(R.string.account_change_currency, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                currencyDialog.dismiss();
                updateCurrency(currency.code);
                refreshAll(true);
            }
        });
        currencyDialog.show();
    }

    /**
     * Only the type changes; the redraw afterwards shows or hides the credit and installment
     * sections for the new type.
     */
    private void updateAccountType(AccountType accountType) {
        if (account == null)
            return;
        account.accountType = accountType;
        account.modifyTime = (int) (System.currentTimeMillis() / 1000L);
        AccountDao.update(getBackupDatabase(), account);
    }

    /**
     * The bill section is shown only for CREDIT accounts. Without currentBill the title falls back
     * to last month and the pay amount shows 0.
     */
    private void refreshBill() {
        if (account.accountType != AccountType.CREDIT) {
            billLayout.setVisibility(View.GONE);
        } else {
            billLayout.setVisibility(View.VISIBLE);
            if (currentBill != null) {
                billCurrentNameText.setText(getResources().getString(R.string.account_bills_of, MoneyFormatter.formatMonth(getApplicationContext(), currentBill.month)));
                billCurrentAmountText.setText(MoneyFormatter.format(getApplicationContext(), currentBill.balance, 2, currency.symbol));
                payAmountText.setText(MoneyFormatter.format(getApplicationContext(), currentBill.adjustment, 2, currency.symbol));
            } else {
                billCurrentNameText.setText(getResources().getString(R.string.account_bills_of, MoneyFormatter.formatMonth(getApplicationContext(), DateUtils.getLastMonth())));
                billCurrentAmountText.setText(R.string.account_no_billing_day_hint);
                payAmountText.setText(MoneyFormatter.format(getApplicationContext(), 0, 2, currency.symbol));
            }

            if (unsettledBill != null) {
                // Unsettled amount is the balance minus the amount due; with balance -800 and
                // adjustment -350 it shows -450. currentBill is set whenever unsettledBill is, so
                // it is non-null here.
                billUnsettledAmountText.setText(MoneyFormatter.format(getApplicationContext(), account.balance - currentBill.adjustment, 2, currency.symbol));
            } else {
                billUnsettledAmountText.setText(R.string.account_no_billing_day_hint);
            }

            // account.groupId holds the billing day and account.parentId the repayment day; a
            // value of 0 or below shows the empty placeholder.
            if (account.groupId > 0) {
                billDayText.setText(MoneyFormatter.formatDay(getApplicationContext(), account.groupId));
            } else {
                billDayText.setText(R.string.com_nothing);
            }

            if (account.parentId > 0) {
                billRepaymentDayText.setText(MoneyFormatter.formatDay(getApplicationContext(), account.parentId));
            } else {
                billRepaymentDayText.setText(R.string.com_nothing);
            }

            // account.archived picks which month label is shown; the same flag is passed to the
            // DateUtils period calculations in onPageRefresh.
            if (account.archived) {
                billingDayInText.setText(R.string.time_current_month);
            } else {
                billingDayInText.setText(R.string.time_secondary_month);
            }
        }
    }

    /**
     * Passes 3 to the DAO; the "more" link appears when at least 3 come back. The list view itself
     * is handed in as the divider, so it is hidden when empty.
     */
    private void refreshTransactions() {
        List<Transaction> transactions = TransactionDao.listByAccount(getBackupDatabase(), accountId, 3);
        transactionAdapter.setItems(transactions);
        transMoreText.setVisibility(transactions != null && transactions.size() >= 3 ? View.VISIBLE : View.GONE);
        updateListVisibility(transactions, transLayout, transListView, true);
    }

    /**
     * Installments apply only to CREDIT and PAYABLE accounts; other types hide the section and
     * skip the query.
     */
    private void refreshInstallments() {
        if (account.accountType != AccountType.CREDIT && account.accountType != AccountType.PAYABLE) {
            installmentLayout.setVisibility(View.GONE);
            return;
        } else {
            installmentLayout.setVisibility(View.VISIBLE);
        }
        List<Installment> installments = InstallmentDao.listByAccount(getBackupDatabase(), accountId, 3);
        installmentAdapter.setItems(installments);

        // Fewer than 3 rows means nothing more to open, so the divider and "more" link are hidden.
        if (installments == null || installments.size() < 3) {
            installmentDivider.setVisibility(View.GONE);
            installmentMoreText.setVisibility(View.GONE);
        } else {
            installmentDivider.setVisibility(View.VISIBLE);
            installmentMoreText.setVisibility(View.VISIBLE);
        }
    }

    private void refreshInfo() {
        // An empty or null note shows the shared placeholder text.
        if (TextUtils.isEmpty(account.note)) {
            noteText.setText(R.string.com_nothing);
        } else {
            noteText.setText(account.note);
        }

        nameText.setText(account.name);
        typeText.setText(account.accountType.getName(getApplicationContext()));
        currencyText.setText(currency.getLocalizedName(getApplicationContext()));
        iconImage.setImageResource(account.getIconResId());
        // Listeners are detached while the switches are set, so no update is triggered
        hideSwitch.setOnCheckedChangeListener(null);
        hideSwitch.setChecked(account.hidden);
        // Reattached after setChecked so user taps still save the hidden flag and refresh.
        hideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateHidden(isChecked);
                refreshAll(true);
            }
        });

        hideAccountSwitch.setOnCheckedChangeListener(null);
        // This switch mirrors account.enabled.
        hideAccountSwitch.setChecked(account.enabled);
        hideAccountSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateHideAccount(isChecked);
                refreshAll(true);
                if (isChecked) {
                    showTipDialog(R.string.account_hidden_account_note);
                }
            }
        });
    }

    /**
     * Yearly chart, shown when trendByMonth is true.
     */
    private void refreshYearTrend() {
        AccountBalanceReport report = AccountBalanceReport.loadForYear(getBackupDatabase(), new AccountGroup(account));
        trendChart.showChart(report.buildChart(PeriodType.YEAR));
    }

    /**
     * Recent-days chart, shown when trendByMonth is false.
     */
    private void refreshMonthTrend() {
        AccountBalanceReport report = AccountBalanceReport.loadRecentDays(getBackupDatabase(), new AccountGroup(account));
        trendChart.showChart(report.buildChart(PeriodType.MONTH));
    }

    /**
     * Built once and reused; confirming hides the account, refreshes and closes the screen.
     */
    private void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog2(this);
            deleteDialog.setMessage(getString(R.string.account_delete_account_hint));
            deleteDialog.setCancelText(getString(R.string.app_cancel));
            deleteDialog.setConfirm(getString(R.string.app_delete), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                    if (account == null) {
                        showToastRes(R.string.account_not_exists);
                        return;
                    }
                    deleteAccount(account.id);
                    refreshAll(true);
                    finish();
                }
            });
        }
        deleteDialog.show();
    }


    /**
     * The dialog's checked option chooses between inserting a difference transaction (true) and
     * resetting the initial balance (false); it opens prefilled with the current balance.
     */
    private void showBalanceDialog() {
        if (balanceDialog != null) {
            balanceDialog.dismiss();
        }
        balanceDialog = new AmountCheckedDialog(this);
        balanceDialog.setTitle(R.string.account_balance_correction);
        balanceDialog.setTrueText(R.string.account_make_difference_in_balance);
        balanceDialog.setFalseText(R.string.account_make_init_in_balance);
        balanceDialog.setEmptyMessageRes(R.string.account_input_balance_hint);
        balanceDialog.setAmount(account.balance);
        balanceDialog.setListener(new AmountCheckedDialog.AmountCheckedListener() {
            @Override
            public void onAmountChecked(double amount, boolean addMissing) {
                updateBalance(amount, addMissing);
                showToastRes(R.string.account_balance_correction_success);
                refreshAll(true);

                if (addMissing) {
                    // The CloudListSync item named "add_missed_transaction" is removed only when a
                    // correcting transaction was requested.
                    CloudListSync.removeRemoteItem("add_missed_transaction");
                }
            }
        });
        balanceDialog.show();
    }

    /**
     * Prefilled with the rounded limit unless it is 0. Negative input is rejected with the hint
     * toast; 0 is accepted, which makes the available amount show 0.
     */
    private void showCreditLimitDialog() {
        if (creditLimitDialog != null) {
            creditLimitDialog.dismiss();
        }
        creditLimitDialog = new AmountDialog(this);
        creditLimitDialog.setTitle(R.string.account_credit_limit);
        creditLimitDialog.setEmptyMessage(R.string.account_credit_limit_hint);
        if (account.totalIncome != 0) {
            creditLimitDialog.setAmount(DecimalUtils.roundToPrecision(account.totalIncome, 6));
        }
        creditLimitDialog.setListener(new AmountDialog.AmountListener() {
            @Override
            public void onAmount(double amount) {
                if (amount < 0) {
                    showToastRes(R.string.account_credit_limit_hint);
                    return;
                }
                updateCreditLimit(amount);
                showToastRes(R.string.app_updated);
                refreshAll(true);
            }
        });
        creditLimitDialog.show();
    }

    /**
     * Seeded from the current balance start time in account.version.
     */
    private void showBalanceDatePicker() {
        if (dateDialog != null) {
            dateDialog.dismiss();
        }
        dateDialog = new SingleDateDialog(this);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(account.version * 1000L);
        dateDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dateDialog.setOnDateSetListener(new SingleDateDialog.OnDateSetListener() {
            @Override
            public void onDateSet(SingleDateDialog dialog, int year, int month, int day) {
                dateDialog.dismiss();
                final Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(account.version * 1000L);
                // set(year, month, day) keeps the hour, minute and second of the old start time,
                // which then seed the time picker.
                calendar.set(year, month, day);
                showTimePicker(calendar.getTimeInMillis());
            }
        });
        dateDialog.show();
    }

    /**
     * Shows the note about the balance start time; confirming opens the date picker.
     */
    private void showBalanceUpdateNote() {
        if (balanceDateDialog != null) {
            balanceDateDialog.dismiss();
        }
        balanceDateDialog = new ConfirmDialog(this);
        balanceDateDialog.setTitle(R.string.account_balance_update_date);
        balanceDateDialog.setMessage(getResources().getString(R.string.account_balance_time_update_note));
        balanceDateDialog.setDoneButton(R.string.com_ok, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                balanceDateDialog.dismiss();
                showBalanceDatePicker();
            }
        });
        balanceDateDialog.show();
    }

    /**
     * Input is limited to 32 characters and prefilled with the trimmed name currently shown; empty
     * input is rejected with a toast and nothing is saved.
     */
    private void showNameDialog() {
        if (nameDialog != null) {
            nameDialog.dismiss();
        }
        nameDialog = new EditDialog(this);
        nameDialog.setTitle(R.string.account_detail_enter_name_value);
        nameDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        String nameValue = nameText.getText().toString().trim();
        if (!TextUtils.isEmpty(nameValue)) {
            nameDialog.setText(nameValue);
            nameDialog.setSelection(nameText.getText().length());
        }
        nameDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameDialog.dismiss();
                String name = nameDialog.getInputText();
                if (TextUtils.isEmpty(name)) {
                    showToastRes(R.string.account_detail_name_not_null);
                } else {
                    updateName(name);
                    refreshAll(true);
                }
            }
        });
        nameDialog.show();
    }

    /**
     * The chosen type is saved at once, and the redraw adjusts which sections are visible.
     */
    private void showTypeDialog() {
        if (accountTypeDialog != null) {
            accountTypeDialog.dismiss();
        }
        accountTypeDialog = new AccountTypeDialog(this);
        accountTypeDialog.setOnTypeSelectedListener(new AccountTypeDialog.OnTypeSelectedListener() {
            @Override
            public void onTypeSelected(AccountType type) {
                updateAccountType(type);
                refreshAll(true);
            }
        });
        accountTypeDialog.setCanceledOnTouchOutside(true);
        accountTypeDialog.show();
    }

    /**
     * Two choices write true or false into account.archived, which shifts the bill periods
     * computed in onPageRefresh.
     */
    private void showBillingDayInDialog() {
        if (includedInDialog != null) {
            includedInDialog.dismiss();
        }
        includedInDialog = new ListDialog(this);
        includedInDialog.setCanceledOnTouchOutside(true);
        includedInDialog.setTitle(R.string.account_billing_day_included_in);
        includedInDialog.add(getString(R.string.time_current_month), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                updateBillingInCurrentMonth(true);
                refreshAll(true);
            }
        });
        includedInDialog.add(getString(R.string.time_secondary_month), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                updateBillingInCurrentMonth(false);
                refreshAll(true);
            }
        });
        includedInDialog.show();
    }

    /**
     * Input is limited to 256 characters; empty input is saved as is and displays as the
     * placeholder.
     */
    private void showNoteDialog() {
        if (notesDialog != null) {
            notesDialog.dismiss();
        }
        notesDialog = new EditDialog(this);
        notesDialog.setTitle(R.string.app_notes);
        notesDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        if (!TextUtils.isEmpty(account.note)) {
            ViewUtils.setTextAndSelectEnd(notesDialog.getEditText(), account.note);
        }
        notesDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notesDialog.dismiss();
                // The note is written straight onto the account here instead of through an update
                // helper.
                account.note = notesDialog.getInputText();
                account.modifyTime = (int) (System.currentTimeMillis() / 1000L);
                AccountDao.update(getBackupDatabase(), account);
                refreshAll(true);
            }
        });
        notesDialog.show();
    }

    /**
     * The credit limit is stored in account.totalIncome.
     */
    private void updateCreditLimit(double creditLimit) {
        if (account == null)
            return;

        account.totalIncome = creditLimit;
        account.modifyTime = (int) (System.currentTimeMillis() / 1000L);
        AccountDao.update(getBackupDatabase(), account);
    }

    /**
     * Seeded with the hour and minute of the timestamp; the chosen values replace those fields and
     * the result, in seconds, becomes the new balance start time.
     */
    private void showTimePicker(final long timestamp) {
        if (timeDialog != null) {
            timeDialog.dismiss();
        }
        timeDialog = new TimePickerDialog(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        timeDialog.initTime(true, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        timeDialog.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
                timeDialog.dismiss();
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(timestamp);
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minutes);
                // Seconds and milliseconds still come from the original timestamp; dividing by
                // 1000 gives epoch seconds, truncated toward zero.
                int updateVersion = (int) (cal.getTimeInMillis() / 1000L);
                updateBalanceTime(updateVersion);
                refreshAll(true);
            }
        });
        timeDialog.show();
    }

    /**
     * Moves only the balance start time; the initial balance and existing transactions are left as
     * they are.
     */
    private void updateBalanceTime(int timestamp) {
        if (account == null)
            return;
        account.version = timestamp;
        account.modifyTime = (int) (System.currentTimeMillis() / 1000L);
        AccountDao.update(getBackupDatabase(), account);
    }

    /**
     * One list entry per day name; type 1 writes account.groupId (billing day) and type 2 writes
     * account.parentId (repayment day).
     */
    private void showBillingDayPicker(final int type) {
        if (billingDayDialog != null) {
            billingDayDialog.dismiss();
        }
        billingDayDialog = new ListDialog(this);
        if (type == 1) {
            billingDayDialog.setTitle(R.string.app_billing_day);
        } else if (type == 2) {
            billingDayDialog.setTitle(R.string.app_repayment_day);
        }
        final String[] dayNames = MoneyFormatter.getDayNames(getApplicationContext());
        for (int i = 0; i < dayNames.length; i++) {
            final int day = i;
            billingDayDialog.add(dayNames[i], new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // The first entry means no day is set
                    int dayOfMonth = day > 0 ? day : -1;
                    if (type == 1) {
                        account.groupId = dayOfMonth;
                    } else if (type == 2) {
                        account.parentId = dayOfMonth;
                    }
                    account.modifyTime = (int) (System.currentTimeMillis() / 1000L);
                    AccountDao.update(getBackupDatabase(), account);
                    refreshAll(true);
                }
            });
        }
        billingDayDialog.setCancelable(true);
        billingDayDialog.setCanceledOnTouchOutside(true);
        billingDayDialog.show();
    }

    /**
     * Saves the hidden flag driven by hideSwitch.
     */
    private void updateHidden(boolean hidden) {
        if (account == null)
            return;
        account.hidden = hidden;
        account.modifyTime = (int) (System.currentTimeMillis() / 1000L);
        AccountDao.update(getBackupDatabase(), account);
    }

    /**
     * Stores the name; callers reject empty input before calling.
     */
    private void updateName(String name) {
        if (account == null)
            return;
        account.name = name;
        account.modifyTime = (int) (System.currentTimeMillis() / 1000L);
        AccountDao.update(getBackupDatabase(), account);
    }

    /**
     * Stores the hideAccountSwitch state in account.enabled.
     */
    private void updateHideAccount(boolean enabled) {
        if (account == null)
            return;
        account.enabled = enabled;
        account.modifyTime = (int) (System.currentTimeMillis() / 1000L);
        AccountDao.update(getBackupDatabase(), account);
    }

    /**
     * Only the currency code in account.remark changes; onPageRefresh looks up the new currency
     * from it.
     */
    private void updateCurrency(String currencyCode) {
        if (account == null)
            return;
        account.remark = currencyCode;
        account.modifyTime = (int) (System.currentTimeMillis() / 1000L);
        AccountDao.update(getBackupDatabase(), account);
    }

    /**
     * Stores which month the billing day falls in, as account.archived.
     */
    private void updateBillingInCurrentMonth(boolean update) {
        if (account == null)
            return;
        account.archived = update;
        account.modifyTime = (int) (System.currentTimeMillis() / 1000L);
        AccountDao.update(getBackupDatabase(), account);
    }

    /**
     * Reloads every shared field and then redraws. When the account is missing only a toast is
     * shown, and the sections keep whatever they last displayed.
     */
    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        account = AccountDao.findById(getBackupDatabase(), accountId);
        if (account == null) {
            showToastRes(R.string.account_not_exists);
            return;
        }
        currency = CurrencyRepository.getByCode(getApplicationContext(), account.remark);
        if (account.accountType == AccountType.CREDIT && account.groupId > 0) {
            // For a CREDIT account with a billing day, the closed bill spans the period before the
            // billing day and the unsettled part runs from the next period start through today's
            // period end.
            currentBill = AccountDao.calculateBalanceAt(getBackupDatabase(), accountId, DateUtils.getPeriodStart(account.groupId, account.archived), DateUtils.getPeriodEnd(account.groupId, account.archived), -1, -1);
            unsettledBill = AccountDao.calculateBalanceAt(getBackupDatabase(), accountId, DateUtils.getNextPeriodStart(account.groupId, account.archived), DateUtils.getTodayPeriodEnd(account.groupId, account.archived), -1, -1);
            // Amount due on the current bill, never positive
            currentBill.adjustment = account.balance - unsettledBill.expense - unsettledBill.extra;
            if (currentBill.adjustment > 0) {
                currentBill.adjustment = 0;
            }
        } else {
            currentBill = null;
            unsettledBill = null;
        }
        // Read after the bills so refreshBalance has it when computing the available amount.
        unfinishedInstallmentSum = InstallmentPeriodDao.sumUnfinishedAmount(getBackupDatabase(), accountId);
        refreshAll();
    }

    /**
     * Request 100 is the currency chooser, whose first returned currency goes to a confirmation
     * dialog; request 200 is the icon chooser, whose icon is stored as "system:" plus its name and
     * shown at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 100) {
                ArrayList<Currency> currencyArrayList = (ArrayList<Currency>) data.getSerializableExtra("currencies");
                if (currencyArrayList != null && !currencyArrayList.isEmpty()) {
                    showCurrencyChangeAlert(currencyArrayList.get(0));
                }
            } else if (requestCode == 200) {
                AccountIcons.AccountIcon accountIcon = (AccountIcons.AccountIcon) data.getSerializableExtra("accountIcon");
                if (accountIcon != null) {
                    // Assumes the account was loaded before the icon screen returned.
                    account.iconKey = "system:" + accountIcon.iconName;
                    account.modifyTime = (int) (System.currentTimeMillis() / 1000L);
                    AccountDao.update(getBackupDatabase(), account);
                    iconImage.setImageResource(account.getIconResId());
                }
            }
        }
    }

    /**
     * Public accessor for the displayed account id.
     */
    public long getAccountId() {
        return accountId;
    }

    /**
     * Dismisses every dialog that was created so none is left attached to a destroyed window.
     */
    @Override
    protected void onDestroy() {
        if (balanceDialog != null) {
            balanceDialog.dismiss();
        }
        if (creditLimitDialog != null) {
            creditLimitDialog.dismiss();
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        if (accountTypeDialog != null) {
            accountTypeDialog.dismiss();
        }
        if (nameDialog != null) {
            nameDialog.dismiss();
        }
        if (currencyDialog != null) {
            currencyDialog.dismiss();
        }
        if (dateDialog != null) {
            dateDialog.dismiss();
        }
        if (timeDialog != null) {
            timeDialog.dismiss();
        }
        if (billingDayDialog != null) {
            billingDayDialog.dismiss();
        }
        if (notesDialog != null) {
            notesDialog.dismiss();
        }
        if (balanceDateDialog != null) {
            balanceDateDialog.dismiss();
        }
        if (includedInDialog != null) {
            includedInDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id and chart mode are saved; the account itself is reloaded from the id.
        outState.putLong("id", accountId);
        outState.putBoolean("isTrendMonth", trendByMonth);
    }

    /**
     * Holds the recent transactions in its own list; setItems clears and refills it, and a null or
     * empty input leaves the adapter empty.
     */
    private class TransactionAdapter extends BaseAdapter {
        private final List<Transaction> items = new ArrayList<>();

        public void setItems(List<Transaction> transactions) {
            items.clear();
            if (transactions != null && !transactions.isEmpty()) {
                items.addAll(transactions);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Transaction transaction = items.get(position);
            TransactionFilter filter = new TransactionFilter();
            Drawable itemViewBackgound = DrawableFactory.createPressedDividerBackground(AccountDetailActivity.this);
            filter.budgetId = accountId;
            return TransactionItemView.createItemView(AccountDetailActivity.this, null, transaction, itemViewBackgound, filter);
        }
    }

    /**
     * Renders installment rows and reuses convertView when given one.
     */
    private class InstallmentAdapter extends BaseAdapter {

        private final List<Installment> items = new ArrayList<>();

        public void setItems(List<Installment> installments) {
            items.clear();

            if (installments != null && !installments.isEmpty()) {
                items.addAll(installments);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(AccountDetailActivity.this).inflate(R.layout.installment_list_item_no_icon, null);
            }
            TextView nameText = convertView.findViewById(R.id.name_tv);
            TextView progressText = convertView.findViewById(R.id.progress_tv);
            TextView dateText = convertView.findViewById(R.id.date_tv);
            TextView statusText = convertView.findViewById(R.id.state_tv);

            final Installment installment = items.get(position);
            // Amounts use the account currency's symbol, so currency must be loaded before rows
            // are drawn.
            nameText.setText(installment.formatAmountAndPeriod(getApplicationContext(), currency.symbol));
            // Shows progress as paid over total periods, for example 3/12.
            progressText.setText(installment.paidPeriods + "/" + installment.periodCount);
            dateText.setText(MoneyFormatter.formatShortDate(getApplicationContext(), installment.startTime));

            int textColor = 0;
            // An ended installment is labelled stopped even when also settled; both states grey
            // out the name and progress.
            if (installment.ended || installment.settled) {
                statusText.setText(installment.ended ? R.string.installment_stopped : R.string.com_finished);
                textColor = getResources().getColor(R.color.skin_content_foreground_hint);
            } else {
                statusText.setText(R.string.com_ongoing);
                textColor = getResources().getColor(R.color.skin_content_foreground);
            }
            nameText.setTextColor(textColor);
            progressText.setTextColor(textColor);
            // The listener is replaced on each bind so a reused view opens the installment now
            // shown in it.
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ActivityNavigator.openInstallmentDetail(AccountDetailActivity.this, installment.installmentId);
                }
            });
            return convertView;
        }
    }

    /**
     * Sign picks the type and subtype: a positive amount becomes INCOME_MISSING income, anything
     * else EXPENSE_MISSING expense. The subtype's default category is used first, otherwise a
     * top-level category named after the subtype.
     */
    public void addBalanceDifference(double balanceCorrectionAmount, long selectedAccountId) {
        TransactionType type = balanceCorrectionAmount > 0 ? TransactionType.INCOME : TransactionType.EXPENSE;
        TransactionSubtype subtype = balanceCorrectionAmount > 0 ? TransactionSubtype.INCOME_MISSING : TransactionSubtype.EXPENSE_MISSING;
        Category category = subtype.getDefaultCategory(getApplicationContext(), getBackupDatabase());
        if (category != null) {
            addMissingTransaction(balanceCorrectionAmount, subtype, category.id, selectedAccountId);
        } else {
            Category missingCategory = findOrCreateCategory(type, -1, subtype.getName(getApplicationContext()));
            // An existing category with the subtype's name is reused, otherwise a new one is
            // created, and the correcting transaction is inserted under it.
            if (missingCategory != null) {
                addMissingTransaction(balanceCorrectionAmount, subtype, missingCategory.id, selectedAccountId);
            }
        }
    }
}
