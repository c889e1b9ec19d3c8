/*
 * Screen that records an adjustment (refund, handling charge, split, discount or PL) against an
 * existing transaction and saves it through TransactionLinkDao. onCreate first restores state from
 * the saved bundle or the intent, loads the transaction and fills default values, then builds the
 * views. initViews shows only the rows that fit the kind and wires each row to a dialog. Each
 * dialog writes its choice into the public fields and the matching text view. AmountClickListener
 * and AmountDialogListener also change amount and amountText directly. saveRecord sends the
 * current field values to TransactionLinkDao.save and closes with RESULT_OK.
 */
package bravevex.lonicera.activity.transactions;


import bravevex.lonicera.R;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.account.AccountSelectDialog;
import bravevex.lonicera.widget.AmountCheckedDialog;
import bravevex.lonicera.widget.SingleDateDialog;

import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.data.dao.TransactionLinkDao;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.model.HandlingChargeType;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.model.TradeType;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.activity.transactions.TransactionItemView;

public class RefundActivity extends TitleActivity {

    /**
     * Id of the transaction being adjusted, taken from the intent extra "id" or from saved state;
     * -1 when the extra is absent.
     */
    public long recordId;
    /**
     * Loaded from the backup database in restoreState; null when no record has recordId, in which
     * case no defaults are computed.
     */
    public Transaction transaction;
    /**
     * Kind of adjustment; it selects the title, the visible rows, the amount dialog and the sign
     * rules in AmountDialogListener.
     */
    public HandlingChargeType type;

    public CategoryPickerDialog categoryDialog;
    /**
     * Signed value whose sign depends on type (see AmountDialogListener). A value of 0 means
     * nothing has been entered yet: the text stays empty and a refund gets a computed default.
     */
    public double amount;
    public Category category;
    public Account account;
    /**
     * The transfer rows set outAccount and inAccount for refunds and splits of a transfer. The
     * single account row uses account instead.
     */
    public Account outAccount;
    public Account inAccount;
    /**
     * Milliseconds since the epoch; a value of 0 or less means no date has been chosen yet.
     */
    public long date;
    public String note;

    public AmountCheckedDialog amountDialog;

    public LinearLayout amountLayout;
    public TextView amountText;
    public View splitDivider;
    public LinearLayout categoryLayout;
    public TextView categoryText;

    public View accountDivider;
    public LinearLayout accountLayout;
    public TextView accountText;
    public View outAccountDivider;
    public LinearLayout outAccountLayout;
    public TextView outAccountText;
    public View inAccountDivider;
    public LinearLayout inAccountLayout;
    public TextView inAccountText;

    public LinearLayout dateLayout;
    public TextView dateText;
    public LinearLayout noteLayout;
    public TextView noteText;

    public SingleDateDialog datePickerDialog;
    public EditDialog noteDialog;
    public AccountSelectDialog accountDialog;
    public AccountSelectDialog outAccountDialog;
    public AccountSelectDialog inAccountDialog;
    /**
     * Whether the entered discount includes the discount itself when the final amount is
     * calculated. It starts from a preference per transaction type and is written back to that
     * preference only when a DISCOUNT is saved.
     */
    public boolean amountIncludeDiscount = false;

