/*
 * Robolectric test that signs in, opens the sync screen through ActivityNavigator and changes its
 * rows. It reads each result back from the application's sync settings object. The interval and
 * Wi-Fi rows are changed while automatic sync is on. Turning automatic sync off must then disable
 * both rows, although their stored values are not checked again.
 */
package bravevex.lonicera.activity.setting;

import static bravevex.lonicera.PrefsSteps.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.PrefsSteps;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.model.SyncInterval;
import bravevex.lonicera.settings.ReminderSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sync settings: automatic sync, Wi-Fi only and the interval, which apply only while
 * automatic sync is on.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void theWifiAndIntervalOptionsFollowAutomaticSync() {
        PrefsSteps.logIn(7, "ann@mail.example");
        MainActivity main = PrefsSteps.main().get();
        ActivityNavigator.openSync(main);
        SyncActivity sync = PrefsSteps.next(main, SyncActivity.class);
        // Fetched once and read after every click, so it has to be the same object the sync screen
        // writes to.
        ReminderSettings settings = app().getSyncSettings();

        PrefsSteps.click(PrefsSteps.option(sync, R.string.setting_sync_interval));
        // The chosen interval must be both stored and shown as the row's note.
        PrefsSteps.choose(SyncInterval.DAILY.getLabel(sync));
        assertEquals(SyncInterval.DAILY, settings.getSyncInterval());
        assertEquals(SyncInterval.DAILY.getLabel(sync), PrefsSteps.note(sync, R.string.setting_sync_interval));
        // Wi-Fi only is a toggle, so one click turns it on.
        PrefsSteps.click(PrefsSteps.option(sync, R.string.setting_sync_only_wifi));
        assertTrue(settings.isSyncOnlyWifi());

        // Automatic sync starts on, so this click turns it off. That is the state in which the
        // Wi-Fi and interval rows are disabled.
        PrefsSteps.click(PrefsSteps.option(sync, R.string.setting_sync_auto));
        assertFalse(settings.isAutoSync());
        assertFalse(PrefsSteps.option(sync, R.string.setting_sync_only_wifi).isEnabled());
        assertFalse(PrefsSteps.option(sync, R.string.setting_sync_interval).isEnabled());
    }
}
