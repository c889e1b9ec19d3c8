/*
 * Collects a new account's name, type, currency, icon, opening balance and, for credit accounts, a
 * limit plus billing and repayment days, then inserts it through AccountDao and hands it back to
 * the caller. onCreate reads the flag that hides payable and receivable types, sets the type to
 * CREDIT and the currency from getCurrentCurrency, builds the views and opens the type dialog
 * straight away. The currency and icon pickers report back through onActivityResult with request
 * codes 100 and 200, and the balance field opens a shared calculator dialog on click or focus.
 * submit checks the input, may route through a confirmation alert, and ends in addAccount, which
 * saves, sets the result and finishes.
 */
package bravevex.lonicera.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.math.parser.core.CalculatorException;
import bravevex.android.sdk.math.ExpressionEvaluator;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.calculator.CalculatorDialog;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountIcons;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.ThrottledClickListener;

public class AddAccountActivity extends TitleActivity {
    private ConfirmDialog2 errorDialog;
    private EditText nameEt;
    /**
     * When true, the type dialog leaves out PAYABLE and RECEIVABLE; it is taken from the
     * saved-state bundle on recreation and from the launch intent otherwise.
     */
    private boolean notPayableAndReceivable = false;
    private TextView typeTv;
    private AccountTypeDialog typeDialog;
    private TextView currencyTv;
    private EditText balanceEt;
    /**
     * Set to CREDIT in readArguments and changed only by the type dialog; it decides whether the
     * credit section shows and whether limit and days are saved.
     */
    private AccountType accountType;
    private Currency currency;
    private CalculatorDialog calculatorDialog;
    private ImageView iconIv;
    /**
     * Stays null until a name match, a type choice or the icon picker sets it; addAccount falls
     * back to the default icon if it is still null.
     */
    private AccountIcons.AccountIcon accountIcon;
    private EditText limitEt;
    private TextView billingDayTv;
    private TextView repaymentDayTv;
    /**
     * -1 means no day is chosen, for both fields; a picked day of 1 or more is stored as is.
     */
    private int billingDay = -1;
    private int repaymentDay = -1;
    private ListDialog dayDialog;
    private EditText noteEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_add);

        // Must run before initViews, which reads accountType and currency to fill the labels and
        // hint.
        readArguments(savedInstanceState);
        initViews();
        // Because readArguments sets the type to CREDIT, the credit-only section is visible on
        // first display.
        updateOtherFieldsVisibility();
    }

    private void initViews() {
        setTitle(R.string.app_add_account);
        setAddEnabled(false);
        setMoreEnabled(false);

        // The done icon in the title bar is the only path that calls submit.
        ImageView doneIv = addIconAction(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_save));
        doneIv.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        doneIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        doneIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        currencyTv = (TextView) findViewById(R.id.currency_tv);
        findViewById(R.id.currency_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(v);
                // Request code 100 is matched in onActivityResult, which keeps the first entry of
                // the returned currency list.
                ActivityNavigator.openCurrencyChooserForResult(AddAccountActivity.this, 100,
                        false, 1, null);
            }
        });

        iconIv = (ImageView) findViewById(R.id.icon_iv);
        findViewById(R.id.icon_ll).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                KeyboardUtils.hideKeyboard(v);
                // Request code 200 comes back as the accountIcon extra.
                ActivityNavigator.openAccountIconForResult(AddAccountActivity.this, 200);
            }
        });

        nameEt = (EditText) findViewById(R.id.name_et);
        nameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty name leaves accountIcon as it was; a non-empty name replaces it with
                // whatever findByName returns, even one picked from the icon screen.
                String name = s.toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    accountIcon = AccountIcons.findByName(name);
                }
                updateIcon();
            }
        });

        typeTv = (TextView) findViewById(R.id.type_tv);
        findViewById(R.id.type_ll).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                KeyboardUtils.hideKeyboard(v);
                showTypeDialog();
            }
        });

        balanceEt = (EditText) findViewById(R.id.balance_et);
        limitEt = (EditText) findViewById(R.id.limit_et);
        billingDayTv = (TextView) findViewById(R.id.billing_day_tv);
        repaymentDayTv = (TextView) findViewById(R.id.repayment_day_tv);
        noteEt = (EditText) findViewById(R.id.note_et);

        findViewById(R.id.billing_day_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(v);
                showDayPicker(1);
            }
        });
        findViewById(R.id.repayment_day_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(v);
                showDayPicker(2);
            }
        });

        balanceEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The calculator shows 200 ms later via the view's queue; the focus listener below
                // schedules the same call, and showCalculator reuses one dialog instance rather
                // than creating another.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showCalculator(balanceEt);
                    }
                }, 200);
            }
        });
        balanceEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showCalculator(balanceEt);
                        }
                    }, 200);
                } else {
                    // Losing focus closes the calculator.
                    hideCalculator();
                }
            }
        });

        if (currency != null) {
            currencyTv.setText(currency.getLocalizedName(getApplicationContext()));
            // accountType was already set to CREDIT in readArguments, so the hint lookup here has
            // a type to use.
            balanceEt.setHint(accountType.getBalanceHint(getApplicationContext()));
        }
        if (accountType != null) {
            typeTv.setText(accountType.getName(getApplicationContext()));
        }
        updateIcon();

        showTypeDialog();
    }

    private void updateIcon() {
        if (accountIcon != null) {
            iconIv.setImageResource(accountIcon.iconResId);
        } else {
            iconIv.setImageDrawable(null);
        }
    }

    /**
     * other_ll holds the limit and day fields, which apply only to CREDIT.
     */
    private void updateOtherFieldsVisibility() {
        if (accountType == AccountType.CREDIT) {
            findViewById(bravevex.lonicera.R.id.other_ll).setVisibility(View.VISIBLE);
        } else {
            findViewById(bravevex.lonicera.R.id.other_ll).setVisibility(View.GONE);
        }
    }

    private void submit() {
        // With no currency the tap does nothing and shows no message.
        if (currency == null) {
            return;
        }

        String name = nameEt.getText().toString().trim();
        String balanceText = balanceEt.getText().toString().trim();
        String limitText = limitEt.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            showToastRes(R.string.account_input_name_hint);
            nameEt.requestFocus();
            return;
        }

        // An empty balance counts as 0; otherwise the text is evaluated as an expression, and
        // division by zero or bad syntax shows a toast, refocuses the field and stops the save.
        double balance = 0;
        if (!TextUtils.isEmpty(balanceText)) {
            try {
                balance = ExpressionEvaluator.evaluate(balanceText);
            } catch (ArithmeticException e) {
                showToastRes(R.string.calculator_error_div_zero);
                balanceEt.requestFocus();
                return;
            } catch (CalculatorException e) {
                showToastRes(R.string.calculator_error_format);
                balanceEt.requestFocus();
                return;
            }
        }

        double limit = 0;
        // The limit is read only for CREDIT; for any other type it stays 0, and a negative result
        // is rejected with its own hint.
        if (accountType == AccountType.CREDIT && !TextUtils.isEmpty(limitText)) {
            try {
                limit = parseAmount(limitText);
            } catch (ArithmeticException e) {
                showToastRes(R.string.calculator_error_div_zero);
                limitEt.requestFocus();
                return;
            } catch (CalculatorException e) {
                showToastRes(R.string.calculator_error_format);
                limitEt.requestFocus();
                return;
            }
            if (limit < 0) {
                showToastRes(R.string.account_credit_limit_hint);
                limitEt.requestFocus();
                return;
            }
        }


        // A positive opening balance on CREDIT or PAYABLE goes through the alert, whose OK calls
        // addAccount with the same values; a balance of 0 or below saves directly.
        if (balance > 0 && (accountType == AccountType.CREDIT || accountType == AccountType.PAYABLE)) {
            //说明该账户初始余额有误，需要提示用户确认
            showInitErrorAlert(accountType, name, balance, limit);
            return;
        }

        addAccount(name, balance, limit);
    }

    /**
     * The saved bundle wins over the intent extra; type and currency are reset on every creation
     * and are not restored from saved state.
     */
    private void readArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            notPayableAndReceivable = savedInstanceState.getBoolean("isNotPayableAndReceivable", false);
        } else {
            notPayableAndReceivable = getIntent().getBooleanExtra("isNotPayableAndReceivable", false);
        }
        accountType = AccountType.CREDIT;
        currency = getCurrentCurrency();
    }

    private void showCalculator(final EditText et) {
        if (isFinishing()) {
            return;
        }

        if (calculatorDialog == null) {
            calculatorDialog = new CalculatorDialog(this);
        }
        // The listener is set on every call so the result lands in the field passed in, even
        // though the dialog instance is shared.
        calculatorDialog.setResultListener(new CalculatorDialog.ResultListener() {
            @Override
            public void onResult(String result) {
                ViewUtils.setTextAndSelectEnd(et, result);
            }
        });
        // The calculator opens on the field's current trimmed text.
        calculatorDialog.setExpression(et.getText().toString().trim());
        calculatorDialog.show();
    }


    private void addAccount(final String name, final double balance, double limit) {
        KeyboardUtils.hideKeyboard(nameEt);

        // This local shadows the field for the rest of the method.
        AccountType accountType = this.accountType;
        // Holds the chosen currency's code, or getCurrentCurrencyCode when none is set, and
        // becomes the constructor's last argument.
        String currentAccountBookId = currency != null ? currency.code : getCurrentCurrencyCode();
        // The id is taken from the DAO before the Account is built and inserted below.
        long id = AccountDao.nextId(getBackupDatabase());
        Account account = new Account(getBackupDatabase(), id, name, accountType,
                balance, bravevex.lonicera.model.Visibility.VISIBLE, currentAccountBookId);
        if (accountIcon == null) {
            accountIcon = AccountIcons.getDefault();
        }
        // accountIcon was given the default just above if needed, so the key is always "system:"
        // plus an icon name.
        account.iconKey = "system:" + accountIcon.iconName;
        account.note = noteEt.getText().toString().trim();

        // For CREDIT the limit goes into totalIncome, the billing day into groupId and the
        // repayment day into parentId; other types store 0, -1 and -1 there.
        if (accountType == AccountType.CREDIT) {
            account.totalIncome = limit;
            account.groupId = billingDay;
            account.parentId = repaymentDay;
        } else {
            account.totalIncome = 0;
            account.groupId = -1;
            account.parentId = -1;
        }
        account.prepareForSave();

        AccountDao.insert(getBackupDatabase(), account);

        // After the insert: update remote items, put the account in the result, reload, then close
        // the screen.
        setImageCache(account);

        setResultAccount(account);
        reload();
        finish();
    }

    /**
     * Removes the add_account remote item for every new account, and also add_credit_account when
     * it is a credit account with a billing day set (groupId above 0).
     */
    private void setImageCache(Account account) {
        CloudListSync.removeRemoteItem("add_account");
        if (account.accountType == AccountType.CREDIT && account.groupId > 0) {
            CloudListSync.removeRemoteItem("add_credit_account");
        }
    }

    private void hideCalculator() {
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    private void showTypeDialog() {
        // The dialog is built once with the filtered type list and then reused, so the list
        // reflects notPayableAndReceivable as it was at first build.
        AccountTypeDialog dialog = typeDialog;
        if (dialog != null) {
            dialog.show();
            return;
        }

        List<AccountType> types = new ArrayList<AccountType>();
        AccountType[] valueArray = AccountType.values();
        for (int i = 0; i < valueArray.length; i++) {
            // With the flag set, PAYABLE and RECEIVABLE are skipped; every other type is listed in
            // enum order.
            if (notPayableAndReceivable) {
                if (valueArray[i] == AccountType.PAYABLE || valueArray[i] == AccountType.RECEIVABLE) {
                    continue;
                }
            }
            types.add(valueArray[i]);
        }

        this.typeDialog = new AccountTypeDialog(this, types);
        this.typeDialog.setOnTypeSelectedListener(new AccountTypeDialog.OnTypeSelectedListener() {
            @Override
            public void onTypeSelected(AccountType type) {
                accountType = type;
                typeTv.setText(accountType.getName(getApplicationContext()));
                balanceEt.setHint(accountType.getBalanceHint(getApplicationContext()));
                nameEt.requestFocus();
                // A type choice supplies an icon, matched on the type's display name, only when no
                // icon is set yet.
                if (accountIcon == null) {
                    accountIcon = AccountIcons.findByName(accountType.getName(getApplicationContext()));
                    updateIcon();
                }
                updateOtherFieldsVisibility();
            }
        });
        this.typeDialog.setCancelable(true);
        this.typeDialog.setCanceledOnTouchOutside(true);
        this.typeDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open calculator; only the next press leaves the screen.
        if (calculatorDialog != null && calculatorDialog.isShowing()) {
            calculatorDialog.dismiss();
            return;
        }
        super.onBackPressed();
    }

    private void setResultAccount(Account account) {
        Intent data = new Intent();
        data.putExtra("account", account);
        setResult(RESULT_OK, data);
    }

    private void showDayPicker(final int type) {
        // Any earlier day dialog is dismissed and a new one built; type 1 titles it billing day,
        // type 2 repayment day.
        if (dayDialog != null) {
            dayDialog.dismiss();
        }
        dayDialog = new ListDialog(this);
        if (type == 1) {
            dayDialog.setTitle(R.string.app_billing_day);
        } else if (type == 2) {
            dayDialog.setTitle(R.string.app_repayment_day);
        }

        String[] dayItems = MoneyFormatter.getDayNames(getApplicationContext());
        for (int i = 0; i < dayItems.length; i++) {
            final int day = i;
            dayDialog.add(dayItems[i], new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Index 0 of the day names means no day and becomes -1; index i of 1 or more
                    // is stored as day i, so picking the fourth entry stores 3.
                    int selectDay = day > 0 ? day : -1;
                    if (type == 1) {
                        billingDay = selectDay;
                        if (billingDay > 0) {
                            billingDayTv.setText(MoneyFormatter.formatDay(getApplicationContext(), billingDay));
                        } else {
                            billingDayTv.setText((R.string.com_nothing));
                        }
                    } else if (type == 2) {
                        repaymentDay = selectDay;
                        if (repaymentDay > 0) {
                            repaymentDayTv.setText(MoneyFormatter.formatDay(getApplicationContext(), repaymentDay));
                        } else {
                            repaymentDayTv.setText((R.string.com_nothing));
                        }
                    }
                }
            });
        }
        dayDialog.setCancelable(true);
        dayDialog.setCanceledOnTouchOutside(true);
        dayDialog.show();
    }


    /**
     * Empty text gives 0.0; otherwise it uses the same evaluator as the balance.
     * ArithmeticException is unchecked, so it is not declared here but is still caught in submit.
     */
    private double parseAmount(String exp) throws CalculatorException {
        if (TextUtils.isEmpty(exp)) {
            return 0.0;
        }
        return ExpressionEvaluator.evaluate(exp);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the type-filter flag is saved here; field text, type, currency and days are not.
        outState.putBoolean("isNotPayableAndReceivable", notPayableAndReceivable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses every dialog the screen may still hold so none outlives the activity.
        if (typeDialog != null) {
            typeDialog.dismiss();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        if (dayDialog != null) {
            dayDialog.dismiss();
        }
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    public void showInitErrorAlert(AccountType type, final String name, final double balance, final double limit) {
        // Any earlier alert is dismissed before a new one replaces it, so only one is held at a
        // time.
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        errorDialog = new ConfirmDialog2(this);
        errorDialog.setCancelable(true);
        errorDialog.setCanceledOnTouchOutside(true);
        // The message names the chosen type.
        errorDialog.setMessage(getString(R.string.account_balance_init_error_alert, type.getName(getApplicationContext())));
        errorDialog.setConfirm(R.string.app_ok, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                addAccount(name, balance, limit);
            }
        });
        errorDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and null data are ignored for both request codes.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 100) {
                ArrayList<Currency> currencies = (ArrayList<Currency>) data.getSerializableExtra("currencies");
                // A missing or empty list keeps the current currency.
                if (currencies == null || currencies.isEmpty()) {
                    return;
                }
                currency = currencies.get(0);
                if (currency != null) {
                    currencyTv.setText(currency.getLocalizedName(getApplicationContext()));
                }
            } else if (requestCode == 200) {
                // If the extra is absent, accountIcon becomes null and updateIcon clears the
                // image.
                accountIcon = (AccountIcons.AccountIcon) data.getSerializableExtra("accountIcon");
                updateIcon();
            }
        }
    }


}
