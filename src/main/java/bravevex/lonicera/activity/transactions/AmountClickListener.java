/*
 * Opens amount entry when the refund screen's amount row is tapped. The discount kind uses the
 * activity's own checked-amount dialog. Every other kind uses a generic amount dialog whose result
 * goes to AmountDialogListener.
 */
package bravevex.lonicera.activity.transactions;


import bravevex.lonicera.R;
import android.view.View;

import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.model.HandlingChargeType;

public class AmountClickListener extends ThrottledClickListener {


    public final RefundActivity activity;

    public AmountClickListener(RefundActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onThrottledClick(View v) {
        if (activity.type == HandlingChargeType.DISCOUNT) {
            activity.showAmountDialog();
            return;
        }
        // The prefill is null when no amount is set, so the field starts empty. A handling charge
        // is stored negated, so it is flipped back for display: a stored -5 prefills as 5.
        activity.showAmountDialog(R.string.amount, 0, 0, R.string.input_unknown_hint,
                activity.amount == 0 ? null :
                        (activity.type == HandlingChargeType.HANDING_CHARGE ?
                                -activity.amount : activity.amount),
                new AmountDialogListener(this));
    }

}
