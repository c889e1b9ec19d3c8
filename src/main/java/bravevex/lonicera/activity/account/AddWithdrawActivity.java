/*
 * Records a withdrawal from the account passed in the intent extra "account", with an optional
 * interest part. The activity keeps one Transaction that it builds with defaults or restores from
 * saved state. Dialog callbacks change that transaction, and each one calls refreshFields to
 * redraw the GroupingView, where group 5 holds the amounts and group 8 holds the target account,
 * time and note. On save, the withdrawal and the optional interest income are written inside one
 * SQLite transaction. The account is marked closed when the principal reaches its balance.
 */
package bravevex.lonicera.activity.account;


import bravevex.lonicera.R;
import android.app.TimePickerDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TimePicker;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.SingleDateDialog;
import bravevex.lonicera.widget.GroupingView;

import bravevex.lonicera.model.Account;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.model.DateTime;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.model.SourceType;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.model.TradeType;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.TransactionType;

/**
 * 记一笔取款
 *
 */
public class AddWithdrawActivity extends TitleActivity {
    /**
     * 账户
     */
    public Account account;
    /**
     * 交易记录
     */
    public Transaction transaction;

    /**
     * Form rows are addressed by (group, item) pairs: group 5 holds principal (1) and interest
     * (2); group 8 holds target account (1), time (2) and note (3).
     */
    public GroupingView groupingView;
    /**
     * 账户选择对话框
     */
    public AccountSelectDialog accountDialog;

    /**
     * loadArguments must run before initViews, because setting up and filling the rows reads
     * account and transaction.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_withdraw);
        loadArguments(savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The account picker is a separate dialog window, so it is dismissed here and the
        // reference is cleared when the activity goes away.
        if (accountDialog != null) {
            accountDialog.dismiss();
            accountDialog = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState == null) {
            return;
        }
        // Only the transaction is saved, under key "t". The account is read again from the intent
        // on recreation.
        if (transaction != null) {
            outState.putSerializable("t", transaction);
        }
    }

    private void saveTransaction() {
        // validateInput returns true when there is an error, so a true result stops the save and
        // the error dialog is already showing.
        if (validateInput()) {
            return;
        }

        SQLiteDatabase db = getBackupDatabase();
        db.beginTransaction();
        try {
            // saveWithdrawal must run before saveInterest, because it replaces a missing target
            // (inAccountId <= 0) with this account's id, and the interest record then uses that
            // id.
            saveWithdrawal(db);
            saveInterest(db);

            // A withdrawal that covers the whole balance closes the account. For example, with a
            // balance of 1000, withdrawing 1000 closes it, while withdrawing 400 leaves it open.
            // The update is part of the same database transaction.
            if (transaction.amount >= account.balance) {
                account.closed = true;
                AccountDao.update(db, account);
            }

            // If any insert or update throws, setTransactionSuccessful is skipped and
            // endTransaction rolls everything back. The exception then propagates, so the toast
            // and finish are not reached.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        showToastRes(R.string.saved);

        refreshAll(true);
        finish();
    }

    /**
     * The withdrawal is stored as a TRANSFER out of this account into inAccountId. Its category
     * comes from tradeType, and a name is generated when the user left the note empty.
     */
    public final void saveWithdrawal(SQLiteDatabase db) {
        transaction.id = TransactionDao.newTransactionId(db);
        transaction.categoryId = transaction.tradeType.getCategory(this, db, transaction.type).id;
        if (TextUtils.isEmpty(transaction.note)) {
            transaction.note = buildTransactionName(true);
        }
        // A value of -1 (picker cleared) or any other non-positive id means no target was chosen,
        // so the money stays recorded against this same account.
        if (transaction.inAccountId <= 0) {
            transaction.inAccountId = account.id;
        }
        transaction.outAccountId = account.id;
        transaction.source = SourceType.USER;
        TransactionDao.insert(db, transaction);
    }

    /**
     * When interest is exactly 0, no record is written. Otherwise it becomes a separate INCOME
     * record with the same posted and create times as the principal, credited to the target
     * account.
     */
    public final void saveInterest(SQLiteDatabase db) {
        if (transaction.interest == 0) {
            return;
        }
        Transaction interest = new Transaction();
        interest.id = TransactionDao.newTransactionId(db);
        interest.type = TransactionType.INCOME;
        interest.tradeType = TradeType.DEPOSIT_INT;
        interest.categoryId = interest.tradeType.getCategory(this, db, interest.type).id;
        interest.datePosted = transaction.datePosted;
        interest.createTime = transaction.createTime;
        interest.note = buildTransactionName(false);
        interest.amount = transaction.interest;
        interest.currencyCode = account.remark;
        interest.accountId = transaction.inAccountId;
        interest.source = SourceType.USER;
        TransactionDao.insert(db, interest);
    }

