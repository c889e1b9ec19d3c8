/*
 * Confirms deletion by closing the activity's delete dialog and then deleting the bill whose id
 * the activity holds.
 */
package bravevex.lonicera.activity.billreminder;

import android.view.View;

/**
 * 确认删除：删除正在编辑的账单
 */
class DeleteConfirmListener implements View.OnClickListener {
    private final BrEditActivity activity;

    DeleteConfirmListener(BrEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed first, so it is already closed when the delete runs.
        activity.deleteDialog.dismiss();
        activity.deleteBill(activity.billId);
    }
}
