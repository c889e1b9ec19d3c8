/*
 * Forwards a click on the delete button to the activity's showDeleteDialog, so a bill is deleted
 * only after a second confirmation.
 */
package bravevex.lonicera.activity.billreminder;

import android.view.View;

/**
 * 删除按钮：先确认
 */
class DeleteBillClickListener implements View.OnClickListener {
    private final BrEditActivity activity;

    DeleteBillClickListener(BrEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showDeleteDialog();
    }
}
