/*
 * Lets the user choose which page the main screen shows by default, from two mutually exclusive
 * options, overview and update. The initial check comes from the saved MainDefaultShowType, and
 * picking either option saves it and closes the screen.
 */
package bravevex.lonicera.activity.setting;

import android.view.View;

import bravevex.lonicera.R;
import bravevex.lonicera.data.bean.MainDefaultShowType;

/**
 * 主页默认显示选项
 *
 */
public class MainDefaultShowActivity extends AbstractOptionActivity {

    @Override
    public String getOptionTitle() {
        return getString(R.string.setting_option_main_default_show);
    }

    @Override
    public void loadOptions() {

        final OptionItem overview = new OptionItem(getString(R.string.setting_main_overview), null, true, false, null);

        final OptionItem update = new OptionItem(getString(R.string.setting_main_show_update), null, true, false, null);

        MainDefaultShowType defaultPageType = getPersonalizedPrefs().getMainDefaultShowType();
        // Only OVERVIEW and UPDATE are matched; any other saved value leaves both options
        // unchecked.
        switch (defaultPageType) {
            case OVERVIEW:
                overview.checked = true;
                break;
            case UPDATE:
                update.checked = true;
                break;
        }

        overview.listener = new OptionClickListener() {
            @Override
            public void onItemClick(View v, OptionItem option) {
                // Both flags are set explicitly so exactly one option is checked, then the choice
                // is saved before finish() closes the screen.
                overview.checked = true;
                update.checked = false;
                getPersonalizedPrefs().setMainDefaultShowType(MainDefaultShowType.OVERVIEW);
                finish();
            }
        };

        update.listener = new OptionClickListener() {
            @Override
            public void onItemClick(View v, OptionItem option) {
                overview.checked = false;
                update.checked = true;
                getPersonalizedPrefs().setMainDefaultShowType(MainDefaultShowType.UPDATE);
                finish();
            }
        };

        // Options appear in the order added: overview first, then update.
        options.add(overview);
        options.add(update);
    }
}
