/*
 * Drives the home layout settings from the main screen's More link and checks both the stored
 * feature flags and the panels the main screen shows. A member's flips are written to ConfigStore;
 * after the main screen pauses and resumes, the Transactions panel is gone and the Calendar panel
 * is present. A fixture without the flag is sent to the membership page instead. The HomeFeature
 * constants carry their open state from one test to the next, which is why restoreDefaults runs
 * after each test.
 */
package bravevex.lonicera.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.main.home.AccountPanelView;
import bravevex.lonicera.activity.main.home.CalendarPanelView;
import bravevex.lonicera.activity.main.home.TransactionPanel;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.data.dao.ConfigStore;
import bravevex.lonicera.model.HomeFeature;
import bravevex.lonicera.model.TransactionType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeConfigTest {

    /** The features are shared instances that the screen switches; the next test gets the defaults. */
    @After
    public void restoreDefaults() {
        HomeFeature.TRANSACTIONS.setOpen(true);
        HomeFeature.WEALTH.setOpen(false);
        HomeFeature.ACCOUNTS.setOpen(false);
    }

    /** Flips the switch of the row that shows the name. */
    private static void toggle(HomeConfigActivity config, String name) {
        // Laying out over a 10000-pixel height makes the RecyclerView create every row before the
        // search.
        RecyclerView list = config.findViewById(R.id.lv);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (LedgerFixture.find(row, name) != null) {
                CompoundButton open = row.findViewById(R.id.open_switch);
                open.setChecked(!open.isChecked());
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void aMemberChoosesTheHomePanels() {
        LedgerFixture f = new LedgerFixture(true);
        f.add(TransactionType.EXPENSE, f.food, 120, 0);
        // Built through a controller rather than f.startMain, so that the same screen can later be
        // paused and resumed.
        ActivityController<MainActivity> controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Panels are searched from the window's root view, so the lookups do not depend on which
        // container holds them.
        View home = main.findViewById(R.id.first_ll).getRootView();
        assertNotNull(LedgerFixture.find(home, TransactionPanel.class));
        assertNull(LedgerFixture.find(home, CalendarPanelView.class));

        LedgerFixture.tap(main.findViewById(R.id.more_tv));
        HomeConfigActivity config = LedgerFixture.next(main, HomeConfigActivity.class);
        toggle(config, "Transactions");
        toggle(config, "Calendar");
        toggle(config, "Accounts");
        // Reads the Transactions flag back from the store after it was switched off. The list is
        // fetched a second time only to find the index.
        assertFalse(ConfigStore.getMainFeatures(f.db).get(ConfigStore.getMainFeatures(f.db).indexOf(HomeFeature.TRANSACTIONS)).isOpen());

        // The main screen picks up the new layout on resume: the Transactions panel is removed and
        // the Calendar panel is added.
        controller.pause().resume();
        assertNull(LedgerFixture.find(home, TransactionPanel.class));
        assertNotNull(LedgerFixture.find(home, CalendarPanelView.class));

        // The Accounts panel's header picks the tracked accounts: the picked row turns bold, and
        // the panel then shows the account.
        AccountPanelView accounts = LedgerFixture.find(home, AccountPanelView.class);
        LedgerFixture.tap(accounts.findViewById(R.id.header_ll));
        Dialog picker = Screens.dialog();
        Screens.row(picker.findViewById(R.id.list_lv), "Cash").performClick();
        Screens.layout(picker.getWindow().getDecorView());
        TextView cash = (TextView) Screens.withText(picker.findViewById(R.id.list_lv), "Cash");
        // Exactly one StyleSpan on the Cash text is what marks the picked row as bold.
        assertTrue(cash.getText() instanceof Spanned && ((Spanned) cash.getText()).getSpans(0, cash.length(), StyleSpan.class).length == 1);
        LedgerFixture.tap(picker.findViewById(R.id.done_tv));
        // After Done, the panel's own list shows Cash.
        assertNotNull(LedgerFixture.find(accounts.findViewById(R.id.lv), "Cash"));
    }

    @Test
    public void theHomeLayoutIsForMembers() {
        LedgerFixture f = new LedgerFixture();
        f.add(TransactionType.EXPENSE, f.food, 120, 0);
        MainActivity main = f.startMain();
        LedgerFixture.tap(main.findViewById(R.id.more_tv));
        HomeConfigActivity config = LedgerFixture.next(main, HomeConfigActivity.class);
        toggle(config, "Calendar");
        // The flip is refused with the membership page. The store check reads WEALTH, which
        // restoreDefaults leaves closed, and it is still closed.
        assertEquals(VipMemberActivity.class.getName(), LedgerFixture.nextName(config));
        assertFalse(ConfigStore.getMainFeatures(f.db).get(ConfigStore.getMainFeatures(f.db).indexOf(HomeFeature.WEALTH)).isOpen());
    }
}
