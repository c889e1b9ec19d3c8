/*
 * Takes the number typed into the generic amount dialog and fixes its sign according to the
 * activity's adjustment kind. It writes the result straight into RefundActivity.amount and
 * refreshes the amount text. The activity is reached through the click listener that created this
 * listener. The PL kind keeps the typed value unchanged.
 */
package bravevex.lonicera.activity.transactions;


import bravevex.lonicera.R;
import bravevex.lonicera.widget.AmountDialog;

import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.model.HandlingChargeType;
import bravevex.lonicera.model.TransactionType;

public class AmountDialogListener implements AmountDialog.AmountListener {
    public final AmountClickListener clickListener;

    public AmountDialogListener(AmountClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onAmount(double amount) {
        RefundActivity activity = clickListener.activity;
        activity.amount = amount;
        // A refund takes the sign opposite to income: on an income transaction, 30 becomes -30; on
        // any other type, 30 or -30 becomes 30.
        if (activity.type == HandlingChargeType.REFUND) {
            if (activity.transaction.type == TransactionType.INCOME) {
                activity.amount = -Math.abs(activity.amount);
            } else {
                activity.amount = Math.abs(activity.amount);
            }
        } else if (activity.type == HandlingChargeType.HANDING_CHARGE) {
            // Negated without abs, so an entry of 5 is stored as -5. AmountClickListener negates
            // it again when it prefills the dialog.
            activity.amount = -activity.amount;
        } else if (activity.type == HandlingChargeType.SPLIT) {
            // A split follows the sign of the original transaction. With an original of -100, an
            // entry of 30 becomes -30.
            if (activity.transaction.amount >= 0) {
                activity.amount = Math.abs(activity.amount);
            } else {
                activity.amount = -Math.abs(activity.amount);
            }
            // The magnitude is capped at the original's. With an original of -100, an entry of 150
            // becomes -150, which exceeds the original, so it is replaced by -100 and a toast
            // shows the limit.
            if (Math.abs(activity.amount) > Math.abs(activity.transaction.amount)) {
                activity.amount = activity.transaction.amount;
                activity.showToast(activity.getString(R.string.cannot_larger_than_origin_amount,
                        MoneyFormatter.formatNumber(activity.amount, 2)));
            }
        } else if (activity.type == HandlingChargeType.DISCOUNT) {
            // The discount branch stores a non-negative value, matching the abs() in
            // RefundActivity.showAmountDialog.
            activity.amount = Math.abs(activity.amount);
        }
        // Runs for every kind, so the row always shows the normalized value with two decimals.
        activity.amountText.setText(MoneyFormatter.formatNumber(activity.amount, 2));
    }
}
