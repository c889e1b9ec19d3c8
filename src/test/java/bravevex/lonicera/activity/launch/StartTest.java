/*
 * Covers the launch path: a first launch leads to the welcome screen, welcome leads to the main
 * screen, and setup leaves one book with expense categories. The main screen then shows the
 * privacy dialog. Accepting it stores the consent and leaves a five-page pager, while rejecting it
 * finishes the main screen. A second launch goes straight to the main screen and must not add a
 * second book. The next helper runs the looper until a screen finishes and hands back the intent
 * it started.
 */
package bravevex.lonicera.activity.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.welcome.WelcomeActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.startup.AppInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the launcher opens Welcome on the first run and Main afterwards; Main asks for the
 * privacy consent first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the activity, runs the main looper until it finishes or 5 s pass, returns what it started. */
    static Intent next(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            // Each round runs pending main-looper work, and the short sleep gives background work
            // time to post its results before the next round.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more pass after the loop runs anything posted just as the screen finished, before
        // the started intent is read.
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstRunCreatesTheDefaultBookAndLaterRunsOpenMain() throws Exception {
        Intent welcome = next(Robolectric.buildActivity(LaunchActivity.class).setup().get());
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        Intent main = next(Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        LoniceraApplication app = LoniceraApplication.getInstance();
        // Exactly one book in the user database: the first run made the default book.
        assertEquals(1, AccountBookDao.count(app.getUserDatabase()));
        AccountBook book = app.getCurrentAccountBook();
        assertNotNull(book);
        assertFalse(CategoryDao.listTopLevelByType(app.getDatabase(), TransactionType.EXPENSE).isEmpty());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        privacy.findViewById(R.id.done_tv).performClick();
        assertFalse(privacy.isShowing());
        assertTrue(app.getPreferences().isPrivateUserAgreed());
        assertFalse(activity.isFinishing());
        // After consent the main screen stays open and its pager holds five pages.
        assertEquals(5, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());

        Intent later = next(Robolectric.buildActivity(LaunchActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), later.getComponent().getClassName());
        // The second launch must reuse the existing book, so the count stays at one.
        assertEquals(1, AccountBookDao.count(app.getUserDatabase()));
    }

    @Test
    public void rejectingPrivacyClosesTheApp() {
        // The app is initialized directly here, without the launch and welcome screens, before the
        // main screen is built.
        AppInitializer.initialize(LoniceraApplication.getInstance());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        View reject = privacy.findViewById(R.id.cancel_tv);
        reject.performClick();
        // Pressing cancel on the privacy dialog finishes the main screen.
        assertTrue(activity.isFinishing());
    }
}
