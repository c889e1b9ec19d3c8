/*
 * Records one dividend for an investment account as a new transaction. The account arrives as the
 * "account" intent extra, and a Transaction draft is either restored from saved state or created
 * with cash-dividend defaults. Each item is addressed by a group and item id: group 5 holds the
 * dividend type and amount, and group 8 holds the receiving account, the time and the note. Every
 * edit writes to the draft and then calls refreshItems, which copies the draft back into the view
 * and re-renders it. Saving validates the amount, fills in the id, type, category, currency and
 * account fields, prefixes the note, inserts through TransactionDao and closes the screen.
 */
package bravevex.lonicera.activity.account;


import bravevex.lonicera.R;
import android.app.TimePickerDialog;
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
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.CheckItem;
import bravevex.lonicera.model.DateTime;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.model.TradeType;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.TransactionType;

/**
 * 添加分红/入金
 *
 */
public class AddDividendActivity extends TitleActivity {

    /**
     * 账户
     */
    public Account account;
    /**
     * 分红/入金草稿
     */
    public Transaction draft;

    /**
     * Filled in initView, where items are added once; refreshItems later only changes their
     * values, text, hints and visibility.
     */
    public GroupingView groupingView;
    /**
     * Kept so that showAccountPicker can dismiss an earlier picker before opening a new one, and
     * so that onDestroy can dismiss it.
     */
    public AccountSelectDialog accountDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grouping);
        initDraft(savedInstanceState);
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here stops a picker from outliving the activity's window.
        if (this.accountDialog != null) {
            this.accountDialog.dismiss();
            this.accountDialog = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (this.draft != null) {
                // The key "t" must match the one initDraft reads back.
                outState.putSerializable("t", this.draft);
            }
        }
    }

    /**
     * Builds the input_format message from either a resource id or text. It serves both as the
     * amount hint and as the validation error.
     */
    public final String formatError(Object formatArg) {
        return formatText(R.string.input_format, StringUtils.toText(AddDividendActivity.this, formatArg));
    }

    public final String formatHint(Object formatArg) {
        return formatText(R.string.select_format, StringUtils.toText(AddDividendActivity.this, formatArg));
    }

    /**
     * Both update methods only set values on items that already exist, so render must come last to
     * show them.
     */
    private void refreshItems() {
        //按组渲染数据
        updateAmountValues();
        updateOptionValues();
        groupingView.render();
    }

    private void initDraft(Bundle savedInstanceState) {
        // The account extra must be present, because updateAmountValues and saveDividend read its
        // fields directly.
        this.account = (Account) getIntent().getSerializableExtra("account");
        if (savedInstanceState != null) {
            this.draft = (Transaction) savedInstanceState.getSerializable("t");
        }
        // A null draft means a first launch or no saved copy, so defaults are built: a cash
        // dividend posted now.
        if (this.draft == null) {
            this.draft = new Transaction();
            this.draft.tradeType = TradeType.DIV_CASH;
            // Times are held as int epoch seconds, so milliseconds are divided by 1000 here and
            // multiplied by 1000L wherever a DateTime is built.
            this.draft.datePosted = (int) (System.currentTimeMillis() / 1000);
            this.draft.createTime = this.draft.datePosted;
        }
    }

    private void initView() {
        super.getTitleView().setBackEnabled(false);
        String title = joinText(R.string.add, R.string.dividend);
        super.setTitleText(title);
        String saveText = getString(R.string.save);
        ImageView save = super.addIconAction(R.drawable.ic_save, 0, null, saveText);
        // Gives the save icon 16dp of padding on the left and right.
        save.setPadding(DensityUtils.dpToPx(AddDividendActivity.this, 16.0F), 0, DensityUtils.dpToPx(AddDividendActivity.this, 16.0F), 0);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDividend();
            }
        });
        save.setColorFilter(getResources().getColor(R.color.title_icon));

        groupingView = findViewById(R.id.grouping_view);
        groupingView.setActivity(this);
        groupingView.setShowHelp(true);
        groupingView.setSwitchNotChanged(true);
        // The items must be added before refreshItems runs at the end of this method.
        setupAmountItems();
        setupOptions();

        groupingView.setOnGroupingItemClickListener(new GroupingView.OnGroupingItemClickListener() {
            @Override
            public void onItemClick(GroupingView.Item item) {
                // Every click goes to both handlers. Each one checks its own group and item ids,
                // so only one of them acts.
                handleAmountClick(item);
                handleOptionClick(item);
            }
        });
        refreshItems();
    }

    //接受对应按钮活动结果，记录并主动刷新页面显示结果
    private void handleOptionClick(GroupingView.Item item) {
        if (item.groupId == 8 && item.itemId == 1) {//转入账户
            showAccountPicker();
        } else if (item.groupId == 8 && item.itemId == 2) {//交易时间
            // Picking the date first re-renders the screen and then opens a time picker.
            // Cancelling the time step keeps the new date with the old time of day.
            showDateDialog(null, new DateTime(draft.datePosted * 1000L), new SingleDateDialog.OnDateSetListener() {
                @Override
                public void onDateSet(SingleDateDialog dialog, int year, int month, int dayOfMonth) {
                    // Merges the picked calendar day with the draft's current posting time, then
                    // turns the milliseconds back into seconds.
                    draft.datePosted = (int) (DateUtils.combineDateAndTime(new DateTime(year, month, dayOfMonth).toMillis(), draft.datePosted * 1000L) / 1000);
                    refreshItems();
                    AddDividendActivity.this.showTimeDialog(null, draft.datePosted * 1000L, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Sets the hour and minute on the posted day with seconds set to zero.
                            draft.datePosted = (int) (new DateTime(draft.datePosted * 1000L).atTime(hourOfDay, minute, 0) / 1000);
                            refreshItems();
                        }
                    });
                }
            });
        } else if (item.groupId == 8 && item.itemId == 3) {//备注
            showTextInputDialog(item.title, 1024, draft.note, null, new EditDialog.TextInputListener() {
                @Override
                public void onInput(String value) {
                    draft.note = value;
                    refreshItems();
                }
            });
        }
    }

    //设置可选项，如转入账户、时间传之类的
    private void setupOptions() {
        //转入账户
        groupingView.addItem(8, 1, R.string.in_account, null, null, formatHint(R.string.account));
        //交易时间
        String dateTime = joinText(R.string.transaction, R.string.time);
        groupingView.addItem(8, 2, dateTime, null, null, null);
        //备注
        String description = joinText(R.string.transaction, R.string.note);
        groupingView.addItem(8, 3, description, null, null, R.string.note_hint);
    }

    //刷新可选项（账户、时间、备注）
    private void updateOptionValues() {
        //转入账户
        if (draft.tradeType == TradeType.DIV_CASH) {
            // The receiving-account row is shown only for cash dividends. For the account's own
            // dividend type it is hidden, and saving uses this account as the inbound side
            // instead.
            groupingView.showItem(8, 1);
            groupingView.setItemValue(8, 1, draft.account != null ? draft.account.name : null);
        } else {
            groupingView.hideItem(8, 1);
        }
        //交易时间
        String dateText = MoneyFormatter.formatDate(AddDividendActivity.this, draft.datePosted * 1000L);
        // Two spaces separate the date from the time.
        String dateTimeText = dateText + "  " + MoneyFormatter.formatTime(draft.datePosted * 1000L);
        groupingView.setItemValue(8, 2, dateTimeText);
        //备注（描述）
        groupingView.setItemValue(8, 3, draft.note);
    }

    private void saveDividend() {
        boolean hasError = hasInputError();
        if (hasError) {
            return;
        }

        // A fresh id is taken just before the insert, so a failed validation uses none.
        draft.id = TransactionDao.newTransactionId(getBackupDatabase());
        // A cash dividend is saved as INCOME and any other dividend type as TRANSFER. The category
        // is then looked up from the trade type and that transaction type.
        draft.type = (draft.tradeType == TradeType.DIV_CASH) ? TransactionType.INCOME : TransactionType.TRANSFER;
        Category settlement = draft.tradeType.getCategory(AddDividendActivity.this, getBackupDatabase(), draft.type);
        draft.categoryId = settlement.id;
        if (draft.tradeType == TradeType.DIV_CASH) {//现金分红
            // The currency comes from account.remark in both branches.
            draft.currencyCode = account.remark; //转入币种
            // Uses -1 as the account id when no receiving account was picked.
            draft.accountId = draft.account == null ? -1 : draft.account.id; //转入账户
            draft.summary = draft.account == null ? null : draft.account.name;
        } else {
            draft.currencyCode = account.remark;
            draft.inAccountId = account.id;
            draft.inAccountName = account.name;
        }
        // Prepends a label to the user's note: the account name with the dividend type name, then
        // the id_format text holding the last 10 digits of the account id. This happens only on
        // save, so the draft's note is final afterwards.
        draft.note = StringUtils.join(
                StringUtils.join(
                        joinText(account.name, draft.tradeType.getName(AddDividendActivity.this)),
                        getString(R.string.id_format, StringUtils.lastDigits(account.id, 10))
                ),
                draft.note
        );
        TransactionDao.insert(getBackupDatabase(), draft);

        showToastRes(R.string.saved);
        // Asks the app to reload its data before this screen closes.
        refreshAll(true);
        finish();
    }

    /**
     * Returns true and shows an error dialog only when the amount is zero or negative; nothing
     * else is checked.
     */
    private boolean hasInputError() {
        String amountError = null;
        //交易金额
        if (draft.amount <= 0) {
            // Uses the current title of item (5,2), which updateAmountValues changes by dividend
            // type, so the message names the amount, bonus amount or bonus shares.
            amountError = formatError(groupingView.getItemTitle(5, 2));
        }

        String error = TextUtils.isEmpty(amountError) ? null : amountError;
        if (!TextUtils.isEmpty(error)) {
            String title = getString(R.string.error);
            showMessageDialog(title, StringUtils.fromHtml(error));
            return true;
        }
        return false;
    }

    public final void showAccountPicker() {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        // A new picker is built on each click, with the backup database as its source.
        accountDialog = new AccountSelectDialog(AddDividendActivity.this, getBackupDatabase());
        accountDialog.setOnAccountSelectListener(new AccountSelectDialog.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(Account outAccount) {
                draft.account = outAccount;
                refreshItems();
            }
        });
        accountDialog.show();
    }

    public final void setupAmountItems() {
        //交易类别
        String categoryText = joinText(R.string.dividend, R.string.type);
        groupingView.addItem(5, 1, categoryText, null, null, null);

        //交易金额
        String amountText = joinText(R.string.dividend, R.string.amount);
        String amountHint = formatError(R.string.amount);
        groupingView.addItem(5, 2, amountText, null, null, amountHint);

        //分组
        groupingView.setGroupTitle(5, R.string.dividend_help);
    }

    public final void updateAmountValues() {
        //交易类别
        CheckItem categoryCheck = new CheckItem(TradeType.DIV_CASH.getName(AddDividendActivity.this), account.getDividendType().getName(AddDividendActivity.this), draft.tradeType == TradeType.DIV_CASH);
        groupingView.setItemValue(5, 1, categoryCheck);
        /** 交易金额*/
        if (draft.tradeType == TradeType.DIV_CASH) {
            String amountText = joinText(R.string.dividend, R.string.amount);
            String amountHint = formatError(R.string.amount);
            groupingView.setItemText(5, 2, amountText);
            groupingView.setItemHint(5, 2, amountHint);
        } else {
            // For a non-cash dividend, account.usesAmount decides whether the value is a bonus
            // amount or a number of bonus shares.
            if (account.usesAmount()) {
                String cashAmount = joinText(R.string.dividend, R.string.bonus_amount);
                String cashHint = formatError(R.string.bonus_amount);
                groupingView.setItemText(5, 2, cashAmount);
                groupingView.setItemHint(5, 2, cashHint);
            } else {
                String shareAmount = joinText(R.string.dividend, R.string.bonus_shares);
                String shareHint = formatError(R.string.bonus_shares);
                groupingView.setItemText(5, 2, shareAmount);
                groupingView.setItemHint(5, 2, shareHint);
            }
        }
        // Zero is shown as no value, so the hint appears instead. Other values are formatted with
        // 4 decimal places.
        String amountValue = draft.amount == 0 ? null : MoneyFormatter.formatNumber(draft.amount, 4);
        groupingView.setItemValue(5, 2, amountValue);
    }

    public final void handleAmountClick(GroupingView.Item item) {
        if (item.groupId == 5 && item.itemId == 1) {//交易类别
            if (draft.tradeType == TradeType.DIV_CASH) {//现金类别
                // Each click flips the type between cash and the account's dividend type. The
                // refresh then relabels the amount and shows or hides the receiving account.
                draft.tradeType = account.getDividendType();
            } else {
                draft.tradeType = TradeType.DIV_CASH;
            }
            refreshItems();
        } else if (item.groupId == 5 && item.itemId == 2) {//交易金额
            String maxAmount = item.title;
            // Zero is passed as null so the dialog opens empty.
            Double amountValue = draft.amount == 0 ? null : draft.amount;
            showAmountDialog(maxAmount, 0, 0, null, amountValue, new AmountDialog.AmountListener() {
                @Override
                public void onAmount(double amount) {
                    // The sign is dropped, so an entry of -3.2 is stored as 3.2.
                    draft.amount = Math.abs(amount);
                    refreshItems();
                }
            });
        }
    }
}
