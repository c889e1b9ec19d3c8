/*
 * Records a buy or sell in an investment account (stock, fund or financial product) as a transfer
 * transaction, with optional linked fee and profit records. The form is a GroupingView of numbered
 * groups that are expanded or collapsed by account kind and direction. Each item click goes to
 * every group handler, which edits the shared transaction and then calls updateViews to redraw all
 * groups. For funds, the net value for the trade date sets the price, and updateFundAmounts
 * derives a buy's quantity or a sell's amount. Saving validates, fills accounts, folds fees, moves
 * the time, inserts the transaction, then links the fee and profit records.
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

import bravevex.lonicera.model.PriceRepository;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.model.OperationRecord;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.data.dao.TransactionLinkDao;
import bravevex.lonicera.model.SourceType;
import bravevex.lonicera.util.FeeCalculator;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.model.DateTime;
import bravevex.lonicera.util.RemarkHelper;
import bravevex.lonicera.widget.CheckItem;
import bravevex.lonicera.model.TradeType;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.model.HandlingChargeType;
import bravevex.lonicera.model.Transaction;

/**
 * 买卖股票
 */
public class AddStockTransactionActivity extends TitleActivity {

    /**
     * For a financial product sale, true makes applyQuickOut set the trade type to NONE and skips
     * the arrival-date remark; only the sell side shows the switch. It is restored from the
     * instance bundle.
     */
    public boolean quickOut = true;
    /**
     * Read from the "isBuy" intent extra, defaulting to true. It picks the action labels, which of
     * outAccount or inAccount is the cash side, and whether group 5 or group 6 is used for funds.
     */
    public boolean isBuy;
    /**
     * Investment account taken from the "account" extra. Every kind check (isFund, isStock,
     * isFinancialProduct), fee rate and net value lookup reads it.
     */
    public Account account;
    /**
     * For funds, true means the entered time is the subscribe or redeem time, and adjustTradeTime
     * moves it to the confirm date on save. False means the entered date is already the confirm
     * date. It also selects which net value getNetValue returns.
     */
    public boolean isBySubTime = true;
    /**
     * Fund fee mode shared by groups 5 and 6. True derives the fee from transaction.feeRate,
     * stored as a fraction. False uses transaction.fee as typed.
     */
    public boolean byRate = true;
    /**
     * The record every dialog writes into. Its datePosted holds the trade time in whole seconds,
     * and getTradeTime converts it to milliseconds.
     */
    public Transaction transaction;
    public GroupingView groupingView;
    /**
     * Kept so that an open picker is dismissed before a new one is shown, and again in onDestroy.
     */
    public AccountSelectDialog accountPickerDialog;

    // Returns true when the input is invalid and a hint has been shown.
    private boolean checkInput() {
        String hint;
        // Reports only the first missing value for the account kind. Financial products need an
        // amount. Fund buys need an amount and, when isPending() is false, a quantity; fund sells
        // need the reverse. Stocks need a price, then a quantity. Any other kind passes unchecked.
        if (account.isFinancialProduct() && this.transaction.amount <= 0.0) {
            hint = buildHint(joinText(account.investType.getActionName(this, this.isBuy), R.string.amount));
        } else if (account.isFund()) {
            if (isBuy) {
                if (transaction.amount <= 0.0) {
                    hint = buildHint(joinText(account.investType.getActionName(this, isBuy), R.string.amount));
                } else if (!transaction.isPending() && this.transaction.getQuantity() <= 0.0) {
                    hint = buildHint(joinText(R.string.confirmed, R.string.quantity));
                } else {
                    hint = null;
                }
            } else if (transaction.getQuantity() <= 0.0) {
                hint = buildHint(joinText(account.investType.getActionName(this, this.isBuy), R.string.quantity));
            } else if (!this.transaction.isPending() && this.transaction.amount <= 0.0) {
                hint = buildHint(joinText(R.string.confirmed, R.string.amount));
            } else {
                hint = null;
            }
            // Even with all values filled, a fund in confirm-date mode fails when isConfirmed is
            // false. In that mode, this happens when the date is after today or no net value
            // exists for it.
            if (TextUtils.isEmpty(hint) && !isBySubTime && !isConfirmed()) {
                hint = getString(R.string.confirm_date_tip);
            }
        } else if (account.isStock()) {
            if (this.transaction.getPrice() <= 0.0) {
                hint = buildHint(joinText(account.investType.getActionName(this, this.isBuy), R.string.price));
            } else if (this.transaction.getQuantity() <= 0.0) {
                hint = buildHint(joinText(account.investType.getActionName(this, this.isBuy), R.string.stock_quantity));
            } else {
                hint = null;
            }
        } else {
            hint = null;
        }
        if (!TextUtils.isEmpty(hint)) {
            // The hint text is passed through fromHtml before being shown, so it may carry markup
            // from the format string.
            showMessageDialog(getString(R.string.tip), StringUtils.fromHtml(hint));
            return true;
        }
        return false;
    }

    /**
     * Acts only on group 3. Item 1 flips quick-out mode and item 2 edits the amount; clicks from
     * other groups fall through without effect.
     */
    private void onQuickOutItemClick(GroupingView.Item item) {
        int groupId = item.groupId;
        if (groupId == 3 && item.itemId == 1) {
            quickOut ^= true;
            updateViews();
            return;
        }
        if (groupId == 3 && item.itemId == 2) {
            String title = item.title;
            double amount = transaction.amount;
            // The dialog is prefilled with null when the amount is zero, so the field opens empty.
            // Math.abs drops any sign, and the amount is written directly without calling
            // setAmount.
            showAmountDialog(title, 0, 0, null, amount == 0.0 ? null : Double.valueOf(amount), new AmountDialog.AmountListener() {
                @Override
                public void onAmount(double value) {
                    transaction.amount = Math.abs(value);
                    updateViews();
                }
            });
        }
    }

    private void initQuickOutGroup() {
        groupingView.addItem(3, 1, R.string.quick_out_mode, null, null, null);
        // The amount label combines the investType action name with the amount string, so it reads
        // differently for buy and sell.
        groupingView.addItem(3, 2, joinText(account.investType.getActionName(this, isBuy), R.string.amount), null, null, buildHint(R.string.amount));
    }

