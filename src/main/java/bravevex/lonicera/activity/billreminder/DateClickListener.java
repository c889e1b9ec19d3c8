/*
 * Forwards a click on the start date field to the activity's showDatePicker, using the activity
 * given at construction.
 */
package bravevex.lonicera.activity.billreminder;

import android.view.View;

/**
 * 点击开始日期：显示日期选择器
 */
class DateClickListener implements View.OnClickListener {
    private final BrEditActivity activity;

    DateClickListener(BrEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showDatePicker();
    }
}