    public CategoryPickerDialog transferCategoryDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refund_layout);
        restoreState(savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroy() {
        // Dismisses every dialog that was opened, so none outlives the activity's window.
        super.onDestroy();
        if (outAccountDialog != null)
            outAccountDialog.dismiss();
        if (inAccountDialog != null)
            inAccountDialog.dismiss();
        if (accountDialog != null)
            accountDialog.dismiss();
        if (datePickerDialog != null)
            datePickerDialog.dismiss();
        if (noteDialog != null)
            noteDialog.dismiss();
        if (transferCategoryDialog != null)
            transferCategoryDialog.dismiss();
        if (categoryDialog != null)
            categoryDialog.dismiss();
        if (amountDialog != null)
            amountDialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones restoreState reads back. A null category or account is left out,
        // so it restores as null and its default is recomputed.
        outState.putLong("id", recordId);
        outState.putDouble("amount", amount);
        if (category != null)
            outState.putSerializable("category", category);
        if (account != null)
            outState.putSerializable("account", account);
        if (outAccount != null)
            outState.putSerializable("outAccount", outAccount);
        if (inAccount != null)
            outState.putSerializable("inAccount", inAccount);
        outState.putLong("date", date);
        outState.putString("note", note);
        outState.putBoolean("amountIncludeDiscount", amountIncludeDiscount);
    }


    private void restoreState(Bundle savedInstanceState) {
        // The "type" key is never written in onSaveInstanceState, so getInt returns 0 here.
        // Whatever fromCode makes of that, a thrown error or a null result falls back to the
        // intent extra below.
        if (savedInstanceState != null) {
            recordId = savedInstanceState.getLong("id");
            try {
                type = HandlingChargeType.fromCode(savedInstanceState.getInt("type"));
            } catch (Throwable e) {
                type = null;
            }
        } else {
            recordId = getIntent().getLongExtra("id", -1L);
            // Defaults to REFUND when the intent carries no "type" extra.
            type = HandlingChargeType.fromCode(getIntent().getIntExtra("type", HandlingChargeType.REFUND.code));
        }
        if (type == null) {
            type = HandlingChargeType.fromCode(getIntent().getIntExtra("type", HandlingChargeType.REFUND.code));
        }
        // Every default below depends on this lookup; if it returns null, the fields keep their
        // zero or null values.
        transaction = TransactionDao.getById(getBackupDatabase(), recordId);
        if (transaction != null) {
            if (savedInstanceState != null) {
                // The transaction's amount is used only when the key is absent. Saved state always
                // writes "amount", so a saved 0 restores as 0.
                amount = savedInstanceState.getDouble("amount", transaction.amount);
                category = (Category) savedInstanceState.getSerializable("category");
                account = (Account) savedInstanceState.getSerializable("account");
                outAccount = (Account) savedInstanceState.getSerializable("outAccount");
                inAccount = (Account) savedInstanceState.getSerializable("inAccount");
                date = savedInstanceState.getLong("date", 0L);
                note = savedInstanceState.getString("note", null);
                amountIncludeDiscount = savedInstanceState.getBoolean("amountIncludeDiscount", false);
            } else {
                // On a fresh start, the include-discount choice comes from the preference stored
                // for this transaction type.
                amountIncludeDiscount = getPreferenceManager().isAmountIncludeDiscount(transaction.type);
            }
            // A refund with no amount defaults to the part not yet refunded. The sum of the
            // related refunds is taken from the original, with the sign chosen afterwards. For an
            // expense of -100 with 30 already recorded: -(-100 + 30) = 70, then abs gives 70. This
            // also runs after a restore whose saved amount was 0.
            if (this.amount == 0 && RefundActivity.this.type == HandlingChargeType.REFUND) {
                double recordedAmount = Transaction.sumAmount(TransactionLinkDao.getRelatedTransactions(getBackupDatabase(), this.transaction.id, this.type, true));
                if (transaction.type == TransactionType.INCOME || transaction.type == TransactionType.EXPENSE) {
                    this.amount = -(transaction.amount + recordedAmount);
                } else {
                    this.amount = transaction.amount - recordedAmount;
                }
                if (transaction.type == TransactionType.INCOME) {
                    this.amount = -Math.abs(this.amount);
                } else {
                    this.amount = Math.abs(this.amount);
                }
            }
            // A split starts in the original transaction's category.
            if (category == null && this.type == HandlingChargeType.SPLIT) {
                category = CategoryDao.findById(getBackupDatabase(), transaction.categoryId);
            }
            // A non-transfer transaction defaults to its own account, except for discount and PL,
            // which show no account row. A transfer's handling charge defaults to the outgoing
            // account. If that account is missing or hidden, it falls back to the incoming one.
            if (account == null) {
                if (this.transaction.type != TransactionType.TRANSFER && RefundActivity.this.type != HandlingChargeType.DISCOUNT && RefundActivity.this.type != HandlingChargeType.PL) {
                    account = findAccountById(transaction.accountId);
                } else if (this.transaction.type == TransactionType.TRANSFER && RefundActivity.this.type == HandlingChargeType.HANDING_CHARGE) {
                    account = findAccountById(transaction.outAccountId);
                    if (account == null) {
                        account = findAccountById(transaction.inAccountId);
                    }
                }
            }
            // A transfer refund reverses direction, so money goes out of the original's incoming
            // account; a split keeps the original direction.
            if (outAccount == null) {
                if (transaction.type == TransactionType.TRANSFER &&
                        (this.type == HandlingChargeType.REFUND ||
                                this.type == HandlingChargeType.SPLIT)) {
                    if (this.type != HandlingChargeType.SPLIT) {
                        outAccount = findAccountById(transaction.inAccountId);
                    } else {
                        outAccount = findAccountById(transaction.outAccountId);
                    }
                }
            }
            // For the same reason, a refund's incoming account is the original's outgoing one. A
            // split or discount keeps the original's incoming account.
            if (inAccount == null) {
                if (transaction.type == TransactionType.TRANSFER &&
                        (this.type == HandlingChargeType.REFUND ||
                                this.type == HandlingChargeType.DISCOUNT ||
                                this.type == HandlingChargeType.SPLIT)) {
                    if (this.type != HandlingChargeType.SPLIT && this.type != HandlingChargeType.DISCOUNT) {
                        inAccount = findAccountById(transaction.outAccountId);
                    } else {
                        inAccount = findAccountById(transaction.inAccountId);
                    }
                }
            }
            // Stored in milliseconds, while transaction.datePosted is in seconds, hence the * 1000. A
            // refund defaults to now; every other type defaults to the original trade time.
            if (date <= 0) {
                if (this.type != HandlingChargeType.REFUND) {
                    date = transaction.datePosted * 1000L;
                } else {
                    date = System.currentTimeMillis();
                }
            }


        }
    }

    private void initViews() {
        // The title's back action is turned off.
        getTitleView().setBackEnabled(false);
        if (type == HandlingChargeType.REFUND) {
            setTitle(R.string.refund);
        } else if (type == HandlingChargeType.HANDING_CHARGE) {
            setTitle(R.string.handing_charge);
        } else if (type == HandlingChargeType.SPLIT) {
            setTitle(R.string.split);
        } else if (type == HandlingChargeType.DISCOUNT) {
            setTitle(R.string.discount);
        } else if (type == HandlingChargeType.PL) {
            // PL has no fixed title string; the kind's name is formatted into one.
            setTitleText(formatText(R.string.pl_title, type.getName(this)));
        }

        TextView amountIndicatorText = findViewById(R.id.amount_indicator_text);
        // A switch on a null enum throws NullPointerException, so restoreState must have set type
        // by this point.
        switch (type) {
            case REFUND:
                amountIndicatorText.setText(R.string.refund_amount);
                break;
            case DISCOUNT:
                amountIndicatorText.setText(R.string.dicount_amount);
                break;
            case SPLIT:
                amountIndicatorText.setText(R.string.split_amount);
                break;
            case HANDING_CHARGE:
                amountIndicatorText.setText(R.string.handing_charge_amount);
                break;
            case PL:
                amountIndicatorText.setText(R.string.pl_amount);
                break;
        }

        // The toolbar check icon calls the same saveRecord as the bottom button, throttled to one
        // click per 1000 ms.
        ImageView saveImageView = addIconAction(R.drawable.navigation_check, 0, null,
                getString(R.string.save));
        saveImageView.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        saveImageView.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                saveRecord();
            }
        });
        saveImageView.setColorFilter(getResources().getColor(R.color.text_normal));

        splitDivider = findViewById(R.id.split_divider);
        categoryLayout = findViewById(R.id.category_layout);
        categoryText = findViewById(R.id.category_text);
        // Only splits pick a category, so the category row and its divider show only for SPLIT.
        if (type != HandlingChargeType.SPLIT) {
            splitDivider.setVisibility(View.GONE);
            categoryLayout.setVisibility(View.GONE);
        } else {
            splitDivider.setVisibility(View.VISIBLE);
            categoryLayout.setVisibility(View.VISIBLE);
        }

        outAccountLayout = findViewById(R.id.out_account_layout);
        outAccountText = findViewById(R.id.out_account_text);
        outAccountDivider = findViewById(R.id.out_account_divider);
        inAccountLayout = findViewById(R.id.in_account_layout);
        inAccountText = findViewById(R.id.in_account_text);
        inAccountDivider = findViewById(R.id.in_account_divider);
        accountDivider = findViewById(R.id.account_divider);
        accountLayout = findViewById(R.id.account_layout);
        accountText = findViewById(R.id.account_text);
        // A refund or split of a transfer shows separate outgoing and incoming rows in place of
        // the single account row.
        if (transaction.type == TransactionType.TRANSFER && (type == HandlingChargeType.REFUND || type == HandlingChargeType.SPLIT)) {
            outAccountLayout.setVisibility(View.VISIBLE);
            outAccountDivider.setVisibility(View.VISIBLE);
            inAccountLayout.setVisibility(View.VISIBLE);
            inAccountDivider.setVisibility(View.VISIBLE);
            accountDivider.setVisibility(View.GONE);
            accountLayout.setVisibility(View.GONE);
        } else {
            outAccountLayout.setVisibility(View.GONE);
            outAccountDivider.setVisibility(View.GONE);
            inAccountLayout.setVisibility(View.GONE);
            inAccountDivider.setVisibility(View.GONE);
            accountDivider.setVisibility(View.VISIBLE);
            accountLayout.setVisibility(View.VISIBLE);
        }
        // This must come after the block above: discount and PL hide every account row, whatever
        // the transaction type.
        if (type == HandlingChargeType.DISCOUNT || type == HandlingChargeType.PL) {
            outAccountLayout.setVisibility(View.GONE);
            outAccountDivider.setVisibility(View.GONE);
            inAccountLayout.setVisibility(View.GONE);
            inAccountDivider.setVisibility(View.GONE);
            accountDivider.setVisibility(View.GONE);
            accountLayout.setVisibility(View.GONE);
        }
        amountLayout = findViewById(R.id.amount_layout);
        amountText = findViewById(R.id.amount_text);

        dateLayout = findViewById(R.id.date_layout);
        dateText = findViewById(R.id.date_text);

        noteLayout = findViewById(R.id.note_layout);
        noteText = findViewById(R.id.note_text);

        // Amount taps go to AmountClickListener, which chooses between the discount dialog and the
        // generic dialog.
        amountLayout.setOnClickListener(new AmountClickListener(this));

        categoryLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // A transaction with the TRANSFER_REIMBURSEMENT_LENDING trade type gets a picker
                // of transfer categories. Any other trade type gets categories of its own
                // transaction type.
                if (transaction.tradeType == TradeType.TRANSFER_REIMBURSEMENT_LENDING) {
                    showTransferCategoryDialog();
                } else {
                    showCategoryDialog();
                }
            }
        });

        accountLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showAccountDialog();
            }
        });
        inAccountLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showInAccountDialog();
            }
        });
        outAccountLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showOutAccountDialog();
            }
        });
        dateLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showDateDialog();
            }
        });
        noteLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showNoteDialog();
            }
        });

        Button saveButton = findViewById(R.id.save_button);
        saveButton.setBackground(DrawableFactory.createGreenButtonBackground());
        saveButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                saveRecord();
            }
        });

        initRecordView();
        // Handling charge and PL get their own hints, which show while the amount text is empty.
        if (type == HandlingChargeType.HANDING_CHARGE) {
            amountText.setHint(R.string.handing_charge_input_hint);
        } else if (type == HandlingChargeType.PL) {
            amountText.setHint(R.string.pl_input_hint);
        }
        // A value of 0 leaves the text empty so the hint shows, matching the null prefill in
        // AmountClickListener.
        if (amount == 0) {
            amountText.setText(null);
        } else {
            amountText.setText(MoneyFormatter.formatNumber(amount, 2));
        }

        if (category == null) {
            categoryText.setText(R.string.not_use_split_category);
        } else {
            categoryText.setText(category.getDisplayName());
        }

        if (account == null) {
            accountText.setText(R.string.not_select_account_hint);
        } else {
            accountText.setText(account.name);
        }

        if (inAccount == null) {
            inAccountText.setText(R.string.not_select_account_hint);
        } else {
            inAccountText.setText(inAccount.name);
        }

        if (outAccount == null) {
            outAccountText.setText(R.string.not_select_account_hint);
        } else {
            outAccountText.setText(outAccount.name);
        }

        // The date comes from restoreState, where a value of 0 or less was already replaced.
        dateText.setText(MoneyFormatter.formatDate(getApplicationContext(), date));
        noteText.setText(note);
    }

    private void initRecordView() {
        // Shows the original transaction as a list item at the top of the screen.
        FrameLayout recordLayout = findViewById(R.id.record_layout);
        Drawable overdueDrawable = DrawableFactory.createRoundedDrawable(this, getResources().getColor(R.color.overdue_background));
        View recordView = TransactionItemView.createItemView(this, null,
                transaction, overdueDrawable,
                null);
        // The container is cleared first, so a later call replaces the item instead of adding a
        // second one.
        recordLayout.removeAllViews();
        recordLayout.addView(recordView);
    }

    private void saveRecord() {
        // Nothing can be linked without the original, so the screen stays open and shows a toast.
        if (transaction == null) {
            showToastRes(R.string.product_name);
            return;
        }

        // Remembers the include-discount choice for this transaction type; restoreState reads it
        // on the next fresh start.
        if (type == HandlingChargeType.DISCOUNT) {
            getPreferenceManager().setAmountIncludeDiscount(transaction.type, amountIncludeDiscount);
        }
        // Every field is passed whatever the kind, including ones whose rows are hidden; those
        // carry the defaults set in restoreState.
        TransactionLinkDao.save(this, getBackupDatabase(), type, transaction, amount, amountIncludeDiscount, category,
                account, inAccount, outAccount, date, note);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Used only for DISCOUNT, through AmountClickListener. Any earlier instance is dismissed
     * first, so at most one amount dialog is open.
     */
    public final void showAmountDialog() {
        if (amountDialog != null)
            amountDialog.dismiss();
        amountDialog = new AmountCheckedDialog(this);
        amountDialog.setTitle(R.string.amount_title);
        amountDialog.showDiscountOption();
        amountDialog.setDescription(getString(R.string.old_amount,
                MoneyFormatter.formatNumber(transaction.getOriginalAmount(), 2)));
        // An unset amount leaves the input empty. A nonzero one goes through
        // DecimalUtils.clearNearZero before it is shown.
        if (amount != 0)
            amountDialog.setAmount(DecimalUtils.clearNearZero(amount));
        amountDialog.setChecked(amountIncludeDiscount);
        // The final amount is computed by the transaction from the current amount and checkbox,
        // and recomputed on each edit below.
        amountDialog.setFinalAmountText(getString(R.string.final_amount,
                MoneyFormatter.formatNumber(transaction.calculateFinalAmount(amount, amountIncludeDiscount), 2)));
        amountDialog.setOnAmountChangeListener(new AmountCheckedDialog.OnAmountChangeListener() {
            @Override
            public void onAmountChanged(double amount, boolean discountIncluded) {
                double finalAmount = transaction.calculateFinalAmount(amount, discountIncluded);
                amountDialog.setFinalAmountText(RefundActivity.this.getString(R.string.final_amount,
                        MoneyFormatter.formatNumber(finalAmount, 2)));
            }
        });
        amountDialog.setListener(new AmountCheckedDialog.AmountCheckedListener() {
            @Override
            public void onAmountChecked(double amount, boolean discountIncluded) {
                // Only the magnitude is kept, so a discount amount is never negative.
                RefundActivity.this.amount = Math.abs(amount);
                RefundActivity.this.amountIncludeDiscount = discountIncluded;
                amountText.setText(MoneyFormatter.formatNumber(RefundActivity.this.amount, 2));
            }
        });
        amountDialog.show();
    }

    private void showAccountDialog() {
        if (accountDialog != null)
            accountDialog.dismiss();
        accountDialog = new AccountSelectDialog(this, getBackupDatabase());
        accountDialog.setOnAccountSelectListener(new AccountSelectDialog.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(Account account) {
                RefundActivity.this.account = account;
                // Choosing no account clears the selection and restores the placeholder text.
                if (account == null) {
                    accountText.setText(R.string.not_select_account_hint);
                } else {
                    accountText.setText(account.name);
                }
            }
        });
        accountDialog.show();
    }

    public final void showOutAccountDialog() {
        if (outAccountDialog != null)
            outAccountDialog.dismiss();
        outAccountDialog = new AccountSelectDialog(this, getBackupDatabase());
        outAccountDialog.setOnAccountSelectListener(new AccountSelectDialog.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(Account account) {
                RefundActivity.this.outAccount = account;
                if (account == null) {
                    outAccountText.setText(R.string.not_select_account_hint);
                } else {
                    outAccountText.setText(account.name);
                }
            }
        });
        outAccountDialog.show();
    }

    public final void showInAccountDialog() {
        if (inAccountDialog != null)
            inAccountDialog.dismiss();
        inAccountDialog = new AccountSelectDialog(this, getBackupDatabase());
        inAccountDialog.setOnAccountSelectListener(new AccountSelectDialog.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(Account account) {
                RefundActivity.this.inAccount = account;
                if (account == null) {
                    inAccountText.setText(R.string.not_select_account_hint);
                } else {
                    inAccountText.setText(account.name);
                }
            }
        });
        inAccountDialog.show();
    }

    private void showDateDialog() {
        if (datePickerDialog != null)
            datePickerDialog.dismiss();
        datePickerDialog = new SingleDateDialog(this);
        Calendar calendar = Calendar.getInstance();
        // An unset date becomes now and is kept in the field even if the dialog is then dismissed
        // without a choice.
        if (date <= 0)
            date = System.currentTimeMillis();
        calendar.setTimeInMillis(date);
        // Calendar months are 0-based, and the dialog receives and returns them unchanged.
        datePickerDialog.setDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setOnDateSetListener(new SingleDateDialog.OnDateSetListener() {
            @Override
            public void onDateSet(SingleDateDialog dialog, int year, int month, int dayOfMonth) {
                datePickerDialog.dismiss();
                // The new Calendar starts at the current time, and set() replaces only year, month
                // and day. The saved date therefore keeps the current time of day.
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, dayOfMonth);
                date = calendar.getTimeInMillis();
                dateText.setText(MoneyFormatter.formatDate(getApplicationContext(), RefundActivity.this.date));
            }
        });

        // Only refunds, which default to now, get an extra action that switches back to the
        // original trade time (seconds × 1000).
        if (type == HandlingChargeType.REFUND) {
            datePickerDialog.addExpandAction(getString(R.string.click_use_related_date,
                    getString(R.string.trade_time),
                    getString(R.string.transaction).toLowerCase()),
                    new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            datePickerDialog.dismiss();
                            RefundActivity.this.date = transaction.datePosted * 1000L;
                            dateText.setText(MoneyFormatter.formatDate(getApplicationContext(), RefundActivity.this.date));
                        }
                    });
        }
        datePickerDialog.show();
    }

    private void showCategoryDialog() {
        if (categoryDialog != null)
            categoryDialog.dismiss();
        categoryDialog = new CategoryPickerDialog(this, getBackupDatabase(), transaction.type, false);
        categoryDialog.setOnCategorySelectedListener(new CategoryPickerDialog.CategorySelectListener() {
            @Override
            public void onCategorySelected(Category category) {
                RefundActivity.this.category = category;
                if (category == null) {
                    categoryText.setText(R.string.not_use_split_category);
                } else {
                    categoryText.setText(category.getDisplayName());
                }
            }
        });
        categoryDialog.show();
    }

    private void showNoteDialog() {
        if (noteDialog != null)
            noteDialog.dismiss();
        noteDialog = new EditDialog(this);
        noteDialog.setTitle(R.string.note);
        // Notes are limited to 256 characters.
        noteDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        noteDialog.setText(note);
        noteDialog.setDoneButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noteDialog.dismiss();
                RefundActivity.this.note = noteDialog.getInputText();
                noteText.setText(RefundActivity.this.note);
            }
        });
        // Moves the cursor to the end of the existing note. Any exception from setSelection is
        // printed and the dialog still opens.
        if (!TextUtils.isEmpty(note)) {
            try {
                noteDialog.setSelection(note.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        noteDialog.show();
    }

    private void showTransferCategoryDialog() {
        if (transferCategoryDialog != null)
            transferCategoryDialog.dismiss();
        Category rootCategory = CategoryDao.getOrCreate(getBackupDatabase(),
                TransactionType.TRANSFER, -1, getString(R.string.no_category));
        transferCategoryDialog = new CategoryPickerDialog(this, getBackupDatabase(), TransactionType.TRANSFER,
                false);
        transferCategoryDialog.setOnCategorySelectedListener(new CategoryPickerDialog.CategorySelectListener() {
            @Override
            public void onCategorySelected(Category category) {
                // Same handling as showCategoryDialog; a null choice clears the category.
                RefundActivity.this.category = category;
                if (category == null) {
                    categoryText.setText(R.string.not_use_split_category);
                } else {
                    categoryText.setText(category.getDisplayName());
                }
            }
        });
        transferCategoryDialog.show();
    }

    /**
     * 获取账户，过滤隐藏账户
     */
    public final Account findAccountById(long accountId) {
        // Ids of 0 or less, such as an unset account id, give null without a database query.
        if (accountId <= 0)
            return null;
        Account account = AccountDao.findById(getBackupDatabase(), accountId);
        if (account == null || account.visibility == Visibility.INVISIBLE)
            return null;

        return account;
    }

}