    /**
     * Group 3 is visible only for financial products. The quick-out switch appears only on a sell,
     * and its note shows either the quick-out description or the arrival date for the current
     * trade date.
     */
    private void updateQuickOutGroup() {
        boolean financialProduct = account.isFinancialProduct();
        if (!financialProduct) {
            groupingView.collapseGroup(3);
        } else {
            groupingView.expandGroup(3);
        }
        if (isBuy) {
            groupingView.hideItem(3, 1);
        } else {
            groupingView.showItem(3, 1);
            CheckItem checkItem = new CheckItem(getString(R.string.quick_out), getString(R.string.normal_out), quickOut);
            this.groupingView.setItemValue(3, 1, checkItem);
            // This is the same PriceRepository arrival-date lookup that applyRemark uses when
            // saving a normal-out sale, so the note matches the stored remark.
            DateTime arrivalDate = PriceRepository.getInstance().getArrivalDate(new DateTime(getTradeTime(), true));
            this.groupingView.setItemNote(3, 1, quickOut ? R.string.quick_out_desc : getString(R.string.arrival_date_format, MoneyFormatter.formatLongDate(this, arrivalDate.getDateMillis())));
        }
        double amount = transaction.amount;
        this.groupingView.setItemValue(3, 2, amount == 0.0 ? null : MoneyFormatter.formatNumber(Double.valueOf(amount), 2));
        // The help footer is set only for sells; passing 0 clears it on a buy.
        if (!this.isBuy) {
            this.groupingView.setGroupFooter(3, R.string.quick_out_help);
            return;
        }
        this.groupingView.setGroupFooter(3, 0);
    }