    /**
     * The name joins full or partial with withdraw, then principal or interest. Full is chosen
     * when the amount is at least the balance, which is the same test that closes the account.
     * Only the interest name is also formatted with StringUtils.lastDigits(account.id, 10).
     */
    public final String buildTransactionName(boolean isPrincipal) {
        String name = joinText(transaction.amount >= account.balance ? R.string.full : R.string.partial, R.string.withdraw);
        name = joinText(name, isPrincipal ? R.string.principal : R.string.interest);
        if (isPrincipal) {
            return name;
        }
        return getString(R.string.name_with_account_format, name, StringUtils.lastDigits(account.id, 10));
    }

    /**
     * Only the principal is checked, and it must be greater than zero. The message uses the title
     * of row (5, 1), so it matches the label the user sees.
     */
    private boolean validateInput() {
        String error = null;
        if (transaction.amount <= 0) {
            error = formatAmountError(groupingView.getItemTitle(5, 1));
        }

        if (!TextUtils.isEmpty(error)) {
            showMessageDialog(getString(R.string.error_title), StringUtils.fromHtml(error));
            return true;
        }
        return false;
    }

    private void loadArguments(Bundle savedInstanceState) {
        account = (Account) getIntent().getSerializableExtra("account");

        if (savedInstanceState != null) {
            transaction = (Transaction) savedInstanceState.getSerializable("t");
        }
        // A fresh transaction starts as a DEPOSIT_WD transfer into the account's linked account,
        // with posted and create times in epoch seconds and interest at zero.
        if (transaction == null) {
            transaction = new Transaction();
            transaction.type = TransactionType.TRANSFER;
            transaction.tradeType = TradeType.DEPOSIT_WD;
            transaction.currencyCode = account.remark;
            transaction.inAccountId = account.linkedAccountId;
            transaction.datePosted = (int) (System.currentTimeMillis() / 1000);
            transaction.createTime = transaction.datePosted;
            transaction.interest = 0.0;

            // When the amount is not editable, the principal is fixed at the whole balance, and
            // tapping the row only shows a note (see handleAmountItemClick).
            if (!account.isAmountEditable()) {
                transaction.amount = account.balance;
            }
        }
    }

