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
    public void initOptions() {

        final Option overview = new Option(getString(R.string.setting_main_overview), null, true, false, null);

        final Option update = new Option(getString(R.string.setting_main_show_update), null, true, false, null);

        // Only the saved type starts checked. Any other value leaves both options unchecked.
        MainDefaultShowType defaultPageType = getPersonalizedPrefs().getMainDefaultShowType();
        switch (defaultPageType) {
            case OVERVIEW:
                overview.isChecked = true;
                break;
            case UPDATE:
                update.isChecked = true;
                break;
        }

        // The two options are exclusive. Each click checks itself, unchecks the other, saves the
        // choice and closes the screen.
        overview.listener = new OnOptionClickListener() {
            @Override
            public void onOptionClick(View v, Option option) {
                overview.isChecked = true;
                update.isChecked = false;
                getPersonalizedPrefs().setMainDefaultShowType(MainDefaultShowType.OVERVIEW);
                finish();
            }
        };

        update.listener = new OnOptionClickListener() {
            @Override
            public void onOptionClick(View v, Option option) {
                overview.isChecked = false;
                update.isChecked = true;
                getPersonalizedPrefs().setMainDefaultShowType(MainDefaultShowType.UPDATE);
                finish();
            }
        };

        options.add(overview);
        options.add(update);
    }
}
