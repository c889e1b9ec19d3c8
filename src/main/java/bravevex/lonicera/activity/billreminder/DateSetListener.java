/*
 * Writes the day picked in the dialog into the activity's startTime, refreshes the start date
 * label from it and closes the dialog.
 */
package bravevex.lonicera.activity.billreminder;

import java.util.Calendar;

import bravevex.lonicera.R;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.SingleDateDialog;

/**
 * 选定开始日期：只改年月日，保留时间
 */
class DateSetListener implements SingleDateDialog.OnDateSetListener {
    private final BrEditActivity activity;

    DateSetListener(BrEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDateSet(SingleDateDialog singleDateDialog, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Starting from the stored time keeps the hour, minute and second; set(year, month, day)
        // replaces only the date fields, and month is passed on unchanged to Calendar, which
        // counts months from 0.
        calendar.setTimeInMillis(activity.startTime);
        calendar.set(year, month, day);
        activity.startTime = calendar.getTimeInMillis();
        activity.dateView.setText(activity.getString(R.string.br_startingon, MoneyFormatter.formatDate(activity, activity.startTime)));
        singleDateDialog.dismiss();
    }
}
