/*
 * Robolectric tests of the version check against a local test server. Before each test the server
 * is started through LoggedIn, the app is initialised and the privacy agreement is marked as
 * given; after each test the server is stopped. The first test fakes an installed versionCode of 0
 * so main offers the server's release, confirms it, runs the download service from its recorded
 * intent and waits for the installer and the finished progress notification. The second asks from
 * About and expects the no-update toast; the third checks FileCache with an unknown length. Server
 * replies arrive off the main thread, so results are awaited with LoggedIn.waitUntil.
 */
package bravevex.lonicera.versionupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;

import bravevex.android.sdk.download.FileCache;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.setting.AboutActivity;
import bravevex.lonicera.server.LoggedIn;
import bravevex.lonicera.startup.AppInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The version check against the stand-in server: automatically from Main, on demand from About.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private final LoniceraApplication app = LoniceraApplication.getInstance();

    @Before
    public void startServer() throws Exception {
        LoggedIn.startServer();
        AppInitializer.initialize(app);
        app.getPreferences().setPrivateUserAgreed(true);
    }

    @After
    public void stopServer() {
        LoggedIn.stopServer();
    }

    @Test
    public void mainOffersTheNewerReleaseAndDownloadsItWithProgress() throws Exception {
        // an older build than the server's newest release (1.0) is installed
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        // Makes the PackageManager report that the app may request package installs.
        Shadows.shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the main looper's clock six seconds, running tasks posted with a delay up to
        // then; the offer still depends on the server reply, so it is polled for.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        LoggedIn.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog offer = ShadowDialog.getLatestDialog();
        // The title is the version_update_title string, a space and the release's version name.
        assertEquals(main.getString(R.string.version_update_title) + " 1.0", ((TextView) offer.findViewById(R.id.title_tv)).getText().toString());
        offer.findViewById(R.id.done_tv).performClick();

        // Robolectric only records started services, so the recorded intent is used to create the
        // service and deliver one start command with flags 0 and start id 1.
        Intent download = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(DownloadNotifyService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(DownloadNotifyService.class, download).create().startCommand(0, 1);
        // The download runs off the main thread; the test waits until an activity start is
        // recorded, and its APK MIME type marks it as the installer.
        LoggedIn.waitUntil(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent install = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The first notification held is the download progress, and EXTRA_PROGRESS must stand at
        // 100 once the install has started.
        Notification progress = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void aboutSaysUpToDateForTheReleasedVersion() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityNavigator.openAbout(main);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = about.findViewById(R.id.about_lv);
        // The row view is made by the adapter with no convertView and clicked on its own, outside
        // the ListView, so only a click listener set on the row view itself can fire here.
        rows.getAdapter().getView(0, null, rows).performClick();
        // Passes once the latest toast shows version_no_update; waitUntil fails the test after ten
        // seconds.
        LoggedIn.waitUntil(() -> about.getString(R.string.version_no_update).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aDownloadWithoutADeclaredLengthIsKeptWhole() throws Exception {
        // a server that sends no Content-Length gives the cache a length of -1
        FileCache cache = new FileCache(new File(app.getCacheDir(), "apk"));
        // Length -1 marks an unknown length; the progress callback returns true for every call,
        // and put must still succeed and keep all 1000 bytes.
        assertTrue(cache.put("release", new ByteArrayInputStream(new byte[1000]), -1, false, (read, expected) -> true));
        assertEquals(1000, cache.get("release").length());
    }
}
