/*
 * Creates or edits a recurring investment or transfer plan that pays into one account. The account
 * comes from the "account" intent extra. The plan is restored from saved state under "ct",
 * otherwise taken from the "ct" intent extra when editing, otherwise built with defaults. Group 1
 * of the view holds the schedule (start, cycle, count), group 5 the amount and optional fee rate,
 * and group 8 the source account and note. Clicks go to three handlers that edit the plan and call
 * refreshItems. Saving checks the amount, copies account ids and names onto the plan, then inserts
 * it with a new id and category or updates it.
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
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.model.DateTime;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.model.RecurringTransaction;
import bravevex.lonicera.data.dao.CycleTransactionDao;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.widget.OptionDialog;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.model.TransactionType;

/**
 * 添加定投计划、定期投资计划、转账计划
 */
public class AddFundPlanActivity extends TitleActivity {

    /**
     * 账户
     */
    public Account account;
    /**
     * 计划
     */
    public RecurringTransaction plan;

    /**
     * Items are added once in initView and are addressed later by group and item id.
     */
    public GroupingView groupingView;
    /**
     * Each of these two dialog fields lets a fresh dialog replace an older one, and lets onDestroy
     * dismiss whichever is still open.
     */
    public AccountSelectDialog accountDialog;
    public OptionDialog periodDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grouping);
        initPlan(savedInstanceState);
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.accountDialog != null) {
            this.accountDialog.dismiss();
            this.accountDialog = null;
        }
        if (this.periodDialog != null) {
            this.periodDialog.dismiss();
            this.periodDialog = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (this.plan != null) {
                // The key "ct" is shared with the intent extra that initPlan reads.
                outState.putSerializable("ct", this.plan);
            }
        }
    }

    private void initPlan(Bundle savedInstanceState) {
        this.account = (Account) getIntent().getSerializableExtra("account");
        // Saved state wins over the intent, so unsaved edits survive recreation. If nothing was
        // saved, an edit request supplies its plan through the intent.
        if (savedInstanceState != null) {
            this.plan = (RecurringTransaction) savedInstanceState.getSerializable("ct");
        } else {
            this.plan = (RecurringTransaction) getIntent().getSerializableExtra("ct");
        }
        if (this.plan == null) {
            this.plan = new RecurringTransaction();
            // Defaults for a new plan: a transfer whose trade type comes from the account's
            // investType.
            this.plan.type = TransactionType.TRANSFER;
            this.plan.tradeType = account.investType.getTradeType(true);
            //转入币种
            if (TextUtils.isEmpty(plan.currencyCode = account.remark)) {
                this.plan.currencyCode = getCurrentCurrencyCode();
            }
            //交易时间
            this.plan.datePosted = (int) (new DateTime(System.currentTimeMillis()).atTime(9, 10, 0) / 1000);
            this.plan.createTime = (int) (System.currentTimeMillis() / 1000);
            // Repeats monthly for 12 periods, with the fee rate taken from the account's buy fee
            // rate.
            this.plan.cycle = RecurringTransaction.Cycle.MONTH;
            this.plan.maxCount = 12;
            this.plan.feeRate = account.buyFeeRate;
        }
        // A stored plan keeps only the source account's id, so the account is looked up here to
        // show its name and fill the picker's value.
        if (plan.outAccountId > 0) {
            plan.outAccount = AccountDao.findById(getBackupDatabase(), plan.outAccountId);
        }
    }

    private void initView() {
        super.getTitleView().setBackEnabled(false);
        // Any positive plan id means an existing plan, so the title says edit instead of add.
        int action = plan.id <= 0 ? R.string.add : R.string.edit;
        String title = joinText(action, R.string.fund_plan);
        super.setTitleText(title);

        String saveText = getString(R.string.save);
        ImageView save = super.addIconAction(R.drawable.ic_save, 0, null, saveText);
        save.setPadding(DensityUtils.dpToPx(AddFundPlanActivity.this, 16.0F), 0, DensityUtils.dpToPx(AddFundPlanActivity.this, 16.0F), 0);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFundPlan();
            }
        });
        save.setColorFilter(getResources().getColor(R.color.title_icon));

        groupingView = findViewById(R.id.grouping_view);
        groupingView.setActivity(this);
        groupingView.setShowHelp(true);
        groupingView.setSwitchNotChanged(true);
        // The setup calls fix which items exist, and they must run before the first refreshItems.
        setupScheduleItems();
        setupAmountItems();
        setupOptionItems();

        groupingView.setOnGroupingItemClickListener(new GroupingView.OnGroupingItemClickListener() {
            @Override
            public void onItemClick(GroupingView.Item item) {
                handleScheduleClick(item);
                handleAmountClick(item);
                handleOptionClick(item);
            }
        });
        refreshItems();
    }

    private void refreshItems() {
        updateScheduleValues();
        updateAmountValues();
        updateOptionValues();
        groupingView.render();
    }

    /**
     * Validation runs before anything is written, so an invalid amount leaves the database
     * untouched.
     */
    private void saveFundPlan() {
        boolean hasError = hasInputError();
        if (hasError) {
            return;
        }

        // Account ids and names are copied onto the plan only at save time, from the objects
        // chosen on screen.
        applyAccount();
        applyLinkedPlan();
        // Only a new plan gets an id and a category; an update keeps the category it already has.
        if (plan.id <= 0) {
            plan.id = CycleTransactionDao.generateId(getBackupDatabase());
            Category settlement = plan.tradeType.getCategory(this, getBackupDatabase(), plan.type);
            plan.categoryId = settlement.id;
            plan.categoryName = settlement.getDisplayName();
            CycleTransactionDao.insert(getBackupDatabase(), plan);
        } else {
            CycleTransactionDao.update(getBackupDatabase(), plan);
        }

        showToastRes(R.string.saved);
        refreshAll(true);
        finish();
    }

    private boolean hasInputError() {
        String amountError = null;
        // The amount is the only field checked; a zero or negative value blocks the save.
        if (plan.amount <= 0) {
            amountError = formatError(joinText(R.string.fund_plan, R.string.amount));
        }

        String error = TextUtils.isEmpty(amountError) ? null : amountError;
        if (!TextUtils.isEmpty(error)) {
            String title = getString(R.string.error);
            showMessageDialog(title, StringUtils.fromHtml(error));
            return true;
        }
        return false;
    }

    public final void applyAccount() {
        // This screen's account is always the receiving side of the plan.
        plan.inAccountId = account.id;
        plan.inAccountName = account.name;
    }

    public final void applyLinkedPlan() {
        // If no source account was picked, the plan keeps its previous source id and name.
        if (plan.outAccount != null) {
            plan.outAccountId = plan.outAccount.id;
            plan.outAccountName = plan.outAccount.name;
        }
    }

    private String formatError(Object errorFormat) {
        return formatText(R.string.input_format, StringUtils.toText(this, errorFormat));
    }

    private String formatHint(Object hintFormat) {
        return formatText(R.string.select_format, StringUtils.toText(this, hintFormat));
    }

    private void showAccountPicker() {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        accountDialog = new AccountSelectDialog(AddFundPlanActivity.this, getBackupDatabase());
        accountDialog.setOnAccountSelectListener(new AccountSelectDialog.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(Account linkedAccount) {
                plan.outAccount = linkedAccount;
                refreshItems();
            }
        });
        accountDialog.show();
    }

    public final void setupAmountItems() {
        /** 定期投资（转账）存入金额*/
        String amountText = joinText(R.string.fund_plan, R.string.amount);
        String amountHint = formatError(R.string.amount);
        groupingView.addItem(5, 1, amountText, null, null, amountHint);

        // The fee-rate item exists only for accounts with a fee rate; updateAmountValues uses the
        // same test before setting its value. Other security accounts get a different help text
        // for the group.
        if (account.hasFeeRate()) {
            String incomeTax = joinText(R.string.fund_plan, R.string.fee_rate);
            String incomeHint = formatError(R.string.fee_rate);
            groupingView.addItem(5, 2, incomeTax, null, null, incomeHint);
            groupingView.setGroupTitle(5, R.string.fee_rate_help);
        } else if (account.isSecurity()) {
            groupingView.setGroupTitle(5, R.string.fund_plan_help);
        }
    }

    public final void updateAmountValues() {
        /** 定期投资（转账）存入金额*/
        String amountValue = plan.amount == 0 ? null : MoneyFormatter.formatNumber(plan.amount, 2);
        groupingView.setItemValue(5, 1, amountValue);

        if (account.hasFeeRate()) {
            // The fee rate is stored as a fraction and shown as a percentage with 2 decimals.
            String incomeValue = plan.feeRate == 0 ? null : MoneyFormatter.formatPercent(plan.feeRate, 2, false);
            groupingView.setItemValue(5, 2, incomeValue);
        }
    }

    public final void setupScheduleItems() {
        /** 交易开始日期*/
        groupingView.addItem(1, 1, R.string.start_date, null, null, null);
        /** 定期*/
        String periodText = joinText(R.string.fund_plan, R.string.period);
        groupingView.addItem(1, 2, periodText, null, null, null);
        /** 期数*/
        String recurrentText = joinText(R.string.fund_plan, R.string.period_count);
        groupingView.addItem(1, 3, recurrentText, null, null, null);

        groupingView.setGroupTitle(1, R.string.schedule_help);
    }

    public final void updateScheduleValues() {
        /** 交易日期*/
        String dateText = MoneyFormatter.formatLongDate(this, plan.datePosted * 1000L);
        String dateTimeText = dateText + "  " + MoneyFormatter.formatTime(plan.datePosted * 1000L);
        groupingView.setItemValue(1, 1, dateTimeText);
        /** 定期*/
        groupingView.setItemValue(1, 2, plan.cycle.getLabel(this));
        /** 期数*/
        groupingView.setItemValue(1, 3, getString(R.string.times_format, String.valueOf(plan.maxCount)));
    }

    private void setupOptionItems() {
        /** 转出账户*/
        groupingView.addItem(8, 1, R.string.out_account, null, null, formatHint(R.string.account));
        /** 备注*/
        String description = joinText(R.string.transaction, R.string.note);
        groupingView.addItem(8, 2, description, null, null, R.string.note_hint);
    }

    private void updateOptionValues() {
        /** 转出账户*/
        groupingView.setItemValue(8, 1, plan.outAccount != null ? plan.outAccount.name : null);
        /** 备注*/
        groupingView.setItemValue(8, 2, plan.note);
    }

    public final void handleScheduleClick(GroupingView.Item item) {
        /** 交易日期*/
        if (item.groupId == 1 && item.itemId == 1) {
            showDateDialog(null, new DateTime(plan.datePosted * 1000L), new SingleDateDialog.OnDateSetListener() {
                @Override
                public void onDateSet(SingleDateDialog dialog, int year, int month, int dayOfMonth) {
                    // Keeps the plan's time of day while moving it to the picked date. A time
                    // picker then opens to set the hour and minute.
                    plan.datePosted = (int) (DateUtils.combineDateAndTime(new DateTime(year, month, dayOfMonth).toMillis(), plan.datePosted * 1000L) / 1000);
                    refreshItems();
                    AddFundPlanActivity.this.showTimeDialog(null, plan.datePosted * 1000L, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            plan.datePosted = (int) (new DateTime(plan.datePosted * 1000L).atTime(hourOfDay, minute, 0) / 1000);
                            refreshItems();
                        }
                    });
                }
            });
        } else if (item.groupId == 1 && item.itemId == 2) {
            showPeriodDialog();
        } else if (item.groupId == 1 && item.itemId == 3) {
            // Asks for a count between 1 and 366; the double result is cast to int, which drops
            // any fraction.
            showNumberDialog(item.title, 1, 366, plan.maxCount, new AmountDialog.AmountListener() {
                @Override
                public void onAmount(double amount) {
                    plan.maxCount = (int) amount;
                    refreshItems();
                }
            });
        }
    }

    public final void showPeriodDialog() {
        if (periodDialog != null) {
            periodDialog.dismiss();
        }
        periodDialog = new OptionDialog(this);
        periodDialog.setTitle(R.string.choose_period);
        // Adds one option for each Cycle constant, in declaration order.
        final RecurringTransaction.Cycle[] periods = RecurringTransaction.Cycle.values();
        for (int i = 0; i < periods.length; i++) {
            // A final copy of the loop index lets each listener refer to its own constant.
            final int callbackIndex = i;
            periodDialog.addOption(periods[i].getLabel(AddFundPlanActivity.this), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    plan.cycle = periods[callbackIndex];
                    refreshItems();
                }
            });
        }
        periodDialog.setCancelable(true);
        periodDialog.setCanceledOnTouchOutside(true);
        periodDialog.show();
    }

    private void handleAmountClick(GroupingView.Item item) {
        /** 转账存入金额*/
        if (item.groupId == 5 && item.itemId == 1) {
            showAmountDialog(item.title, 0, 0, null, plan.amount == 0 ? null : Double.valueOf(plan.amount), new AmountDialog.AmountListener() {
                @Override
                public void onAmount(double amount) {
                    // The sign is dropped before the amount is stored.
                    plan.setAmount(Math.abs(amount), false);
                    refreshItems();
                }
            });
        } else if (item.groupId == 5 && item.itemId == 2) {
            String taxTitle = item.title;
            double taxRate = plan.feeRate;
            // Converts between the stored fraction and the percentage typed in: 0.0015 is shown as
            // 0.15, and an entry of 0.15 is stored as 0.0015.
            showAmountDialog(taxTitle, 0, 0, null, plan.feeRate == 0 ? null : Double.valueOf(taxRate * 100), new AmountDialog.AmountListener() {
                @Override
                public void onAmount(double amount) {
                    plan.feeRate = Math.abs(amount) / 100;
                    refreshItems();
                }
            });
        }
    }

    private void handleOptionClick(GroupingView.Item item) {
        /** 转出账户*/
        if (item.groupId == 8 && item.itemId == 1) {
            showAccountPicker();
        } else if (item.groupId == 8 && item.itemId == 2) {
            /** 备注*/
            showTextInputDialog(item.title, 1024, plan.note, null, new EditDialog.TextInputListener() {
                @Override
                public void onInput(String value) {
                    plan.note = value;
                    refreshItems();
                }
            });
        }
    }
}