    /**
     * Acts only on group 1. Item 1 flips the time mode, item 2 picks the date and item 3 picks the
     * time. Each change can select a different net value, so updateNetValue runs before
     * updateViews to refresh the price and derived amounts.
     */
    private void onTimeItemClick(GroupingView.Item item) {
        int groupId = item.groupId;
        if (groupId == 1 && item.itemId == 1) {
            isBySubTime ^= true;
            updateNetValue();
            updateViews();
            return;
        }
        if (groupId == 1 && item.itemId == 2) {
            showDateDialog(null, new DateTime(getTradeTime()), new SingleDateDialog.OnDateSetListener() {
                @Override
                public void onDateSet(SingleDateDialog dialog, int year, int month, int day) {
                    // setTradeDate replaces only the date part and keeps the current time of day.
                    setTradeDate(new DateTime(year, month, day));
                    updateNetValue();
                    updateViews();
                }
            });
            return;
        }
        if (groupId == 1 && item.itemId == 3) {
            showTimeDialog(null, getTradeTime(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                    setTradeTimeOfDay(hourOfDay, minute);
                    updateNetValue();
                    updateViews();
                }
            });
        }
    }

    private void initTimeGroup() {
        groupingView.addItem(1, 1, R.string.trade_time_mode, null, null, null);
        groupingView.addItem(1, 2, R.string.date, null, null, null);
        groupingView.addItem(1, 3, R.string.time, null, null, null);
    }

    /**
     * The mode switch is shown only for funds. Its two labels depend on direction: subscribe or
     * redeem time against confirm time.
     */
    private void updateTimeGroup() {
        boolean fund = account.isFund();
        if (!fund) {
            groupingView.hideItem(1, 1);
        } else {
            groupingView.showItem(1, 1);
            CheckItem checkItem = new CheckItem(isBuy ? getString(R.string.subscribe_time) : getString(R.string.redeem_time), getString(R.string.confirm_time), this.isBySubTime);
            this.groupingView.setItemValue(1, 1, checkItem);
        }
        String action;
        // A fund in confirm-date mode labels its date and time items as confirmed; every other
        // case uses the buy or sell action name.
        if (!this.isBySubTime && account.isFund()) {
            action = getString(R.string.confirmed);
        } else {
            action = account.investType.getActionName(this, isBuy);
        }
        this.groupingView.setItemText(1, 2, joinText(action, R.string.date));
        this.groupingView.setItemText(1, 3, joinText(action, R.string.time));
        this.groupingView.setItemValue(1, 2, MoneyFormatter.formatDate(this, getTradeTime()));
        // The close label is used for financial products and for funds in subscribe-time mode. The
        // split is hour < 15: 14:59 shows before close, 15:00 shows after close. Stocks and
        // confirm-mode funds show only the plain time.
        if (!account.isStock() && (!account.isFund() || this.isBySubTime)) {
            int hour = DateUtils.getHour(getTradeTime());
            this.groupingView.setItemValue(1, 3,
                    new StringBuilder().append(getString(hour < 15 ? R.string.before_close : R.string.after_close)).append(" (").append(MoneyFormatter.formatTime(getTradeTime()))
                    .append(")").toString());
        } else {
            this.groupingView.setItemValue(1, 3, MoneyFormatter.formatTime(getTradeTime()));
        }
        // For funds the date note shows the net value to four decimals with its date, or a
        // no-net-value text. Confirm mode appends T+ and the account's confirmDays, and subscribe
        // mode appends the account's trade-day note when it is not empty.
        if (account.isFund()) {
            DateTime netValue = getNetValue();
            String description;
            if (netValue == null) {
                description = getString(R.string.no_net_value);
            } else {
                double value = netValue.value;
                if (isBySubTime) {
                    description = getString(R.string.net_value_format, MoneyFormatter.formatNumber(value, 4) + "(" + netValue.format("-", true) + ")");
                } else {
                    description = getString(R.string.net_value_format, MoneyFormatter.formatNumber(value, 4) + "(" + netValue.format("-", true) + ") , T+" + account.confirmDays);
                }
            }
            if (this.isBySubTime) {
                String note = account.getTradeDayNote(new DateTime(getTradeTime(), true));
                if (!TextUtils.isEmpty(note)) {
                    description = description + " , " + note;
                }
            }
            this.groupingView.setItemNote(1, 2, description);
        } else {
            this.groupingView.setItemNote(1, 2, null);
        }
        // The footer is cleared unless the account is a financial product or a fund in
        // subscribe-time mode.
        if (!account.isFinancialProduct() && (!account.isFund() || !this.isBySubTime)) {
            this.groupingView.setGroupFooter(1, 0);
            return;
        }
        this.groupingView.setGroupFooter(1, R.string.trade_time_help);
    }

    /**
     * Fills the shared input-hint template. Callers pass either a string resource id or a ready
     * string, and StringUtils.toText resolves both.
     */
    private String buildHint(Object text) {
        return formatText(R.string.input_hint_format, StringUtils.toText(this, text));
    }

    /**
     * Acts only on group 5, the fund buy form. Item 1 is the amount, 2 flips the fee mode, 3 is
     * the fee rate or fixed fee, and 4 is the confirmed quantity.
     */
    private void onFundBuyItemClick(GroupingView.Item item) {
        int groupId = item.groupId;
        if (groupId == 5 && item.itemId == 1) {
            String title = item.title;
            double amount = transaction.amount;
            showAmountDialog(title, 0, 0, null, amount == 0.0 ? null : Double.valueOf(amount), new AmountDialog.AmountListener() {
                @Override
                public void onAmount(double value) {
                    // Changing the amount calls updateFundAmounts, which recomputes the quantity
                    // through calculateSubscribeQuantity.
                    transaction.setAmount(Math.abs(value), false);
                    updateFundAmounts();
                    updateViews();
                }
            });
            return;
        }
        if (groupId == 5 && item.itemId == 2) {
            this.byRate ^= true;
            updateFundAmounts();
            updateViews();
            return;
        }
        if (groupId == 5 && item.itemId == 3) {
            String title = item.title;
            if (byRate) {
                double feeRate = transaction.feeRate;
                // the rate is edited as a percentage
                showAmountDialog(title, 0, 0, null, feeRate == 0.0 ? null : Double.valueOf(feeRate * 100.0), new AmountDialog.AmountListener() {
                    @Override
                    public void onAmount(double value) {
                        // A typed 1.5 is stored as 0.015, and the dialog shows 0.015 × 100 = 1.5
                        // when reopened.
                        transaction.feeRate = Math.abs(value) / 100.0;
                        updateFundAmounts();
                        updateViews();
                    }
                });
                return;
            }
            double fee = transaction.fee;
            showAmountDialog(title, 0, 0, null, fee == 0.0 ? null : Double.valueOf(fee), new AmountDialog.AmountListener() {
                @Override
                public void onAmount(double value) {
                    transaction.fee = Math.abs(value);
                    updateFundAmounts();
                    updateViews();
                }
            });
            return;
        }
        if (groupId == 5 && item.itemId == 4) {
            showAmountDialog(item.title, 0, 0, null, transaction.getQuantity() == 0.0 ? null : Double.valueOf(transaction.getQuantity()), new AmountDialog.AmountListener() {
                @Override
                public void onAmount(double value) {
                    // A typed quantity is not recomputed here. The next change to amount, fee,
                    // mode or date will overwrite it through updateFundAmounts.
                    transaction.setQuantity(Math.abs(value), false);
                    updateViews();
                }
            });
        }
    }

    /**
     * Item 3's label is replaced in updateFundBuyGroup according to byRate. The footer is set once
     * here.
     */
    private void initFundBuyGroup() {
        groupingView.addItem(5, 1, joinText(account.investType.getActionName(this, isBuy), R.string.amount), null, null, buildHint(R.string.amount));
        groupingView.addItem(5, 2, R.string.fee_mode, null, null, null);
        groupingView.addItem(5, 3, R.string.fee, null, null, null);
        groupingView.addItem(5, 4, joinText(R.string.confirmed, R.string.quantity), null, null, buildHint(R.string.quantity));
        groupingView.setGroupFooter(5, R.string.fee_help);
    }

    /**
     * Group 5 is expanded only for fund buys. It is still filled for every kind, so the values
     * stay current whenever it becomes visible.
     */
    private void updateFundBuyGroup() {
        if (account.isFund() && isBuy) {
            this.groupingView.expandGroup(5);
        } else {
            this.groupingView.collapseGroup(5);
        }
        double amount = transaction.amount;
        groupingView.setItemValue(5, 1, amount == 0.0 ? null : MoneyFormatter.formatNumber(Double.valueOf(amount), 2));
        CheckItem checkItem = new CheckItem(getString(R.string.fee_rate), getString(R.string.fee), this.byRate);
        this.groupingView.setItemValue(5, 2, checkItem);
        if (byRate) {
            groupingView.setItemText(5, 3, joinText(account.investType.getActionName(this, isBuy), R.string.fee_rate));
            this.groupingView.setItemHint(5, 3, buildHint(R.string.fee_rate));
            double feeRate = transaction.feeRate;
            // The rate is stored as a fraction and shown through formatPercent with two decimals;
            // the fixed fee is shown with two decimals.
            groupingView.setItemValue(5, 3, feeRate == 0.0 ? null : MoneyFormatter.formatPercent(feeRate, 2, false));
        } else {
            groupingView.setItemText(5, 3, joinText(account.investType.getActionName(this, isBuy), R.string.fee));
            this.groupingView.setItemHint(5, 3, buildHint(R.string.fee));
            double fee = transaction.fee;
            groupingView.setItemValue(5, 3, fee == 0.0 ? null : MoneyFormatter.formatNumber(Double.valueOf(fee), 2));
        }
        // Without a net value for the date the price is 0 and no quantity can be derived, so the
        // confirmed-quantity item is hidden.
        DateTime netValue = getNetValue();
        if (netValue == null) {
            groupingView.hideItem(5, 4);
            return;
        }
        groupingView.showItem(5, 4);
        this.groupingView.setItemValue(5, 4, transaction.getQuantity() != 0.0 ? MoneyFormatter.formatNumber(Double.valueOf(transaction.getQuantity()), 2) : null);
    }

    /**
     * A saved bundle restores the transaction and the three mode flags after the activity is
     * recreated. A new transaction is built only when none was restored.
     */
    private void initData(Bundle bundle) {
        account = (Account) getIntent().getSerializableExtra("account");
        this.isBuy = getIntent().getBooleanExtra("isBuy", true);
        if (bundle != null) {
            this.transaction = (Transaction) bundle.getSerializable("t");
            isBySubTime = bundle.getBoolean("isBySubTime", true);
            quickOut = bundle.getBoolean("quickOut", true);
            byRate = bundle.getBoolean("byRate", true);
        }
        if (this.transaction == null) {
            Transaction newTransaction = new Transaction();
            this.transaction = newTransaction;
            // Trades are stored as transfers between the cash account and the investment account.
            // The trade type comes from investType for the chosen direction.
            newTransaction.type = TransactionType.TRANSFER;
            newTransaction.tradeType = account.investType.getTradeType(this.isBuy);
            boolean financialProduct = account.isFinancialProduct();
            // Financial products take their currency from account.remark, and others use the quote
            // currency. If the result is empty, the current currency is used instead.
            if (financialProduct) {
                transaction.currencyCode = account.remark;
            } else {
                transaction.currencyCode = account.quoteCurrencyCode;
            }
            if (TextUtils.isEmpty(transaction.currencyCode)) {
                this.transaction.currencyCode = getCurrentCurrencyCode();
            }
            // createTime and datePosted are both in seconds.
            this.transaction.datePosted = getDefaultTradeTime();
            // Creation time is stored in whole seconds, like transaction.datePosted.
            this.transaction.createTime = (int) (System.currentTimeMillis() / 1000L);
            // A fund starts with the account's default buy or sell fee rate, which the user can
            // then edit in group 5 or 6.
            if (account.isFund()) {
                if (isBuy) {
                    transaction.feeRate = account.buyFeeRate;
                    return;
                }
                transaction.feeRate = account.sellFeeRate;
            }
        }
    }

    /**
     * The title combines the stock-transaction text with the action name. The done icon, padded
     * 16dp on each side, triggers save.
     */
    private void initView() {
        getTitleView().setBackEnabled(false);
        setTitleText(joinText(R.string.stock_transaction, account.investType.getActionName(this, isBuy)));
        ImageView view = addIconAction(R.drawable.ic_done, 0, null, getString(R.string.done));
        view.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        view.setColorFilter(getResources().getColor(R.color.title_icon));
        (groupingView = (GroupingView) findViewById(R.id.grouping_view)).setActivity(this);
        groupingView.setShowHelp(true);
        groupingView.setSwitchNotChanged(true);
        // groups: 1 time, 3 quick out, 4 stock, 5 fund buy, 6 fund sell, 8 account and note
        initTimeGroup();
        initQuickOutGroup();
        initStockGroup();
        initFundBuyGroup();
        initFundSellGroup();
        initAccountGroup();
        // Every click is passed to all six handlers. Each checks the group id, so only the handler
        // that owns the group acts on it.
        groupingView.setOnGroupingItemClickListener(new GroupingView.OnGroupingItemClickListener() {
            @Override
            public void onItemClick(GroupingView.Item item) {
                onTimeItemClick(item);
                onQuickOutItemClick(item);
                onStockItemClick(item);
                onFundBuyItemClick(item);
                onFundSellItemClick(item);
                onAccountItemClick(item);
            }
        });
        // The fund price and derived values are computed for the default date before the first
        // render.
        updateNetValue();
        updateViews();
    }

    /**
     * Acts only on group 8. Item 1 opens the cash account picker and item 2 edits the trade note;
     * the note is stored exactly as typed.
     */
    private void onAccountItemClick(GroupingView.Item item) {
        int groupId = item.groupId;
        if (groupId == 8 && item.itemId == 1) {
            showAccountPicker();
            return;
        }
        if (groupId == 8 && item.itemId == 2) {
            showTextInputDialog(item.title, 1024, transaction.note, null, new EditDialog.TextInputListener() {
                @Override
                public void onInput(String note) {
                    transaction.note = note;
                    updateViews();
                }
            });
        }
    }

    private void initAccountGroup() {
        // The label reads pay account on a buy and receive account on a sell, matching the side
        // getCashAccount returns.
        groupingView.addItem(8, 1, isBuy ? R.string.pay_account : R.string.receive_account, null, null, buildSelectHint(R.string.account));
        groupingView.addItem(8, 2, joinText(R.string.trade, R.string.note), null, null, R.string.note_hint);
    }

    /**
     * Shows the picked cash account's name, or null when none has been picked yet.
     */
    private void updateAccountGroup() {
        Account cashAccount;
        if (isBuy) {
            cashAccount = transaction.outAccount;
        } else {
            cashAccount = transaction.inAccount;
        }
        groupingView.setItemValue(8, 1, cashAccount != null ? cashAccount.name : null);
        groupingView.setItemValue(8, 2, this.transaction.note);
    }

    /**
     * Rebuilds every group from the current transaction and flags, then renders. Every edit
     * handler ends here so the screen never shows stale values.
     */
    private void updateViews() {
        updateTimeGroup();
        updateQuickOutGroup();
        updateStockGroup();
        updateFundBuyGroup();
        updateFundSellGroup();
        updateAccountGroup();
        groupingView.render();
    }

    /**
     * Same pattern as buildHint, but uses the select-hint template for picker items.
     */
    private String buildSelectHint(Object text) {
        return formatText(R.string.select_hint_format, StringUtils.toText(this, text));
    }

    /**
     * On a buy the investment account receives the trade. On a sell the picked cash account
     * receives it; if none was picked, inAccountId and inCurrencyCode stay unset. The currency
     * comes from the account's remark.
     */
    private void fillToAccount() {
        if (isBuy) {
            transaction.inAccountId = account.id;
            transaction.inCurrencyCode = account.remark;
            return;
        }
        Account targetAccount = transaction.inAccount;
        if (targetAccount != null) {
            transaction.inAccountId = targetAccount.id;
            transaction.inCurrencyCode = targetAccount.remark;
        }
    }

    /**
     * This mirrors fillToAccount. A buy is paid from the picked cash account, if any, and a sell
     * is paid out of the investment account.
     */
    private void fillFromAccount() {
        if (isBuy) {
            Account sourceAccount = transaction.outAccount;
            if (sourceAccount != null) {
                transaction.outAccountId = sourceAccount.id;
                transaction.outCurrencyCode = sourceAccount.remark;
            }
            return;
        }
        transaction.outAccountId = account.id;
        transaction.outCurrencyCode = account.remark;
    }

    /**
     * Any previous picker is dismissed first so only one is open. A new one is built on the backup
     * database.
     */
    private void showAccountPicker() {
        AccountSelectDialog dialog = this.accountPickerDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        (this.accountPickerDialog = new AccountSelectDialog(this, getBackupDatabase()))
                .setOnAccountSelectListener(new AccountSelectDialog.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(Account selected) {
                // The selection fills the cash side for the current direction, which
                // fillFromAccount or fillToAccount later turns into ids.
                if (isBuy) {
                    transaction.outAccount = selected;
                } else {
                    transaction.inAccount = selected;
                }
                updateViews();
            }
        });
        this.accountPickerDialog.show();
    }

    private void onStockItemClick(GroupingView.Item item) {
        int groupId = item.groupId;
        // Used as the dialog prefill when the current value is zero, so the field opens empty.
        Double empty = null;
        if (groupId == 4 && item.itemId == 1) {
            showAmountDialog(item.title, 0, 0, null, transaction.getPrice() != 0.0 ? Double.valueOf(transaction.getPrice()) : empty, new AmountDialog.AmountListener() {
                @Override
                public void onAmount(double value) {
                    // After each price or quantity change, the fee is recomputed from
                    // transaction.amount by calculateStockFee, replacing any fee typed earlier.
                    transaction.setPrice(Math.abs(value), true);
                    transaction.fee = calculateStockFee();
                    updateViews();
                }
            });
            return;
        }
        if (groupId == 4 && item.itemId == 2) {
            showAmountDialog(item.title, 0, 0, null, transaction.getQuantity() != 0.0 ? Double.valueOf(transaction.getQuantity()) : empty, new AmountDialog.AmountListener() {
                @Override
                public void onAmount(double value) {
                    transaction.setQuantity(Math.abs(value), true);
                    transaction.fee = calculateStockFee();
                    updateViews();
                }
            });
            return;
        }
        if (groupId == 4 && item.itemId == 3) {
            String title = item.title;
            double fee = transaction.fee;
            showAmountDialog(title, 0, 0, null, fee != 0.0 ? Double.valueOf(fee) : empty, new AmountDialog.AmountListener() {
                @Override
                public void onAmount(double value) {
                    // A typed fee is kept to two decimals and stays until the price or quantity
                    // changes again.
                    transaction.fee = DecimalUtils.roundScale(Math.abs(value), 2);
                    updateViews();
                }
            });
        }
    }

    private void initStockGroup() {
        groupingView.addItem(4, 1, joinText(account.investType.getActionName(this, isBuy), R.string.price), null, null, buildHint(R.string.price));
        // The quantity label uses the investType's own quantity name, while the hint uses the
        // stock-quantity text.
        groupingView.addItem(4, 2, joinText(account.investType.getActionName(this, isBuy), account.investType.getQuantityName(this)), null, null, buildHint(R.string.stock_quantity));
        groupingView.addItem(4, 3, joinText(account.investType.getActionName(this, isBuy), R.string.fee), null, null, buildHint(R.string.fee));
        groupingView.setGroupFooter(4, R.string.fee_help);
    }

    /**
     * Group 4 is expanded only for stocks. The price is shown with four decimals, and the quantity
     * and fee with two.
     */
    private void updateStockGroup() {
        boolean stock = account.isStock();
        if (!stock) {
            groupingView.collapseGroup(4);
        } else {
            groupingView.expandGroup(4);
        }
        this.groupingView.setItemValue(4, 1, transaction.getPrice() == 0.0 ? null : MoneyFormatter.formatNumber(Double.valueOf(transaction.getPrice()), 4));
        this.groupingView.setItemValue(4, 2, transaction.getQuantity() == 0.0 ? null : MoneyFormatter.formatNumber(Double.valueOf(transaction.getQuantity()), 2));
        double fee = transaction.fee;
        groupingView.setItemValue(4, 3, fee != 0.0 ? MoneyFormatter.formatNumber(Double.valueOf(fee), 2) : null);
    }

    /**
     * Order matters here. The new id must exist before any linked record refers to it. The
     * category is read from the trade type before applyQuickOut may change it. applyFundFee sets
     * the fee that addFeeIfNeeded reads. The remark needs the unmoved time, and the final
     * datePosted is copied into the fee and profit records.
     */
    private void save() {
        if (checkInput()) {
            return;
        }
        this.transaction.id = TransactionDao.newTransactionId(getBackupDatabase());
        // The category is looked up from the trade type, the transfer type and the account's
        // investType.
        transaction.categoryId = transaction.tradeType.getInvestCategory(this, getBackupDatabase(), this.transaction.type, account.investType).id;
        fillFromAccount();
        fillToAccount();
        applyFundFee();
        applyRemark();
        adjustTradeTime();
        applyQuickOut();
        TransactionDao.insert(getBackupDatabase(), this.transaction);
        addFeeIfNeeded();
        addProfitIfNeeded();
        refreshAll(true);
        finish();
    }

    /**
     * Builds an income record whose amount keeps the profit's sign. 95.0 is stored as INV_PROFIT,
     * and -12.5 is stored as INV_LOSS with amount -12.5. It copies currency, dates and an
     * action-plus-account-name note from the main transaction, has no account, and is linked to it
     * with the PL link type.
     */
    public final void addProfitTransaction(SQLiteDatabase database, double profit) {
        Transaction profitTransaction = new Transaction();
        profitTransaction.id = TransactionDao.newTransactionId(database);
        TransactionType type = profitTransaction.type = TransactionType.INCOME;
        TradeType tradeType;
        if (profit >= 0.0) {
            tradeType = TradeType.INV_PROFIT;
        } else {
            tradeType = TradeType.INV_LOSS;
        }
        profitTransaction.tradeType = tradeType;
        profitTransaction.categoryId = tradeType.getCategory(this, database, type).id;
        profitTransaction.amount = profit;
        profitTransaction.currencyCode = this.transaction.currencyCode;
        profitTransaction.checked = false;
        profitTransaction.note = joinText(account.investType.getActionName(this, isBuy), account.name);
        profitTransaction.datePosted = transaction.datePosted;
        profitTransaction.createTime = transaction.createTime;
        profitTransaction.source = SourceType.USER;
        TransactionDao.insert(database, profitTransaction);
        TransactionLinkDao.insert(database, new OperationRecord(database, this.transaction.id, profitTransaction.id, HandlingChargeType.PL));
    }

    public final void addProfitIfNeeded() {
        // Profit is booked only on sells of accounts with trackProfit set, and never for financial
        // products.
        if (account.trackProfit && !account.isFinancialProduct() && !isBuy) {
            double fee;
            double cost;
            double amount;
            double profit;
            if (this.account.isStock()) {
                fee = transaction.fee;
                // The cost comes from FeeCalculator for the trade time in milliseconds and the
                // sold quantity. With amount 1000, fee 5 and cost 900, the profit is 1000 − 5 −
                // 900 = 95.
                cost = FeeCalculator.calculateCost(this.account, transaction.datePosted * 1000L, transaction.getQuantity());
                amount = this.transaction.amount;
                profit = amount - fee - cost;
            } else if (!this.account.isFund() || this.transaction.isPending() || !isConfirmed()) {
                profit = 0.0;
            } else {
                fee = transaction.fee;
                cost = this.account.costPrice * transaction.getQuantity();
                amount = this.transaction.amount;
                profit = amount - fee - cost;
            }
            // The profit is rounded to cents. A result that is zero after rounding adds no record.
            double rounded = DecimalUtils.roundScale(profit, 2);
            if (!DecimalUtils.isZero(rounded)) {
                addProfitTransaction(getBackupDatabase(), rounded);
            }
        }
    }

    /**
     * Folds the fund fee into the stored amount and records it in transaction.fee. Once the fee is
     * folded in, feeRate is cleared.
     */
    public final void applyFundFee() {
        if (!account.isFund()) {
            return;
        }
        double fee = calculateFundFee();
        // A buy subtracts the fee: 1000 at rate 0.015 gives fee 15 and amount 985. A pending buy
        // changes only when the fee is positive.
        if (isBuy) {
            if (!transaction.isPending()) {
                transaction.amount -= fee;
                transaction.feeRate = 0.0;
            } else if (fee > 0.0) {
                transaction.amount -= fee;
                transaction.feeRate = 0.0;
            }
        } else if (!transaction.isPending()) {
            // A confirmed sell adds the fee back to the net amount. Price 1.2, quantity 1000 and
            // rate 0.005 give total 1200 and fee 6; the derived amount 1194 becomes 1200.
            transaction.amount = DecimalUtils.roundScale(transaction.amount + fee, 2);
            this.transaction.feeRate = 0.0;
        } else if (fee > 0.0) {
            this.transaction.feeRate = 0.0;
        }
        this.transaction.fee = fee;
    }

    /**
     * For funds in subscribe-time mode, the date moves to the account's confirm date and keeps the
     * time of day. If there is no confirm date but a net value exists, the transaction is marked
     * as not included. The result is stored in seconds.
     */
    public final void adjustTradeTime() {
        long time = getTradeTime();
        if (account.isFund() && isBySubTime) {
            DateTime confirmDate = account.getConfirmDate(new DateTime(time, true));
            if (confirmDate != null) {
                time = DateUtils.combineDateAndTime(confirmDate.toMillis(), time);
            } else if (getNetValue() != null) {
                transaction.included = false;
            }
        }
        transaction.datePosted = (int) (time / 1000L);
    }

    /**
     * Builds the remark from the trade time as entered, so it must run before adjustTradeTime
     * overwrites transaction.datePosted.
     */
    public final void applyRemark() {
        if (account.isFund()) {
            if (isBySubTime) {
                DateTime tradeDate = new DateTime(getTradeTime(), true);
                // With a confirm date known, the remark is built from the entered time. Otherwise
                // the account supplies a remark for the unconfirmed trade date.
                String remark = account.getConfirmDate(tradeDate) != null ? RemarkHelper.buildConfirmRemark(this, getTradeTime(), isBuy) : account.getUnconfirmedRemark(tradeDate);
                RemarkHelper.addRemark(transaction, remark);
                return;
            }
            // In confirm-date mode, the remark is built from the net value's date. Nothing is
            // added when no net value exists.
            DateTime netValue = getNetValue();
            if (netValue != null) {
                String remark = RemarkHelper.buildConfirmRemark(this, netValue.toMillis(), isBuy);
                RemarkHelper.addRemark(transaction, remark);
                return;
            }
        } else if (account.isFinancialProduct() && !isBuy && !quickOut) {
            DateTime arrivalDate = PriceRepository.getInstance().getArrivalDate(new DateTime(getTradeTime(), true));
            String remark = getString(R.string.arrival_date_format, MoneyFormatter.formatLongDate(this, arrivalDate.getDateMillis()));
            RemarkHelper.addRemark(transaction, remark);
        }
    }

    /**
     * Runs after the category has been assigned, so only the trade type changes for quick-out
     * sales.
     */
    public final void applyQuickOut() {
        if (account.isFinancialProduct() && !isBuy && quickOut) {
            transaction.tradeType = TradeType.NONE;
        }
    }

    /**
     * Only STOCK_BUY and STOCK_SELL carry a fee; any other trade type returns 0. Amount 10000 at
     * rate 0.0003 gives 3.00, raised to 5.0 unless noMinFee is set. Amount 50000 gives 15.00.
     */
    public final double calculateStockFee() {
        TradeType tradeType = transaction.tradeType;
        double rate;
        if (tradeType == TradeType.STOCK_BUY) {
            rate = account.buyFeeRate;
        } else {
            if (tradeType != TradeType.STOCK_SELL) {
                return 0.0;
            }
            rate = account.sellFeeRate;
        }
        double fee = DecimalUtils.roundScale(transaction.amount * rate, 2);
        // minimum fee of 5 unless the account has none
        if (fee < 5.0 && !account.noMinFee) {
            return 5.0;
        }
        return fee;
    }

    /**
     * Funds in subscribe-time mode use the account's subscription net value for the date; every
     * other case uses getNetValue. The result may be null, which callers treat as no net value.
     */
    public final DateTime getNetValue() {
        DateTime tradeDate = new DateTime(getTradeTime(), true);
        if (account.isFund() && isBySubTime) {
            return account.getSubscriptionNetValue(tradeDate);
        }
        return account.getNetValue(tradeDate);
    }

    /**
     * This mirrors the buy handler for group 6. Item 1 is the redeemed quantity, 2 flips the fee
     * mode, 3 is the fee, and 4 is the confirmed amount.
     */
    public final void onFundSellItemClick(GroupingView.Item item) {
        int groupId = item.groupId;
        if (groupId == 6 && item.itemId == 1) {
            showAmountDialog(item.title, 0, 0, null, transaction.getQuantity() == 0.0 ? null : Double.valueOf(transaction.getQuantity()), new AmountDialog.AmountListener() {
                @Override
                public void onAmount(double value) {
                    // A new quantity calls updateFundAmounts, which recomputes the amount through
                    // calculateRedeemAmount.
                    transaction.setQuantity(Math.abs(value), false);
                    updateFundAmounts();
                    updateViews();
                }
            });
            return;
        }
        if (groupId == 6 && item.itemId == 2) {
            this.byRate ^= true;
            updateFundAmounts();
            updateViews();
            return;
        }
        if (groupId == 6 && item.itemId == 3) {
            String title = item.title;
            if (byRate) {
                double feeRate = transaction.feeRate;
                // the rate is edited as a percentage
                showAmountDialog(title, 0, 0, null, feeRate == 0.0 ? null : Double.valueOf(feeRate * 100.0), new AmountDialog.AmountListener() {
                    @Override
                    public void onAmount(double value) {
                        // A typed 0.5 is stored as 0.005, which calculateFundFee and
                        // calculateRedeemAmount then multiply by the gross value.
                        transaction.feeRate = Math.abs(value) / 100.0;
                        updateFundAmounts();
                        updateViews();
                    }
                });
                return;
            }
            double fee = transaction.fee;
            showAmountDialog(title, 0, 0, null, fee == 0.0 ? null : Double.valueOf(fee), new AmountDialog.AmountListener() {
                @Override
                public void onAmount(double value) {
                    transaction.fee = Math.abs(value);
                    updateFundAmounts();
                    updateViews();
                }
            });
            return;
        }
        if (groupId == 6 && item.itemId == 4) {
            String title = item.title;
            double amount = transaction.amount;
            showAmountDialog(title, 0, 0, null, amount == 0.0 ? null : Double.valueOf(amount), new AmountDialog.AmountListener() {
                @Override
                public void onAmount(double value) {
                    // A typed confirmed amount is not recomputed here. The next quantity, fee,
                    // mode or date change overwrites it.
                    transaction.setAmount(Math.abs(value), false);
                    updateViews();
                }
            });
        }
    }

    public final void initFundSellGroup() {
        groupingView.addItem(6, 1, joinText(account.investType.getActionName(this, isBuy), R.string.quantity), null, null, buildHint(R.string.quantity));
        groupingView.addItem(6, 2, R.string.fee_mode, null, null, null);
        groupingView.addItem(6, 3, R.string.fee, null, null, null);
        groupingView.addItem(6, 4, joinText(R.string.confirmed, R.string.amount), null, null, buildHint(R.string.amount));
        groupingView.setGroupFooter(6, R.string.fee_help);
    }

    /**
     * Group 6 is expanded only for fund sells. The confirmed-amount item is hidden when no net
     * value exists, as in group 5.
     */
    public final void updateFundSellGroup() {
        if (account.isFund() && !isBuy) {
            this.groupingView.expandGroup(6);
        } else {
            this.groupingView.collapseGroup(6);
        }
        double quantity = transaction.getQuantity();
        groupingView.setItemValue(6, 1, quantity == 0.0 ? null : MoneyFormatter.formatNumber(Double.valueOf(transaction.getQuantity()), 2));
        CheckItem checkItem = new CheckItem(getString(R.string.fee_rate), getString(R.string.fee), this.byRate);
        this.groupingView.setItemValue(6, 2, checkItem);
        if (byRate) {
            groupingView.setItemText(6, 3, joinText(account.investType.getActionName(this, isBuy), R.string.fee_rate));
            this.groupingView.setItemHint(6, 3, buildHint(R.string.fee_rate));
            double feeRate = transaction.feeRate;
            groupingView.setItemValue(6, 3, feeRate == 0.0 ? null : MoneyFormatter.formatPercent(feeRate, 2, false));
        } else {
            groupingView.setItemText(6, 3, joinText(account.investType.getActionName(this, isBuy), R.string.fee));
            this.groupingView.setItemHint(6, 3, buildHint(R.string.fee));
            double fee = transaction.fee;
            groupingView.setItemValue(6, 3, fee == 0.0 ? null : MoneyFormatter.formatNumber(Double.valueOf(fee), 2));
        }
        DateTime netValue = getNetValue();
        if (netValue == null) {
            groupingView.hideItem(6, 4);
            return;
        }
        groupingView.showItem(6, 4);
        double amount = transaction.amount;
        groupingView.setItemValue(6, 4, amount != 0.0 ? MoneyFormatter.formatNumber(Double.valueOf(amount), 2) : null);
    }

    /**
     * transaction.datePosted is held in seconds, and this returns milliseconds.
     */
    public final long getTradeTime() {
        return transaction.datePosted * 1000L;
    }

    /**
     * Before 15:00 the current time is used. At 16:30 the default becomes 14:00:00 the same day,
     * which falls before the 15:00 split that updateTimeGroup uses for its close label.
     */
    public final int getDefaultTradeTime() {
        long currentTimeMillis = System.currentTimeMillis();
        DateTime now = new DateTime(currentTimeMillis, true);
        // from 15:00 on, default to 14:00 of the same day
        return (int) (now.hour < 15 ? currentTimeMillis / 1000L : now.withTime(14, 0, 0) / 1000L);
    }

    /**
     * Returns 0 for non-funds and the typed fee in fixed mode. A buy applies the rate to the
     * amount. A sell applies it to the rounded price × quantity: 1000 units at 1.2 with rate 0.005
     * gives 6.00.
     */
    public final double calculateFundFee() {
        if (!account.isFund()) {
            return 0.0;
        }
        if (!byRate) {
            return this.transaction.fee;
        }
        if (isBuy) {
            return DecimalUtils.roundScale(transaction.feeRate * transaction.amount, 2);
        }
        double total = DecimalUtils.roundScale(transaction.getPrice() * this.transaction.getQuantity(), 2);
        return DecimalUtils.roundScale(this.transaction.feeRate * total, 2);
    }

    /**
     * Returns 0 unless the trade is FUND_REDEEM with positive quantity and price. 1000 units at
     * 1.2345 give gross 1234.50, a rate of 0.005 gives fee 6.17, and the result is 1228.33.
     */
    public final double calculateRedeemAmount() {
        if (transaction.tradeType != TradeType.FUND_REDEEM) {
            return 0.0;
        }
        double quantity = transaction.getQuantity();
        double price = this.transaction.getPrice();
        if (!(quantity <= 0.0) && !(price <= 0.0)) {
            double total = DecimalUtils.roundScale(price * quantity, 2);
            return DecimalUtils.roundScale(total - (byRate ? DecimalUtils.roundScale(transaction.feeRate * total, 2) : DecimalUtils.roundScale(transaction.fee, 2)), 2);
        }
        return 0.0;
    }

    /**
     * Returns 0 unless the trade is FUND_SUB with a positive price. Amount 1000 at rate 0.015
     * gives fee 15, and at price 1.25 the quantity is 985 / 1.25 = 788.00.
     */
    public final double calculateSubscribeQuantity() {
        if (transaction.tradeType != TradeType.FUND_SUB) {
            return 0.0;
        }
        double price = transaction.getPrice();
        if (price <= 0.0) {
            return 0.0;
        }
        double fee = byRate ? DecimalUtils.roundScale(transaction.feeRate * transaction.amount, 2) : DecimalUtils.roundScale(transaction.fee, 2);
        return DecimalUtils.roundScale((this.transaction.amount - fee) / price, 2);
    }

    /**
     * The same direction rule as updateAccountGroup: a buy returns outAccount and a sell returns
     * inAccount.
     */
    public final Account getCashAccount() {
        if (isBuy) {
            return transaction.outAccount;
        }
        return transaction.inAccount;
    }

    /**
     * Non-funds and trade dates after today are never confirmed. Otherwise subscribe-time mode
     * needs a confirm date from the account, and confirm-date mode needs a net value.
     */
    public final boolean isConfirmed() {
        if (!account.isFund()) {
            return false;
        }
        DateTime now = new DateTime(System.currentTimeMillis());
        DateTime tradeDate = new DateTime(getTradeTime(), true);
        if (tradeDate.compareDate(now) > 0) {
            return false;
        }
        if (isBySubTime) {
            return account.getConfirmDate(tradeDate) != null;
        }
        return getNetValue() != null;
    }

    /**
     * Non-fund accounts keep their typed price. For funds, the price becomes the net value, or 0
     * when none exists, and the derived quantity or amount follows.
     */
    public final void updateNetValue() {
        if (!account.isFund()) {
            return;
        }
        DateTime netValue = getNetValue();
        transaction.setPrice(netValue == null ? 0.0 : netValue.value, false);
        updateFundAmounts();
    }

    /**
     * A buy recomputes the quantity and a sell recomputes the amount. Either result replaces a
     * value typed earlier into group 5 item 4 or group 6 item 4.
     */
    public final void updateFundAmounts() {
        if (!account.isFund()) {
            return;
        }
        if (isBuy) {
            transaction.setQuantity(calculateSubscribeQuantity(), false);
            return;
        }
        transaction.setAmount(calculateRedeemAmount(), false);
    }

    public final void setTradeDate(DateTime date) {
        setTradeTimeMillis(DateUtils.combineDateAndTime(date.getDateMillis(), getTradeTime()));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_add_stock_transaction);
        initData(bundle);
        initView();
    }

    @Override
    public void onDestroy() {
        // The picker is dismissed and dropped so it does not outlive the activity.
        super.onDestroy();
        AccountSelectDialog dialog = this.accountPickerDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.accountPickerDialog = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // These keys match the ones initData reads back. The transaction is stored only when it
        // exists.
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            if (transaction != null) {
                bundle.putSerializable("t", transaction);
            }
            bundle.putBoolean("isBySubTime", isBySubTime);
            bundle.putBoolean("quickOut", quickOut);
            bundle.putBoolean("byRate", byRate);
        }
    }

    /**
     * The seconds are set to zero and the date is kept.
     */
    public final void setTradeTimeOfDay(int hourOfDay, int minute) {
        setTradeTimeMillis(new DateTime(getTradeTime()).withTime(hourOfDay, minute, 0));
    }

    /**
     * The time is truncated to whole seconds and narrowed to int, the unit datePosted uses
     * everywhere here.
     */
    public final void setTradeTimeMillis(long millis) {
        transaction.datePosted = (int) (millis / 1000L);
    }

    /**
     * Books the fee as an expense with a negative amount, so a fee of 5 is stored as -5. It is
     * charged to the cash account, or to account id -1 when none was picked. It is included in
     * totals and linked to the main transaction with the HANDING_CHARGE type.
     */
    public final void addFeeTransaction(SQLiteDatabase database, double fee) {
        Transaction feeTransaction = new Transaction();
        feeTransaction.id = TransactionDao.newTransactionId(getBackupDatabase());
        TransactionType type = feeTransaction.type = TransactionType.EXPENSE;
        feeTransaction.categoryId = (feeTransaction.tradeType = TradeType.INV_FEE).getCategory(this, database, type).id;
        feeTransaction.amount = -fee;
        feeTransaction.currencyCode = this.transaction.currencyCode;
        feeTransaction.checked = false;
        feeTransaction.note = joinText(account.investType.getActionName(this, isBuy), account.name);
        feeTransaction.datePosted = transaction.datePosted;
        feeTransaction.createTime = transaction.createTime;
        Account cashAccount = getCashAccount();
        if (cashAccount != null) {
            feeTransaction.accountId = cashAccount.id;
            feeTransaction.accountCurrencyCode = cashAccount.remark;
        } else {
            feeTransaction.accountId = -1L;
            feeTransaction.accountCurrencyCode = null;
        }
        feeTransaction.source = SourceType.USER;
        feeTransaction.included = true;
        TransactionDao.insert(database, feeTransaction);
        TransactionLinkDao.insert(database, new OperationRecord(database, this.transaction.id, feeTransaction.id, HandlingChargeType.HANDING_CHARGE));
    }

    /**
     * Financial products never get a fee record, and a fee of zero or less adds none. Stock fees
     * come from group 4, and fund fees are set by applyFundFee during save.
     */
    public final void addFeeIfNeeded() {
        if (account.isFinancialProduct() || transaction.fee <= 0.0) {
            return;
        }
        addFeeTransaction(getBackupDatabase(), transaction.fee);
    }
}
