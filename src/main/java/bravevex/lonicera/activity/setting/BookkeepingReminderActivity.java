/*
 * Settings page with one row showing the current daily bookkeeping reminder time. Tapping the row
 * opens a list dialog with one entry per ReminderTime value. Picking an entry stores it in the
 * sync settings and calls onPageRefresh, which reloads the row so its note shows the new label.
 */
package bravevex.lonicera.activity.setting;

import android.view.View;

import bravevex.lonicera.R;
import bravevex.lonicera.model.ReminderTime;
import bravevex.lonicera.widget.ListDialog;

public class BookkeepingReminderActivity extends AbstractOptionActivity {

    private ListDialog reminderDialog;

    /**
     * Builds the dialog on first use and only shows it again after that, so the entries are added
     * just once. Each entry captures its index into the ReminderTime.values() array.
     */
    private void initViews() {
        if (reminderDialog != null) {
            reminderDialog.show();
            return;
        }

        reminderDialog = new ListDialog(BookkeepingReminderActivity.this);
        reminderDialog.setTitle(R.string.setting_option_daily_bookkeeping_reminder);

        final ReminderTime[] reminderTimes = ReminderTime.values();
        for (int i = 0; i < reminderTimes.length; i++) {
            final int index = i;
            reminderDialog.add(reminderTimes[i].getLabel(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saving before the refresh lets loadOptions read the newly stored value back
                    // for the row's note.
                    getSyncSettings().setReminderTime(reminderTimes[index]);
                    onPageRefresh();
                }
            });
        }

        reminderDialog.setCancelable(true);
        reminderDialog.setCanceledOnTouchOutside(true);
        reminderDialog.show();
    }

    @Override
    public String getOptionTitle() {
        return getString(R.string.setting_option_bookkeeping_reminder);
    }

    @Override
    public void loadOptions() {
        ReminderTime reminderTime = getSyncSettings().getReminderTime();
        // Not checkable, so a tap only runs the listener and no check mark is shown.
        options.add(new OptionItem(getResources().getString(R.string.setting_option_daily_bookkeeping_reminder), reminderTime.getLabel(getApplicationContext()), false, false, new OptionClickListener() {
            @Override
            public void onItemClick(View itemView, OptionItem item) {
                initViews();
            }
        }));
    }

    @Override
    protected String getFooterHint() {
        return getString(R.string.setting_option_bookkeeping_reminder_no_work_hint);
    }

    @Override
    protected void onDestroy() {
        // Dismisses and drops the dialog so it is not left showing after the activity is
        // destroyed.
        super.onDestroy();
        if (reminderDialog != null) {
            reminderDialog.dismiss();
            reminderDialog = null;
        }
    }

}
