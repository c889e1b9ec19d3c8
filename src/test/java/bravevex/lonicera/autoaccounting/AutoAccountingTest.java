/*
 * Checks auto accounting through the manifest and the services Robolectric can build. The first
 * test resolves the tile-preferences intent to the settings screen, turns the feature on there,
 * builds the started service and replays its notification's intent as a broadcast to turn
 * everything off again. The second adds the tile, toggles the preference by clicking it, resolves
 * the notification listener and accessibility service from the package, and writes the secure
 * settings that enable them so the settings screen's refresh shows the access as granted.
 */
package bravevex.lonicera.autoaccounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.quicksettings.TileService;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Screens;
import bravevex.lonicera.startup.AppInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Auto accounting: the tile's settings screen turns it on and starts the service, the service's
 * notification turns it off, the tile reports itself, and Android finds the notification listener
 * and the accessibility service that the settings screen asks access for.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoAccountingTest {
    private LoniceraApplication app;

    @Before
    public void setUp() {
        app = LoniceraApplication.getInstance();
        AppInitializer.initialize(app);
    }

    @Test
    public void settingsTurnItOnAndTheNotificationTurnsItOff() {
        // Tied to this package, so the resolve below succeeds only if its manifest declares a
        // handler for the tile's preferences action.
        Intent prefs = new Intent(TileService.ACTION_QS_TILE_PREFERENCES).setPackage(app.getPackageName());
        assertEquals(AutoSettingActivity.class.getName(),
                app.getPackageManager().resolveActivity(prefs, 0).activityInfo.name);
        AutoSettingActivity screen = Screens.settle(Robolectric.buildActivity(AutoSettingActivity.class, prefs).setup().get());

        // Clicking item (1, 1) saves the enabled preference and starts the service.
        screen.groupingView.getItem(1, 1).view.performClick();
        assertTrue(app.getPreferences().isAutoAccountingEnabled());
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(AutoAccountingService.class.getName(), started.getComponent().getClassName());

        // Flags 0 and start id 1; the monitor must be running once the start command returns.
        ServiceController<AutoAccountingService> service = Robolectric.buildService(AutoAccountingService.class, started).create().startCommand(0, 1);
        assertTrue(service.get().monitor.isRunning());
        Notification notification = Shadows.shadowOf(service.get()).getLastForegroundNotification();
        // The saved intent inside the notification's PendingIntent is sent as a broadcast, as a
        // tap on the notification would.
        Intent click = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        app.sendBroadcast(click);
        // Receivers run on the main looper, so idling it delivers the broadcast before the checks.
        ShadowLooper.idleMainLooper();

        assertFalse(app.getPreferences().isAutoAccountingEnabled());
        assertEquals(AutoAccountingService.class.getName(), Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stopping is only recorded; the monitor stops when the service is destroyed.
        service.destroy();
        assertFalse(service.get().monitor.isRunning());
    }

    @Test
    public void tileAndSystemAccess() {
        AutoSettingActivity screen = Screens.settle(Robolectric.buildActivity(AutoSettingActivity.class).setup().get());
        AutoTileService tile = Robolectric.setupService(AutoTileService.class);
        tile.onTileAdded();
        Screens.settle(screen);
        // After onTileAdded and a settle, item (1, 2) reads true.
        assertTrue((Boolean) screen.groupingView.getItem(1, 2).value);

        app.getPreferences().setAutoAccountingEnabled(true);
        // With the feature on, a tile click turns it off.
        tile.onClick();
        assertFalse(app.getPreferences().isAutoAccountingEnabled());

        ComponentName listener = new ComponentName(app, PaymentNotificationListener.class);
        assertEquals(listener.getClassName(), app.getPackageManager().queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).get(0).serviceInfo.name);
        ComponentName accessibility = new ComponentName(app, PaymentAccessibilityService.class);
        assertEquals(accessibility.getClassName(), app.getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).get(0).serviceInfo.name);
        assertFalse(NotificationAccess.isGranted(app));
        assertFalse(AccessibilityAccess.isEnabled(app));
        // Writing the flattened component names into the secure settings marks both services as
        // enabled; onPageRefresh then reads them again.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, accessibility.flattenToString());
        screen.onPageRefresh();
        assertTrue((Boolean) screen.groupingView.getItem(1, 3).value);
        assertTrue((Boolean) screen.groupingView.getItem(8, 3).value);
    }
}
