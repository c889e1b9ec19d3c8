/*
 * Forwards a click on the repeat frequency field to the activity's showFrequencyDialog, with no
 * other work.
 */
package bravevex.lonicera.activity.billreminder;

import android.view.View;

/**
 * 点击重复频率：显示频率选择对话框
 */
class FrequencyClickListener implements View.OnClickListener {
    private final BrEditActivity activity;

    FrequencyClickListener(BrEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showFrequencyDialog();
    }
}
