/*
 * Option screen with two reminder choices, friendly and none, where the check mark reflects the
 * stored reminder type. Tapping either item writes that type to the personalized preferences and
 * closes the screen at once.
 */
package bravevex.lonicera.activity.setting;

import android.view.View;

import bravevex.lonicera.R;
import bravevex.lonicera.data.bean.ReminderType;

/**
 * 提醒方式界面
 */
public class ReminderTypeActivity extends AbstractOptionActivity {

    @Override
    public String getOptionTitle() {
        return getString(R.string.setting_option_reminder);
    }

    @Override
    public void loadOptions() {
        final OptionItem friendlyItem = new OptionItem(ReminderType.FRIENDLY.getName(getApplicationContext()), getResources().getString(R.string.setting_option_friendly_hint), true, false, null);
        final OptionItem noneItem = new OptionItem(ReminderType.NONE.getName(getApplicationContext()), null, true, false, null);

        // A stored SUPERVISE value shows as friendly, and tapping the friendly item then stores
        // FRIENDLY in place of SUPERVISE.
        ReminderType remingType = getPersonalizedPrefs().getReminderType();
        switch (remingType) {
            case SUPERVISE:
            case FRIENDLY: //监督模式视为友好模式
                friendlyItem.checked = true;
                break;
            case NONE:
                noneItem.checked = true;
                break;
            // Any other type leaves both items unchecked.
            default:
                break;
        }

        friendlyItem.listener = new OptionClickListener() {
            @Override
            public void onItemClick(View view, OptionItem current) {
                // The checked flags are flipped before finish, but the next visit reads the stored
                // preference, not these flags.
                friendlyItem.checked = true;
                noneItem.checked = false;
                getPersonalizedPrefs().setReminderType(ReminderType.FRIENDLY);
                ReminderTypeActivity.this.finish();
            }
        };

        noneItem.listener = new OptionClickListener() {
            @Override
            public void onItemClick(View view, OptionItem current) {
                friendlyItem.checked = false;
                noneItem.checked = true;
                getPersonalizedPrefs().setReminderType(ReminderType.NONE);
                ReminderTypeActivity.this.finish();
            }
        };

        // The order of adding sets the display order: friendly first, none second.
        options.add(friendlyItem);
        options.add(noneItem);
    }

}
