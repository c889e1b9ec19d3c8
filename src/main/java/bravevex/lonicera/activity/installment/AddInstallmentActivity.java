/*
 * Form for building an installment plan on a credit or payable account: principal, period count,
 * first-period date, service charge, charge collect mode, remainder period and rounding scale.
 * Every dialog writes one field of the shared Installment and calls refreshAll, which redraws all
 * values and hint texts from that model's computed totals. The model is restored from saved state
 * or the intent in loadInstallment, which must run before initViews. Preview stamps an id and
 * opens the preview screen; this screen finishes when an "installment.add.finish" event arrives.
 */
package bravevex.lonicera.activity.installment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.eventbus.EventListener;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.account.AccountDialog;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.InstallmentDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.SingleDateDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 添加分期页面
 */
public class AddInstallmentActivity extends TitleActivity {

    private LinearLayout accountLayout;
    private TextView accountView;
    private View accountDivider;

    private LinearLayout totalPrincipalLayout;
    private TextView totalPrincipalView;

    private LinearLayout periodLayout;
    private TextView periodView;

    private LinearLayout startTimeLayout;
    private TextView startTimeView;

    private TextView principalHintView;

    private LinearLayout totalChargeLayout;
    private TextView totalChargeView;

    private LinearLayout chargeMethodLayout;
    private TextView chargeMethodView;

    private TextView chargeHintView;

    private LinearLayout remainderLayout;
    private TextView remainderView;

    private LinearLayout roundingLayout;
    private TextView roundingView;

    private TextView remainderHintView;

    /**
     * Each dialog is kept in a field so that opening it again dismisses the previous instance
     * first, and so that onDestroy can dismiss any still open.
     */
    private AmountDialog amountDialog;
    private ListDialog periodDialog;
    private AccountDialog accountDialog;
    private SingleDateDialog dateDialog;
    private AmountDialog totalChargeDialog;
    private ListDialog chargeMethodDialog;
    private ListDialog remainderDialog;
    private ListDialog roundingDialog;

    /**
     * Non-null only while registered with the event bus; the null checks in register and
     * unregister stop a second registration and a redundant unregister.
     */
    private EventListener finishListener;

    /**
     * The one model edited by every dialog; it is stored under "in" in onSaveInstanceState and
     * read back in loadInstallment.
     */
    private Installment installment;
    /**
     * Supplies the symbol for every formatted amount; taken from the account's remark, or from the
     * current book's currency code when there is no account, and replaced whenever another account
     * is picked.
     */
    private Currency currencyInfo;


    /**
     * True when the intent carried a positive accountId; initViews then hides the account row and
     * its divider so the account cannot be picked again.
     */
    private boolean accountPreset = false;

