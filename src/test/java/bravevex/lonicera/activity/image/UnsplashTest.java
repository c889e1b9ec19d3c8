/*
 * Drives the photo picker screen against a local photo server whose address is set in a system
 * property before each test and cleared after it, so the picker's requests reach that server. The
 * test first waits for ten photos, then taps a tab to switch to a theme search that lists two. It
 * then taps the first photo and expects the screen to finish with an OK result. That result's
 * "uri" extra must point at a non-empty file, and the server must have counted one download of
 * "p13".
 */
package bravevex.lonicera.activity.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.server.UnsplashServer;
import bravevex.lonicera.startup.AppInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Unsplash gallery: the newest photos, a theme's search, and the tapped photo handed back as a
 * downloaded file.
 */
@RunWith(RobolectricTestRunner.class)
public class UnsplashTest {

    @Before
    public void startServer() throws Exception {
        System.setProperty(PhotoListRequest.URL_PROPERTY, UnsplashServer.start(0));
    }

    @After
    public void stopServer() {
        UnsplashServer.stop();
        // Clearing the property after stopping keeps a later test from sending requests to an
        // address whose server is gone.
        System.clearProperty(PhotoListRequest.URL_PROPERTY);
    }

    private static void waitUntil(Activity screen, BooleanSupplier condition) {
        // Polls at most 100 times, each round running 100 ms of main looper time and letting the
        // screen settle, so the wait is bounded at about 10 s of looper time. If the condition is
        // still false after the loop, the assert below fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Screens.settle(screen);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void themeSearchAndTheTappedPhotoComesBackDownloaded() {
        AppInitializer.initialize(LoniceraApplication.getInstance());
        UnsplashActivity screen = Robolectric.buildActivity(UnsplashActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list_view);
        waitUntil(screen, () -> list.getAdapter().getCount() == 10);

        ViewGroup tabs = screen.findViewById(R.id.tab_indicator);
        // The fourteenth child of the tab strip is tapped; the list then drops from ten photos to
        // the two the server returns for that search.
        tabs.getChildAt(13).performClick();
        waitUntil(screen, () -> list.getAdapter().getCount() == 2);

        ViewGroup row = (ViewGroup) list.getChildAt(0);
        ((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
        waitUntil(screen, screen::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        File photo = new File(Uri.parse(Shadows.shadowOf(screen).getResultIntent().getStringExtra("uri")).getPath());
        assertTrue(photo.length() > 0);
        // The download count is polled rather than checked at once, since the server may register
        // it after the screen has already finished.
        waitUntil(screen, () -> UnsplashServer.downloads("p13") == 1);
    }
}
