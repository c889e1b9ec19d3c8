/*
 * Opens the activity's date picker when the start date field gains focus, so tabbing into the
 * field works like tapping it.
 */
package bravevex.lonicera.activity.billreminder;

import android.view.View;

/**
 * 开始日期获得焦点时显示日期选择器
 */
class DateFocusListener implements View.OnFocusChangeListener {
    private final BrEditActivity activity;

    DateFocusListener(BrEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus is ignored, so leaving the field does not open the picker again.
        if (hasFocus) {
            activity.showDatePicker();
        }
    }
}
