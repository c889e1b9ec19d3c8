/*
 * Checks launcher shortcuts with the user agreement already accepted. Creating MainActivity
 * publishes four dynamic shortcuts, the calculator first. The test then walks Main, Options and
 * the shortcut configuration screen, picks the account action from a list dialog and confirms,
 * expecting one pinned shortcut labelled with the account string that opens Main on fragment 1.
 * Rows are clicked by building each row view from the list's adapter, so the lists never need a
 * layout pass.
 */
package bravevex.lonicera.appwidget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.setting.OptionActivity;
import bravevex.lonicera.startup.AppInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Launcher shortcuts: the four that Main publishes and the one pinned from the Options screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    private final LoniceraApplication app = LoniceraApplication.getInstance();

    @Before
    public void setUp() {
        AppInitializer.initialize(app);
        // Set before Main is built so the test starts past the privacy agreement.
        app.getPreferences().setPrivateUserAgreed(true);
    }

    @Test
    public void optionsPinsAShortcutToTheChosenScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<ShortcutInfo> dynamic = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(4, dynamic.size());
        assertEquals(CalculatorActivity.class.getName(), dynamic.get(0).getIntent().getComponent().getClassName());

        ActivityNavigator.openOption(main);
        // Options is built from the intent Main started, so whatever openOption puts in that
        // intent reaches it.
        OptionActivity option = Robolectric.buildActivity(OptionActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        // Row 4 of the options list opens the shortcut configuration screen.
        clickRow(option.findViewById(R.id.options_lv), 4);
        ConfigShortcutActivity config = Robolectric.buildActivity(ConfigShortcutActivity.class, Shadows.shadowOf(option).getNextStartedActivity()).setup().get();
        config.findViewById(R.id.action_ll).performClick();
        // The dialog's rows follow ShortcutAction's order, so the enum's ordinal picks the account
        // action; the two orders must stay aligned.
        clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_lv), ShortcutAction.VIEW_ACCOUNT.ordinal());
        // After the account action is picked, its parameter shows the all value.
        assertEquals(app.getString(R.string.com_all), ((TextView) config.findViewById(R.id.param_value_tv)).getText().toString());
        ((ViewGroup) config.findViewById(R.id.expand_action_ll)).getChildAt(0).performClick();

        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(app.getString(R.string.app_account), pinned.get(0).getShortLabel().toString());
        Intent opens = pinned.get(0).getIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // 0 is only the fallback when the extra is missing, so a shortcut without initFragment
        // fails this check.
        assertEquals(1, opens.getIntExtra("initFragment", 0));
    }

    private static void clickRow(android.view.View list, int position) {
        ListView listView = (ListView) list;
        // getView with a null convertView makes a fresh row, so the click works on a ListView that
        // was never laid out; it relies on the adapter setting the click listener inside getView.
        listView.getAdapter().getView(position, null, listView).performClick();
    }
}
