/*
 * Runs the campaign screens against a local backend started on a free port before each test and
 * stopped after it. The server address reaches the http Task through a system property, and a
 * freshly signed-up user is saved in preferences before the app is initialised. The test applies
 * for the first campaign twice, expecting a 16-character card on the clipboard the first time and
 * an already-applied toast the second, then finds that card on the records screen.
 */
package bravevex.lonicera.appactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ListView;

import bravevex.android.sdk.http.Task;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Online;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.server.BackendServer;
import bravevex.lonicera.startup.AppInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Campaigns: the list comes from the backend, a gift campaign is applied for once and its card is
 * copied, and it shows among the user's records.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private final LoniceraApplication app = LoniceraApplication.getInstance();

    @Before
    public void startServer() throws Exception {
        // start(0) takes any free port and returns it; the property has to be set before
        // initialize so requests go to this server.
        System.setProperty(Task.SERVER_URL_PROPERTY, "http://127.0.0.1:" + BackendServer.start(0));
        // Saved before AppInitializer runs, so the app starts already signed in as this user.
        app.getPreferences().saveUserInfo(Online.signUp("ann@mail.example", "secret1"));
        AppInitializer.initialize(app);
    }

    @After
    public void stopServer() {
        // Stopping the server and clearing the property keeps the next test from reaching this
        // server.
        BackendServer.stop();
        System.clearProperty(Task.SERVER_URL_PROPERTY);
    }

    @Test
    public void giftCampaignIsAppliedForOnceAndRecorded() {
        AppActivityListActivity list = Screens.settle(Robolectric.buildActivity(AppActivityListActivity.class).setup().get());
        // The local backend is expected to offer three campaigns, the first of them a gift
        // campaign.
        assertEquals(3, list.activities.size());
        ((ListView) list.findViewById(R.id.list)).getChildAt(0).performClick();
        AppActivityDetailActivity detail = Screens.next(list, AppActivityDetailActivity.class);

        // Called directly instead of through a button; settling lets the response arrive and the
        // card reach the clipboard.
        detail.sendApplyRequest();
        Screens.settle(detail);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String card = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(16, card.length());
        // A second application for the same campaign must end in the already-applied toast rather
        // than a new card.
        detail.sendApplyRequest();
        Screens.settle(detail);
        assertEquals(app.getString(R.string.app_activity_applied), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // The list's first title action opens the user's records, which must show the card just
        // copied.
        Screens.titleAction(list, 0).performClick();
        AppActivityRecordListActivity records = Screens.next(list, AppActivityRecordListActivity.class);
        assertTrue(Screens.withText(records.getWindow().getDecorView(), card) != null);
    }
}
