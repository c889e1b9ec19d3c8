/*
 * Extends the transaction editor base with rows and dialogs for recurring transactions: start
 * date, repeat cycle, repeat count, and a fixed handling charge. Each row pairs a click listener,
 * which opens a dialog, with an AttrClickListener that writes the row's display text from the
 * transaction. Dialog choices write directly into the transaction, cast to RecurringTransaction,
 * and then call onActivityReady(). These casts need the editor's transaction to be a
 * RecurringTransaction; any other type throws ClassCastException.
 */
package bravevex.lonicera.activity.cycle;

import android.text.TextUtils;
import android.view.View;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.transactions.add.AttrClickListener;
import bravevex.lonicera.activity.transactions.add.AttrItem;
import bravevex.lonicera.activity.transactions.add.TransactionAddFragment;
import bravevex.lonicera.activity.transactions.add.ValueClearer;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.RecurringTransaction;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.AmountCheckedDialog;
import bravevex.lonicera.widget.ListDialog;

/**
 * 添加周期交易碎片页面的基类
 *
 */
public class CycleTransactionEditFragment extends TransactionAddFragment {

    /**
     * Held so each can be dismissed when reopened and in onDestroyView().
     */
    private ListDialog repeatTimesDialog;
    private ListDialog repeatCycleDialog;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (repeatTimesDialog != null) {
            repeatTimesDialog.dismiss();
        }

