package bravevex.lonicera.activity.billreminder;

import android.view.View;

import bravevex.lonicera.PageRouter;

/**
 * 账单提醒页的添加按钮：打开新账单的编辑页
 */
class AddBillClickListener implements View.OnClickListener {
    private final BrActivity activity;

    AddBillClickListener(BrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A negative id opens the edit page for a new bill.
        PageRouter.jumpToBrEdit(activity, -1);
    }
}
