package bravevex.lonicera.activity.setting;

import android.view.View;

import bravevex.lonicera.R;
import bravevex.lonicera.core.RemindType;

/**
 * 提醒方式界面
 */
public class ReminderTypeActivity extends AbstractOptionActivity {

    @Override
    public String getTitleText() {
        return getString(R.string.setting_option_reminder);
    }

    @Override
    public void buildOptionItems() {
        final OptionItem friendlyItem = new OptionItem(RemindType.FRIENDLY.getName(getApplicationContext()), getResources().getString(R.string.setting_option_friendly_hint), true, false, null);
        final OptionItem noneItem = new OptionItem(RemindType.NONE.getName(getApplicationContext()), null, true, false, null);

        // Only two options are offered. A stored SUPERVISE value shows as friendly and stays
        // stored until the user taps an option.
        RemindType remingType = getSettings().getRemindType();
        switch (remingType) {
            case SUPERVISE:
            case FRIENDLY: //监督模式视为友好模式
                friendlyItem.checked = true;
                break;
            case NONE:
                noneItem.checked = true;
                break;
            default:
                break;
        }

        // Tapping saves the choice at once and closes the screen. The checked flags matter only
        // until the screen is gone.
        friendlyItem.clickListener = new OptionClickListener() {
            @Override
            public void onOptionClick(View view, OptionItem current) {
                friendlyItem.checked = true;
                noneItem.checked = false;
                getSettings().setRemindType(RemindType.FRIENDLY);
                ReminderTypeActivity.this.finish();
            }
        };

        noneItem.clickListener = new OptionClickListener() {
            @Override
            public void onOptionClick(View view, OptionItem current) {
                friendlyItem.checked = false;
                noneItem.checked = true;
                getSettings().setRemindType(RemindType.NONE);
                ReminderTypeActivity.this.finish();
            }
        };

        optionItems.add(friendlyItem);
        optionItems.add(noneItem);
    }

}