        if (repeatCycleDialog != null) {
            repeatCycleDialog.dismiss();
        }
    }

    //创建开始时间属性
    protected AttrItem createStartDateAttr() {
        AttrItem startDateAttr = new AttrItem(getContext(), transaction, true, false, true);
        startDateAttr.setName(R.string.app_start_date);
        startDateAttr.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
        startDateAttr.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attr, Transaction transaction) {
                // datePosted is multiplied by 1000 before formatting. The 1000L literal keeps the
                // product in long arithmetic, so a large value cannot overflow int.
                attr.setValue(MoneyFormatter.formatDate(getContext(), transaction.datePosted * 1000L));
            }
        });
        return startDateAttr;
    }

    //创建重复周期属性
    protected AttrItem createRepeatCycleAttr() {
        AttrItem cycleAttr = new AttrItem(getContext(), transaction, true, false, true);
        cycleAttr.setName(R.string.cycle_repeat_cycle);
        cycleAttr.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatCycleDialog();
            }
        });
        cycleAttr.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attr, Transaction transaction) {
                // The row shows the label of the currently selected cycle, taken from the same
                // getLabel used to build the dialog's entries.
                RecurringTransaction recurringTransaction = (RecurringTransaction) transaction;
                attr.setValue(recurringTransaction.cycle.getLabel(getContext()));
            }
        });
        return cycleAttr;
    }

    //创建重次次数属性
    protected AttrItem createRepeatTimesAttr() {
        AttrItem timesAttr = new AttrItem(getContext(), transaction, true, false, true);
        timesAttr.setName(R.string.cycle_repeat_times);
        timesAttr.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRepeatTimesDialog();
            }
        });
        timesAttr.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attr, Transaction transaction) {
                RecurringTransaction recurringTransaction = (RecurringTransaction) transaction;
                // The displayed text is cycle_times_of formatted with maxCount, the same text used
                // for each entry in the repeat-count dialog.
                attr.setValue(getResources().getString(R.string.cycle_times_of, String.valueOf(recurringTransaction.maxCount)));
            }
        });
        return timesAttr;
    }

    /**
     * Overrides the base charge row so that it edits the recurring item's fixed charge, held in
     * fixedAmount and amount2, instead of a one-off transaction.
     */
    @Override
    protected AttrItem createChargeAttr() {
        AttrItem chargeAttr = new AttrItem(getContext(), transaction, false, false, false);
        chargeAttr.setName(getContext().getString(R.string.app_handling_charge));
        chargeAttr.setHint(R.string.app_no_handling_charge);
        chargeAttr.setValueClearer(new ValueClearer() {
            @Override
            public void clear(Transaction transaction) {
                RecurringTransaction recurringTransaction = (RecurringTransaction) transaction;
                recurringTransaction.fixedAmount = false;
                recurringTransaction.amount2 = 0;
                attrListView.refresh();
            }
        });
        chargeAttr.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attrListView.refresh();
                showHandlingChargeDialog();
            }
        });
        chargeAttr.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attr, Transaction transaction) {
                RecurringTransaction recurringTransaction = (RecurringTransaction) transaction;
                String value;
                // There are three cases. With no fixed charge, null shows the hint. If a base
                // currency is set, differs from the transaction currency ignoring case, and the
                // rate is zero or more, the converted amount is shown. Otherwise the amount is
                // shown with the symbol of the transaction's currency.
                if (!recurringTransaction.fixedAmount) {
                    value = null;
                } else if (!TextUtils.isEmpty(transaction.baseCurrencyCode) && !transaction.currencyCode.equalsIgnoreCase(transaction.baseCurrencyCode) && transaction.baseRate >= 0) {//换算基币金额
                    value = formatConvertedAmount(transaction.currencyCode, recurringTransaction.amount2, transaction.baseCurrencyCode, transaction.baseRate);
                } else {
                    value = MoneyFormatter.format(getContext(), (recurringTransaction.amount2), 2, CurrencyRepository.getByCode(getContext(), transaction.currencyCode).symbol);
                }
                attr.setValue(value);
            }
        });
        return chargeAttr;
    }

    //显示固定手续费对话框
    private void showHandlingChargeDialog() {
        // Nothing opens when the fragment has no activity or the activity is finishing, since the
        // dialog needs a live activity.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (chargeDialog != null) {
            chargeDialog.dismiss();
        }

        chargeDialog = new AmountCheckedDialog((BaseActivity) getActivity());
        chargeDialog.setTitle(R.string.app_handling_charge);
        chargeDialog.setTrueText(R.string.trans_charge_from_out);
        chargeDialog.setFalseText(R.string.trans_charge_from_in);
        chargeDialog.setEmptyMessageRes(R.string.trans_charge_input_null_hint);

        final RecurringTransaction recurringTransaction = (RecurringTransaction) transaction;
        // The check state comes from enabled. An existing charge is shown as a positive value
        // rounded to 6 decimal places, so an amount2 of -2.5 shows as 2.5.
        chargeDialog.setChecked(recurringTransaction.enabled);
        if (recurringTransaction.amount2 != 0) {
            chargeDialog.setAmount(DecimalUtils.roundToPrecision(Math.abs(recurringTransaction.amount2), 6));
        }

        chargeDialog.setListener(new AmountCheckedDialog.AmountCheckedListener() {
            @Override
            public void onAmountChecked(double amount, boolean checked) {
                // Users who are not premium are sent to the membership page, and the entered
                // amount is not stored.
                if (!getSettings().isPremium()) {
                    ActivityNavigator.openVipMember(getActivity());
                    return;
                }

                recurringTransaction.fixedAmount = true;
                // The charge is always stored as a negative value, so entering 3 or -3 both give
                // -3. enabled records which of the two options the user picked.
                recurringTransaction.amount2 = -Math.abs(amount);
                recurringTransaction.enabled = checked;
                onActivityReady();
            }
        });

        chargeDialog.show();
    }

    private void showRepeatCycleDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (repeatCycleDialog != null) {
            repeatCycleDialog.dismiss();
        }

        repeatCycleDialog = new ListDialog(getActivity());
        repeatCycleDialog.setTitle(R.string.cycle_repeat_cycle);

        // There is one entry per Cycle constant, in declaration order. Each listener captures its
        // own index, so tapping an entry sets that entry's constant.
        final RecurringTransaction.Cycle[] cycles = RecurringTransaction.Cycle.values();
        for (int i = 0; i < cycles.length; i++) {
            final int index = i;
            repeatCycleDialog.add(cycles[index].getLabel(getContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RecurringTransaction) transaction).cycle = cycles[index];
                    onActivityReady();
                }
            });
        }
        repeatCycleDialog.setCancelable(true);
        repeatCycleDialog.setCanceledOnTouchOutside(true);
        repeatCycleDialog.show();
    }

    private void showRepeatTimesDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (repeatTimesDialog != null) {
            repeatTimesDialog.dismiss();
        }

        repeatTimesDialog = new ListDialog(getActivity());
        repeatTimesDialog.setTitle(R.string.cycle_repeat_times);

        // The options run from 1 to 366 runs. Position i-1 holds the option for i runs.
        for (int i = 1; i <= 366; i++) {
            final int times = i;
            repeatTimesDialog.add(getResources().getString(R.string.cycle_times_of, Integer.valueOf(i)), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecurringTransaction recurringTransaction = (RecurringTransaction) transaction;
                    recurringTransaction.maxCount = times;
                    onActivityReady();
                }
            });
        }

        // The current count is preselected by position. Example: maxCount 12 selects position 11,
        // which is the "12" option.
        if (transaction != null) {
            RecurringTransaction recurringTransaction = (RecurringTransaction) transaction;
            repeatTimesDialog.setSelection(recurringTransaction.maxCount - 1);
        }

        repeatTimesDialog.show();
    }
}