    private void initViews() {
        // Back is disabled on the title bar, and the done icon becomes the save action, with 16dp
        // of padding on each side.
        getTitleView().setBackEnabled(false);

        setTitle(R.string.withdraw);

        ImageView showMore = addIconAction(R.drawable.ic_done, 0, null, getString(R.string.save));
        showMore.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        showMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTransaction();
            }
        });
        showMore.setColorFilter(getResources().getColor(R.color.title_icon));

        groupingView = (GroupingView) findViewById(R.id.grouping_view);
        groupingView.setActivity(this);
        groupingView.setShowHelp(true);
        groupingView.setSwitchNotChanged(true);
        setupAmountItems();
        setupInfoItems();

        // Every click goes to both handlers, and each one ignores rows outside its own group.
        groupingView.setOnGroupingItemClickListener(new GroupingView.OnGroupingItemClickListener() {
            @Override
            public void onItemClick(GroupingView.Item item) {
                handleAmountItemClick(item);
                handleInfoItemClick(item);
            }
        });

        refreshFields();
    }

    private void refreshFields() {
        updateAmountItems();
        updateInfoItems();
        groupingView.render();
    }

    private void handleInfoItemClick(final GroupingView.Item item) {
        if (item.groupId == 8 && item.itemId == 1) {
            showAccountDialog();
        } else if (item.groupId == 8 && item.itemId == 2) {
            // The date picker is followed by a time picker. Times are multiplied by 1000L as a
            // long, because an int count of seconds times 1000 would overflow int.
            showDateDialog(null, new DateTime(transaction.datePosted * 1000L), new SingleDateDialog.OnDateSetListener() {
                @Override
                public void onDateSet(SingleDateDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                    // DateUtils.combineDateAndTime combines the picked date with the current
                    // posted time. The screen is refreshed before the time picker opens, so the
                    // new date shows even if that picker is cancelled.
                    transaction.datePosted = (int) (DateUtils.combineDateAndTime(new DateTime(year, monthOfYear, dayOfMonth).getMillis(), transaction.datePosted * 1000L) / 1000L);
                    refreshFields();
                    showTimeDialog(null, transaction.datePosted * 1000L, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            transaction.datePosted = (int) (new DateTime(transaction.datePosted * 1000L).withTime(hourOfDay, minute, 0) / 1000L);
                            refreshFields();
                        }
                    });
                }
            });
        } else if (item.groupId == 8 && item.itemId == 3) {
            // The note is limited to 1024 characters and is prefilled with the current note.
            showTextInputDialog(item.title, 1024, transaction.note, null, new EditDialog.TextInputListener() {
                @Override
                public void onInput(String input) {
                    transaction.note = input;
                    refreshFields();
                }
            });
        }
    }

    private void showAccountDialog() {
        // Any open picker is dismissed first, so at most one AccountSelectDialog is held in
        // accountDialog.
        if (accountDialog != null) {
            accountDialog.dismiss();
        }

        accountDialog = new AccountSelectDialog(this, getBackupDatabase());
        accountDialog.setOnAccountSelectListener(new AccountSelectDialog.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(Account selected) {
                if (selected == null) {
                    // Clearing the selection stores -1, which saveWithdrawal later treats as "use
                    // this account".
                    transaction.inAccountId = -1;
                } else {
                    transaction.inAccountId = selected.id;
                }
                refreshFields();
            }
        });

        accountDialog.show();
    }

    public final void handleAmountItemClick(final GroupingView.Item item) {
        if (item.groupId == 5 && item.itemId == 1) {
            if (!account.isAmountEditable()) {
                showWithdrawNote(item);
                return;
            }

            // The limit hint shows the balance with 2 decimals. It is reused both as the dialog
            // hint and as the error message when the limit is exceeded.
            final String maxAmountHint = getString(R.string.max_amount_format, MoneyFormatter.formatNumber(Double.valueOf(account.balance), 2));
            showAmountDialog(item.title, 0, 0,
                    maxAmountHint, transaction.amount == 0 ? null : transaction.amount, new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double amount) {
                            // The sign is dropped, so entering -50 is taken as 50. Any value above
                            // the balance is rejected and the previous amount is kept.
                            amount = Math.abs(amount);
                            if (amount > account.balance) {
                                showMessageDialog(item.title, maxAmountHint);
                                return;
                            }

                            transaction.amount = amount;
                            refreshFields();
                        }
                    });
        } else if (item.groupId == 5 && item.itemId == 2) {
            // Interest is stored as entered, with no balance limit. A prefill of null leaves the
            // field empty when the interest is zero.
            showAmountDialog(item.title, 0, 0,
                    R.string.interest_hint, transaction.interest == 0 ? null : transaction.interest, new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double amount) {
                            transaction.interest = amount;
                            refreshFields();
                        }
                    });
        }
    }

    private void showWithdrawNote(GroupingView.Item item) {
        showMessageDialog(item.title, getString(R.string.withdraw_note));
    }

    private void setupInfoItems() {
        // The last argument of addItem is the hint text, built from a format string that asks the
        // user to select or enter the named field.
        groupingView.addItem(8, 1, R.string.target_account, null, null, formatAccountError(R.string.account));
        groupingView.addItem(8, 2,
                joinText(R.string.transaction, R.string.time), null, null, null);
        groupingView.addItem(8, 3,
                joinText(R.string.transaction, R.string.name), null, null, R.string.name_hint);
    }

    private void updateInfoItems() {
        groupingView.setItemValue(8, 1,
                AccountDao.findNameById(getBackupDatabase(), transaction.inAccountId));
        groupingView.setItemValue(8, 2,
                MoneyFormatter.formatDate(this, transaction.datePosted * 1000L) + "  " + MoneyFormatter.formatTime(transaction.datePosted * 1000L));
        groupingView.setItemValue(8, 3, transaction.note);
    }

    public final void setupAmountItems() {
        groupingView.addItem(5, 1,
                joinText(R.string.amount_prefix, R.string.principal),
                null, null, formatAmountError(R.string.amount));
        groupingView.addItem(5, 2,
                joinText(R.string.amount_prefix, R.string.interest),
                null, null, formatAmountError(R.string.amount));
        groupingView.setGroupTitle(5, R.string.withdraw_note);
    }

    public final void updateAmountItems() {
        // Zero amounts are shown as empty rows instead of 0.00, so the hint stays visible.
        groupingView.setItemValue(5, 1,
                transaction.amount == 0 ? null : MoneyFormatter.formatNumber(Double.valueOf(transaction.amount), 2));
        groupingView.setItemValue(5, 2,
                transaction.interest == 0 ? null : MoneyFormatter.formatNumber(transaction.interest, 2));
    }

    /**
     * formatId may be a string resource id or plain text, since both are passed here, and
     * StringUtils.toText turns it into text for the input-hint format.
     */
    private String formatAmountError(Object formatId) {
        return formatText(R.string.hint_input_format, StringUtils.toText(this, formatId));
    }

    private String formatAccountError(Object formatId) {
        return formatText(R.string.hint_select_format, StringUtils.toText(this, formatId));
    }
}
