/*
 * Validates the edit form on the activity, then either updates the edited bill or saves a new one,
 * choosing by billId.
 */
package bravevex.lonicera.activity.billreminder;

import android.view.View;

/**
 * 保存按钮：输入合法时保存，新账单添加，已有账单更新
 */
class SaveBillClickListener implements View.OnClickListener {
    private final BrEditActivity activity;

    SaveBillClickListener(BrEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Nothing is saved when validation fails.
        if (!activity.validateInput()) {
            return;
        }
        // A positive billId marks an existing bill; zero or a negative id means a new one.
        if (activity.billId > 0) {
            activity.updateBill();
        } else {
            activity.saveNewBill();
        }
    }
}
