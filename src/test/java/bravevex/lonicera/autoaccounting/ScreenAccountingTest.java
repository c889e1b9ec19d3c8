/*
 * Follows screen accounting from the tile click to a recognition request and back to a stopped
 * service. The screen first starts a permission screen; with notifications and overlays granted
 * beforehand, that screen finishes at once, and the settled screen then asks for the capture
 * consent. An OK result starts the foreground service and finishes the screen. A bitmap handed to
 * the service's helper must lead to BillRecognitionActivity opened with ACTION_VIEW, and
 * broadcasting the notification's intent must stop the service.
 */
package bravevex.lonicera.autoaccounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Screens;
import bravevex.lonicera.startup.AppInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/**
 * Screen accounting: the tile opens the screen, which gets the permissions, then the capture
 * consent, and starts the service; a captured screen goes on to bill recognition, and the
 * notification stops the service.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenAccountingTest {

    @Test
    public void tileGetsPermissionsAndConsentThenTheServiceHandsCapturesToRecognition() {
        LoniceraApplication app = LoniceraApplication.getInstance();
        AppInitializer.initialize(app);
        // The tile's click only records the started intent, which then builds the screen.
        Robolectric.setupService(ScreenTileService.class).onClick();
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        ScreenAccountingActivity screen = Screens.settle(Robolectric.buildActivity(ScreenAccountingActivity.class, open).setup().get());

        Intent ask = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), ask.getComponent().getClassName());
        // Granted before the permission screen is built, so it finds nothing to ask and finishes.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        RequestPermissionActivity permissions = Screens.settle(Robolectric.buildActivity(RequestPermissionActivity.class, ask).setup().get());
        assertTrue(permissions.isFinishing());
        Screens.settle(screen);

        // The consent is asked with startActivityForResult; the test expects request code 106.
        ShadowActivity.IntentForResult consent = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(106, consent.requestCode);
        // An OK result with a projection extra makes the screen start the service and finish.
        Shadows.shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtra("projection", 1));
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(ScreenAccountingService.class.getName(), started.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        ScreenAccountingService service = Robolectric.buildService(ScreenAccountingService.class, started).create().get();
        // The bitmap is handled off the main thread, so the loop settles up to 50 times until the
        // recognition screen is started.
        service.accountingHelper.handleBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Intent recognize = null;
        for (int i = 0; i < 50 && recognize == null; i++) {
            Screens.settle(screen);
            recognize = Shadows.shadowOf(app).getNextStartedActivity();
        }
        assertEquals(BillRecognitionActivity.class.getName(), recognize.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, recognize.getAction());

        // The notification's saved intent, sent as a broadcast, stops the service as a tap would.
        Intent close = Shadows.shadowOf(Shadows.shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        app.sendBroadcast(close);
        Screens.settle(screen);
        assertEquals(ScreenAccountingService.class.getName(), Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
