/*
 * Robolectric tests that drive the older version's option screens by clicking their rows, then
 * read the shared PersonalizedPrefs instance to check what was stored. Two tests start from a main
 * screen built by LedgerFixture and reach each option screen through PageRouter. The third builds
 * the reminder and transaction-attribute screens directly with Robolectric. Every assertion reads
 * the same prefs object that the screens write to.
 */
package bravevex.lonicera.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Online;
import bravevex.lonicera.Opened;
import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.home.HomeActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.data.bean.AccountType;
import bravevex.lonicera.data.bean.MainDefaultShowType;
import bravevex.lonicera.data.bean.ReminderType;
import bravevex.lonicera.data.bean.TransactionAttr;
import bravevex.lonicera.data.prefs.PersonalizedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The older version's option screens store the user's choice in the personalized settings, which
 * its home screen and reminders read.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderOptionsTest {
    /**
     * Taken from the application singleton, so it reads the same store the option screens write.
     * It is queried after each click rather than holding copied values.
     */
    private final PersonalizedPrefs prefs = PersonalizedPrefs.getInstance(LoniceraApplication.getInstance());

    @Test
    public void homeOpensOnTheChosenPage() {
        MainActivity main = new LedgerFixture().startMain();
        PageRouter.jumpToSettingMainDefaultShow(main);
        // Screens.next picks up the activity that the router started from main, so the jump has to
        // come first.
        MainDefaultShowActivity show = Screens.next(main, MainDefaultShowActivity.class);
        Online.option(show, show.getString(R.string.setting_main_show_update));
        // Picking a single option both saves it and closes the screen.
        assertTrue(show.isFinishing());
        assertEquals(MainDefaultShowType.UPDATE, prefs.getMainDefaultShowType());

        // Home is opened only after the choice is saved, so the pager's starting page has to come
        // from the stored UPDATE value, at the FRAGMENT_UPDATES index.
        PageRouter.jumpToHome(main, true, false);
        HomeActivity home = Screens.next(main, HomeActivity.class);
        assertEquals(HomeActivity.FRAGMENT_UPDATES, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void overviewShowsAtMostThreeAccountTypes() {
        MainActivity main = new LedgerFixture().startMain();
        PageRouter.jumpToSettingOverviewAccountType(main);
        // Opened.next returns the controller, not just the activity, so the screen can be brought
        // back later with Opened.back.
        ActivityController<OverviewAccountTypeActivity> controller = Opened.next(main, OverviewAccountTypeActivity.class);
        OverviewAccountTypeActivity types = controller.get();
        // Unticking CASH and then ticking ONLINE later leaves exactly DEBIT, CREDIT and ONLINE, so
        // the screen starts with three types ticked. ONLINE as a fourth is refused with the
        // too-much toast.
        Online.option(types, AccountType.ONLINE.getName(types));
        assertEquals(types.getString(R.string.setting_overview_show_account_types_too_much), ShadowToast.getTextOfLatestToast());

        // The next clicks go to the activity that Opened.back returns from the controller.
        types = Opened.back(controller);
        // Order matters here: unticking CASH frees a slot, so ONLINE is accepted on the next
        // click.
        Online.option(types, AccountType.CASH.getName(types));
        Online.option(types, AccountType.ONLINE.getName(types));
        // List equality also compares order, so the stored types must come back in exactly this
        // sequence.
        assertEquals(List.of(AccountType.DEBIT, AccountType.CREDIT, AccountType.ONLINE), prefs.getOverviewShowAccountTypes());
    }

    @Test
    public void reminderTypeAndTransactionAttributesAreStored() {
        // Built directly rather than through the router. Screens.settle lets pending work run
        // before any row is clicked.
        ReminderTypeActivity reminder = Screens.settle(Robolectric.buildActivity(ReminderTypeActivity.class).setup().get());
        Online.option(reminder, ReminderType.NONE.getName(reminder));
        assertTrue(reminder.isFinishing());
        assertEquals(ReminderType.NONE, prefs.getReminderType());

        TransactionAttrsActivity attrs = Screens.settle(Robolectric.buildActivity(TransactionAttrsActivity.class).setup().get());
        // Two clicks tick two attributes. The checks use contains, so other attributes that are
        // already stored do not fail the test.
        Online.option(attrs, TransactionAttr.MERCHANT.getName(attrs));
        Online.option(attrs, TransactionAttr.AMOUNT.getName(attrs));
        assertTrue(prefs.getAddTransactionAttrs().contains(TransactionAttr.MERCHANT));
        assertTrue(prefs.getAddTransactionAttrs().contains(TransactionAttr.AMOUNT));
    }
}