    /**
     * Whatever posts "installment.add.finish" closes this screen.
     */
    private void registerFinishListener() {
        if (finishListener != null) {
            return;
        }
        finishListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                finish();
            }
        };
        EventBus.getInstance().register("installment.add.finish", finishListener);
    }

    private void unregisterFinishListener() {
        if (finishListener != null) {
            EventBus.getInstance().unregister("installment.add.finish", finishListener);
            finishListener = null;
        }
    }

    private void initViews() {
        setTitle(R.string.installment_add);
        setMoreEnabled(false);

        accountLayout = (LinearLayout) findViewById(R.id.account_ll);
        accountView = (TextView) findViewById(R.id.account_tv);
        accountDivider = findViewById(R.id.account_divider);
        accountLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showAccountDialog();
            }
        });

        totalPrincipalLayout = (LinearLayout) findViewById(R.id.total_principal_ll);
        totalPrincipalView = (TextView) findViewById(R.id.total_principal_tv);
        totalPrincipalLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showAmountDialog();
            }
        });

        periodLayout = (LinearLayout) findViewById(R.id.period_ll);
        periodView = (TextView) findViewById(R.id.period_tv);
        periodLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showPeriodDialog();
            }
        });

        startTimeLayout = (LinearLayout) findViewById(R.id.date_ll);
        startTimeView = (TextView) findViewById(R.id.date_tv);
        startTimeLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showDateDialog();
            }
        });

        principalHintView = (TextView) findViewById(R.id.principal_hint_tv);

        totalChargeLayout = (LinearLayout) findViewById(R.id.total_charge_ll);
        totalChargeView = (TextView) findViewById(R.id.total_charge_tv);
        totalChargeLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showTotalChargeDialog();
            }
        });

        chargeMethodLayout = (LinearLayout) findViewById(R.id.charge_method_ll);
        chargeMethodView = (TextView) findViewById(R.id.charge_method_tv);
        chargeMethodLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showChargeMethodDialog();
            }
        });

        chargeHintView = (TextView) findViewById(R.id.charge_hint_tv);

        remainderLayout = (LinearLayout) findViewById(R.id.remainder_ll);
        remainderView = (TextView) findViewById(R.id.remainder_tv);
        remainderLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showRemainderDialog();
            }
        });

        roundingLayout = (LinearLayout) findViewById(R.id.rounding_ll);
        roundingView = (TextView) findViewById(R.id.rounding_tv);
        roundingLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showRoundingDialog();
            }
        });

        remainderHintView = (TextView) findViewById(R.id.remainder_hint_tv);

        //预览按钮
        Button previewButton = (Button) findViewById(R.id.preview_btn);
        previewButton.setBackground(DrawableFactory.createGreenButtonBackground());
        previewButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The preview opens only once an account and a positive principal are set.
                if (!validateInput()) {
                    return;
                }
                // A new id is taken from the backup database on each preview tap.
                // createTimeSeconds is createTime in milliseconds divided by 1000 and cast to int,
                // so 12,345 ms becomes 12 s.
                installment.installmentId = InstallmentDao.generateId(getBackupDatabase());
                installment.createTimeSeconds = (int) (installment.createTime / 1000);
                ActivityNavigator.openInstallmentPreview(AddInstallmentActivity.this, installment);
            }
        });

        // Runs after every row's listener is set, so a preset account only hides the row and its
        // divider.
        if (accountPreset) {
            accountLayout.setVisibility(View.GONE);
            accountDivider.setVisibility(View.GONE);
        }

        ImageView dateHelpView = (ImageView) findViewById(R.id.date_help_iv);
        dateHelpView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));

        ImageView remainderHelpView = (ImageView) findViewById(R.id.remainder_help_iv);
        remainderHelpView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));

        ImageView roundingHelpView = (ImageView) findViewById(R.id.rounding_help_iv);
        roundingHelpView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));

        dateHelpView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showMessageDialog(R.string.installment_first_period_date, R.string.installment_date_help);
            }
        });
        remainderHelpView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showMessageDialog(R.string.installment_remainder_collect, R.string.installment_remainder_help);
            }
        });

        roundingHelpView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showMessageDialog(R.string.installment_rounding_precision, R.string.installment_rounding_help);
            }
        });
    }

    /**
     * Only the account and the principal are checked. An accountId of 0 or less, including the -1
     * default taken from the intent, counts as no account.
     */
    private boolean validateInput() {
        if (installment.accountId <= 0) {
            showToast(getString(R.string.com_please_select_of, getString(R.string.installment_account)));
            return false;
        }

        if (installment.principal <= 0) {
            showToastRes(R.string.installment_amount_input_hint);
            return false;
        }

        return true;
    }

    /**
     * Order matters: the saved model wins over a new one, and the intent's accountId fills the
     * model only when it has no account yet. accountPreset follows the intent alone, so a restored
     * accountId of 7 with an intent value of 3 keeps 7 but still hides the row.
     */
    private void loadInstallment(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            installment = (Installment) savedInstanceState.getSerializable("in");
        }

        if (installment == null) {
            installment = new Installment();
        }

        long accountId = getIntent().getLongExtra("accountId", -1);
        if (installment.accountId <= 0) {
            installment.accountId = accountId;
        }
        if (accountId > 0) {
            accountPreset = true;
        }

        // The account is reloaded from the backup database each time; if no row matches, account
        // stays null and the currency falls back to the current book's code.
        if (installment.accountId > 0) {
            installment.account = AccountDao.findById(getBackupDatabase(), installment.accountId);
        }


        // Without an account the currency is looked up by the current book's currency code,
        // otherwise by the account's remark; every amount below is formatted with its symbol.
        if (installment.account == null) {
            currencyInfo = CurrencyRepository.getByCode(getApplicationContext(), getCurrentCurrencyCode());
        } else {
            currencyInfo = CurrencyRepository.getByCode(getApplicationContext(), installment.account.remark);
        }
    }

    /**
     * The three steps together rewrite every value and hint, so a change to any single field
     * updates every text that depends on it.
     */
    private void refreshAll() {
        refreshAmounts();
        refreshCharges();
        refreshRemainder();
    }

    private void refreshAmounts() {
        if (installment.account == null) {
            accountView.setText(null);
        } else {
            accountView.setText(installment.account.name);
        }

        // A principal of zero or less leaves the field blank instead of showing 0.00.
        if (installment.principal <= 0.0f) {
            totalPrincipalView.setText(null);
        } else {
            totalPrincipalView.setText(MoneyFormatter.format(getApplicationContext(), installment.principal, 2, currencyInfo.symbol));
        }

        periodView.setText(getString(R.string.installment_number_of_period, installment.periodCount));

        startTimeView.setText(MoneyFormatter.formatDate(getApplicationContext(), installment.startTime));

        // The adjusted hint shows the rounded principal, the remainder-period label, and rounded
        // principal plus totalInterest. For example, 100.00 plus 0.03 prints as 100.03; an exact 0
        // selects the plain hint.
        double totalRounedCharge = installment.totalInterest();
        String totalRoundedChargeText = MoneyFormatter.format(getApplicationContext(), installment.roundedPrincipal() + totalRounedCharge, 2, currencyInfo.symbol);
        if (totalRounedCharge == 0) {
            principalHintView.setText(getString(R.string.installment_principal_hint, MoneyFormatter.format(getApplicationContext(), installment.roundedPrincipal(), 2, currencyInfo.symbol)));
        } else {
            principalHintView.setText(getString(R.string.installment_principal_adjust_hint,
                    MoneyFormatter.format(getApplicationContext(), installment.roundedPrincipal(), 2, currencyInfo.symbol),
                    installment.chargePeriod.getLabel(getApplicationContext()),
                    totalRoundedChargeText));
        }
    }

    /**
     * A charge of zero or less shows a blank field, while chargeText still formats the raw value
     * for the hints.
     */
    private void refreshCharges() {
        totalChargeView.setText(installment.serviceCharge <= 0.0f ? null
                : MoneyFormatter.format(getApplicationContext(), installment.serviceCharge, 2, currencyInfo.symbol));
        chargeMethodView.setText(installment.chargeCollectMode.getLabel(getApplicationContext()));

        String chargeText = MoneyFormatter.format(getApplicationContext(),
                installment.serviceCharge, 2, currencyInfo.symbol);
        String rounedChargeText = MoneyFormatter.format(getApplicationContext(),
                installment.roundedCharge(), 2, currencyInfo.symbol);
        // For the adjusted average hint, roundedCharge plus averagePeriodCharge is shown; for
        // example, 30.00 plus 0.01 prints as 30.01.
        double averagePeriodCharge = installment.averagePeriodCharge();
        String roundedAveragePeriodCharge = MoneyFormatter.format(getApplicationContext(),
                installment.roundedCharge() + averagePeriodCharge, 2, currencyInfo.symbol);
        // Only the IMMEDIATE, FIRST and AVERAGE modes set a hint; any other mode keeps the
        // previous hint text.
        if (installment.chargeCollectMode == Installment.ChargeCollectMode.IMMEDIATE) {
            chargeHintView.setText(getString(R.string.installment_charge_immediate_hint, chargeText));
        } else if (installment.chargeCollectMode == Installment.ChargeCollectMode.FIRST) {
            chargeHintView.setText(getString(R.string.installment_charge_first_hint, chargeText));
        } else if (installment.chargeCollectMode == Installment.ChargeCollectMode.AVERAGE) {
            if (averagePeriodCharge == 0.0f) {
                chargeHintView.setText(getString(R.string.installment_charge_average_hint, rounedChargeText));
            } else {
                chargeHintView.setText(getString(R.string.installment_charge_average_adjust_hint,
                        rounedChargeText,
                        installment.chargePeriod.getLabel(getApplicationContext()),
                        roundedAveragePeriodCharge));
            }
        }
    }

    /**
     * Shows the chosen remainder period and rounding scale, and the hint built from totalInterest
     * and averagePeriodCharge, both formatted with the current currency symbol.
     */
    private void refreshRemainder() {
        remainderView.setText(installment.chargePeriod.getLabel(getApplicationContext()));
        roundingView.setText(installment.decimalMode.getLabel(getApplicationContext()));

        String totalInterestText = MoneyFormatter.format(getApplicationContext(),
                installment.totalInterest(), 2, currencyInfo.symbol);
        String averagePeriodCharge = MoneyFormatter.format(getApplicationContext(),
                installment.averagePeriodCharge(), 2, currencyInfo.symbol);
        String remainderHintText = getString(R.string.installment_remainder_hint,
                totalInterestText, averagePeriodCharge,
                installment.chargePeriod.getLabel(getApplicationContext()));
        remainderHintView.setText(remainderHintText);
    }

    /**
     * A new dialog is built on every tap, prefilled only when a positive principal exists.
     */
    private void showAmountDialog() {
        if (amountDialog != null) {
            amountDialog.dismiss();
        }

        amountDialog = new AmountDialog(this);
        amountDialog.setTitle(R.string.installment_amount);
        amountDialog.setEmptyMessage(R.string.installment_amount_input_hint);
        if (installment.principal > 0) {
            amountDialog.setAmount(installment.principal);
        }

        amountDialog.setListener(new AmountDialog.AmountListener() {
            @Override
            public void onAmount(double amount) {
                // Zero is rejected with a toast, leaving the old principal; any other value is
                // stored without its sign, so -250 becomes 250.
                if (amount == 0.0) {
                    showToastRes(R.string.installment_amount_input_error);
                    return;
                }
                installment.principal = Math.abs(amount);
                refreshAll();
            }
        });

        amountDialog.show();
    }

    private void showPeriodDialog() {
        if (periodDialog != null) {
            periodDialog.dismiss();
        }

        periodDialog = new ListDialog(this);
        periodDialog.setTitle(R.string.installment_period_count_input_hint);
        // Offers 1 to 360 periods. setSelection maps period count n to row n - 1, so this needs
        // periodCount to lie within 1..360.
        final int maxPeriod = 360;
        for (int i = 1; i <= maxPeriod; i++) {
            final int period = i;
            periodDialog.add(getResources().getString(R.string.installment_number_of_period, i), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    installment.periodCount = period;
                    refreshAll();
                }
            });
        }

        periodDialog.setSelection(installment.periodCount - 1);
        periodDialog.show();
    }


    private void showAccountDialog() {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }

        // Only credit and payable accounts are offered. Picking one sets both the id and the
        // object and looks up the currency from its remark again, so every amount is redrawn with
        // that account's symbol.
        accountDialog = new AccountDialog(this, getBackupDatabase(),
                AccountType.CREDIT, AccountType.PAYABLE);
        accountDialog.setTitle(R.string.account_credit_or_payable);
        accountDialog.setOnAccountSelectedListener(new AccountDialog.OnAccountSelectedListener() {
            @Override
            public void onAccountSelected(Account account) {
                installment.accountId = account.id;
                installment.account = account;
                currencyInfo = CurrencyRepository.getByCode(getApplicationContext(), installment.account.remark);
                refreshAll();
            }
        });

        accountDialog.show();
    }

    private void showDateDialog() {
        if (dateDialog != null) {
            dateDialog.dismiss();
        }

        dateDialog = new SingleDateDialog(this);

        // The dialog opens on the current startTime; Calendar.MONTH is zero-based, and the same
        // zero-based month comes back in onDateSet and is passed to Calendar.set unchanged.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(installment.startTime);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        dateDialog.setDate(year, month, day);
        dateDialog.setOnDateSetListener(new SingleDateDialog.OnDateSetListener() {

            @Override
            public void onDateSet(SingleDateDialog dialog, int year, int month, int day) {
                dateDialog.dismiss();
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day);
                // Normalizes the picked day with DateUtils.setToStartOfDay, so startTime does not
                // carry the hour at which the dialog was used.
                DateUtils.setToStartOfDay(calendar);
                installment.startTime = calendar.getTimeInMillis();
                refreshAll();
            }
        });

        dateDialog.show();
    }


    /**
     * Unlike the principal, zero is accepted here and clears the charge; the sign is dropped, so
     * -12 becomes 12.
     */
    private void showTotalChargeDialog() {
        if (totalChargeDialog != null) {
            totalChargeDialog.dismiss();
        }

        totalChargeDialog = new AmountDialog(this);
        totalChargeDialog.setTitle(R.string.installment_total_charge);
        totalChargeDialog.setEmptyMessage(getString(R.string.com_please_enter_what, getString(R.string.installment_total_charge)));
        if (installment.serviceCharge > 0) {
            totalChargeDialog.setAmount(installment.serviceCharge);
        }

        totalChargeDialog.setListener(new AmountDialog.AmountListener() {
            @Override
            public void onAmount(double amount) {
                installment.serviceCharge = Math.abs(amount);
                refreshAll();
            }
        });

        totalChargeDialog.show();
    }

    private void showChargeMethodDialog() {
        if (chargeMethodDialog != null) {
            chargeMethodDialog.dismiss();
        }

        chargeMethodDialog = new ListDialog(this);
        chargeMethodDialog.setTitle(R.string.installment_charge_collect_method);
        // One row for each ChargeCollectMode in declaration order; no row is preselected.
        Installment.ChargeCollectMode[] values = Installment.ChargeCollectMode.values();
        for (int i = 0; i < values.length; i++) {
            final Installment.ChargeCollectMode mode = values[i];
            chargeMethodDialog.add(mode.getLabel(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    installment.chargeCollectMode = mode;
                    refreshAll();
                }
            });
        }

        chargeMethodDialog.show();
    }


    private void showRemainderDialog() {
        if (remainderDialog != null) {
            remainderDialog.dismiss();
        }

        remainderDialog = new ListDialog(this);
        remainderDialog.setTitle(R.string.installment_remainder_collect);
        // One row for each ChargePeriod; the chosen one also labels the remainder hints in
        // refreshAmounts and refreshCharges.
        Installment.ChargePeriod[] values = Installment.ChargePeriod.values();
        for (int i = 0; i < values.length; i++) {
            final Installment.ChargePeriod period = values[i];
            remainderDialog.add(period.getLabel(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    installment.chargePeriod = period;
                    refreshAll();
                }
            });
        }

        remainderDialog.show();
    }

    private void showRoundingDialog() {
        if (roundingDialog != null) {
            roundingDialog.dismiss();
        }

        roundingDialog = new ListDialog(this);
        roundingDialog.setTitle(R.string.installment_rounding_precision);
        // One row for each DecimalScale; the choice goes to decimalMode, which refreshRemainder
        // shows as the rounding label.
        Installment.DecimalScale[] values = Installment.DecimalScale.values();
        for (int i = 0; i < values.length; i++) {
            final Installment.DecimalScale scale = values[i];
            roundingDialog.add(scale.getLabel(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    installment.decimalMode = scale;
                    refreshAll();
                }
            });
        }

        roundingDialog.show();
    }

    /**
     * Redraws the whole form; onCreate fills no values itself, so this and the dialog callbacks
     * are what put the model on screen.
     */
    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        refreshAll();
    }

    /**
     * Results go to the account dialog whenever one was created; the field is cleared only in
     * onDestroy, so a dismissed dialog still receives them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (accountDialog != null) {
            accountDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installment_add);

        // loadInstallment must come before initViews, because initViews reads accountPreset to
        // hide the account row.
        loadInstallment(savedInstanceState);
        initViews();
        registerFinishListener();
    }

    /**
     * Unregisters the finish listener and dismisses and drops every dialog, so none outlives the
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterFinishListener();
        if (amountDialog != null) {
            amountDialog.dismiss();
            amountDialog = null;
        }
        if (accountDialog != null) {
            accountDialog.dismiss();
            accountDialog = null;
        }
        if (periodDialog != null) {
            periodDialog.dismiss();
            periodDialog = null;
        }
        if (dateDialog != null) {
            dateDialog.dismiss();
            dateDialog = null;
        }
        if (totalChargeDialog != null) {
            totalChargeDialog.dismiss();
            totalChargeDialog = null;
        }
        if (chargeMethodDialog != null) {
            chargeMethodDialog.dismiss();
            chargeMethodDialog = null;
        }
        if (remainderDialog != null) {
            remainderDialog.dismiss();
            remainderDialog = null;
        }
        if (roundingDialog != null) {
            roundingDialog.dismiss();
            roundingDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The model is stored under "in", the key loadInstallment reads back.
        if (installment != null) {
            outState.putSerializable("in", installment);
        }
    }
}
