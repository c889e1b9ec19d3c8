/*
 * Robolectric tests for the settings list reached from the Me gear and for the option screen under
 * it. They use PrefsSteps helpers that click rows by title, pick dialog choices by label and
 * report which activity was started. Member-only choices are tried before and after
 * PrefsSteps.premium. Choices that redraw the screen are followed by PrefsSteps.current, so the
 * checks run on the activity now on top.
 */
package bravevex.lonicera.activity.setting;

import static bravevex.lonicera.PrefsSteps.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.PrefsSteps;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.accountmanagement.AccountManagementActivity;
import bravevex.lonicera.activity.currency.CurrencyChooserActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.security.SecurityActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.appwidget.ConfigShortcutActivity;
import bravevex.lonicera.model.AppLanguage;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.DarkThemeMode;
import bravevex.lonicera.theme.ThemeMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The settings from the Me gear, and the options: skin and automatic dark mode for members,
 * language, common currencies, shortcuts.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionTest {

    /**
     * Asks the adapter for each row's view with no recycled view, so rows outside the visible area
     * are read too. Each row must contain a name_tv TextView, or the cast fails.
     */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.options_lv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name_tv)).getText().toString());
        }
        return names;
    }

    private static OptionActivity options() {
        // PrefsSteps.main gives a controller; get takes its activity so the navigator can start
        // OptionActivity from it.
        MainActivity main = PrefsSteps.main().get();
        ActivityNavigator.openOption(main);
        return PrefsSteps.next(main, OptionActivity.class);
    }

    @Test
    public void theMeGearOpensTheSettingsWithTheAccountForASignedInUser() {
        MainActivity main = PrefsSteps.me();
        PrefsSteps.click(main.findViewById(R.id.setting_iv));
        SettingActivity settings = PrefsSteps.next(main, SettingActivity.class);
        // While signed out, the list has exactly these five rows in this order, with no account
        // row.
        assertEquals(Arrays.asList(main.getString(R.string.setting_option), main.getString(R.string.setting_security),
                main.getString(R.string.backup), main.getString(R.string.setting_sync), main.getString(R.string.setting_about)), rows(settings));
        // Each row click is checked against the class name that PrefsSteps.started reports, so a
        // row leading to the wrong screen fails here.
        PrefsSteps.click(PrefsSteps.option(settings, R.string.setting_option));
        assertEquals(OptionActivity.class.getName(), PrefsSteps.started(settings));
        PrefsSteps.click(PrefsSteps.option(settings, R.string.setting_security));
        assertEquals(SecurityActivity.class.getName(), PrefsSteps.started(settings));
        PrefsSteps.click(PrefsSteps.option(settings, R.string.setting_sync));
        assertEquals(SyncActivity.class.getName(), PrefsSteps.started(settings));
        PrefsSteps.click(PrefsSteps.option(settings, R.string.setting_about));
        assertEquals(AboutActivity.class.getName(), PrefsSteps.started(settings));

        // The user signs in while the settings screen is open. Only after PrefsSteps.back is the
        // list read again, and an account management row must then come first.
        PrefsSteps.logIn(7, "ann@mail.example");
        PrefsSteps.back(settings);
        assertEquals(main.getString(R.string.account_management), rows(settings).get(0));
        PrefsSteps.click(PrefsSteps.option(settings, R.string.account_management));
        assertEquals(AccountManagementActivity.class.getName(), PrefsSteps.started(settings));
    }

    @Test
    public void skinAndAutomaticDarkModeAreForMembers() throws Exception {
        PrefsSteps.logIn(7, "ann@mail.example");
        OptionActivity options = options();
        String night = ThemeMode.NIGHT.getDisplayName(options);
        // Signed in but not yet a member: choosing the night skin starts the member screen instead
        // of applying the skin.
        PrefsSteps.click(PrefsSteps.option(options, R.string.setting_skin_style));
        PrefsSteps.choose(night);
        assertEquals(VipMemberActivity.class.getName(), PrefsSteps.started(options));
        PrefsSteps.click(PrefsSteps.option(options, R.string.setting_option_dark_theme_auto));
        PrefsSteps.choose(DarkThemeMode.FOLLOW_SYSTEM.getDisplayName(options));
        assertEquals(VipMemberActivity.class.getName(), PrefsSteps.started(options));
        // Neither refused choice changed the stored skin, which is still DEFAULT.
        assertEquals(ThemeMode.DEFAULT, app().getPreferences().getSkinStyle());
        // The content background resolved under the day skin, kept so a later check can show the
        // night skin changed it.
        int day = options.getResources().getColor(R.color.skin_content_background);

        // Once a member, the same night choice is stored.
        PrefsSteps.premium();
        PrefsSteps.click(PrefsSteps.option(options, R.string.setting_skin_style));
        PrefsSteps.choose(night);
        assertEquals(ThemeMode.NIGHT, app().getPreferences().getSkinStyle());
        // The checks use the activity PrefsSteps.current reports, since the earlier reference need
        // not be the one on screen after the skin changes.
        options = PrefsSteps.current(OptionActivity.class);
        assertEquals(night, PrefsSteps.note(options, R.string.setting_skin_style));
        // Under the night skin, the plain skin_content_background resolves to the same colour as
        // its night variant and differs from the day value saved above.
        assertEquals(options.getResources().getColor(R.color.skin_content_background_night), options.getResources().getColor(R.color.skin_content_background));
        assertNotEquals(day, options.getResources().getColor(R.color.skin_content_background));

        // Automatic dark mode is now accepted, stored, and its label is shown as the row's note.
        PrefsSteps.click(PrefsSteps.option(options, R.string.setting_option_dark_theme_auto));
        PrefsSteps.choose(DarkThemeMode.FOLLOW_SYSTEM.getDisplayName(options));
        assertEquals(DarkThemeMode.FOLLOW_SYSTEM, app().getPreferences().getAutoDarkTheme());
        assertEquals(DarkThemeMode.FOLLOW_SYSTEM.getDisplayName(options), PrefsSteps.note(options, R.string.setting_option_dark_theme_auto));
    }

    @Test
    public void theLanguageCommonCurrenciesAndShortcuts() {
        // No sign-in here: language, currencies and shortcuts are tried without membership.
        OptionActivity options = options();
        PrefsSteps.click(PrefsSteps.option(options, R.string.com_language));
        PrefsSteps.choose(AppLanguage.CHINESE_SIMPLIFIED.getDisplayName(options));
        assertEquals(AppLanguage.CHINESE_SIMPLIFIED, app().getPreferences().getAppLanguage());
        // After the language change, the configuration of the current OptionActivity must list
        // simplified Chinese as its first locale.
        options = PrefsSteps.current(OptionActivity.class);
        assertEquals(Locale.SIMPLIFIED_CHINESE, options.getResources().getConfiguration().getLocales().get(0));

        PrefsSteps.click(PrefsSteps.option(options, R.string.setting_common_currency));
        // The currency chooser is started for a result. The test takes its intent and answers it
        // with receiveResult instead of running the chooser.
        Intent chooser = Shadows.shadowOf(options).getNextStartedActivityForResult().intent;
        assertEquals(CurrencyChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // EUR then JPY are returned as an ArrayList extra named currencies. Their order sets the
        // order in the note.
        ArrayList<Currency> chosen = new ArrayList<>(Arrays.asList(CurrencyRepository.getByCode(options, "EUR"), CurrencyRepository.getByCode(options, "JPY")));
        Shadows.shadowOf(options).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("currencies", chosen));
        // Back to the option screen so the note is read afterwards. It joins the localized names
        // with " , ", for example EUR's name + " , " + JPY's name.
        PrefsSteps.back(options);
        assertEquals(chosen.get(0).getLocalizedName(options) + " , " + chosen.get(1).getLocalizedName(options),
                PrefsSteps.note(options, R.string.setting_common_currency));

        PrefsSteps.click(PrefsSteps.option(options, R.string.appwidget_shortcut));
        // The shortcut row is checked only by PrefsSteps.next finding ConfigShortcutActivity as
        // the screen that was started.
        PrefsSteps.next(options, ConfigShortcutActivity.class);
    }
}
