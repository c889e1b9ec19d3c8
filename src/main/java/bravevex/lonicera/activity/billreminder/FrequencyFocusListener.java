/*
 * Opens the activity's frequency dialog when the repeat frequency field gains focus, matching what
 * a click on it does.
 */
package bravevex.lonicera.activity.billreminder;

import android.view.View;

/**
 * 重复频率获得焦点时显示频率选择对话框
 */
class FrequencyFocusListener implements View.OnFocusChangeListener {
    private final BrEditActivity activity;

    FrequencyFocusListener(BrEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus counts, so focus moving away does not reopen the dialog.
        if (hasFocus) {
            activity.showFrequencyDialog();
        }
    }
}
