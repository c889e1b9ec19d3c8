/*
 * Checks that flipping the Borrowing switch on the advance settings screen writes to the stored
 * feature list for a member, and that it is refused for a fixture built without the flag, which
 * opens the membership page instead. switchBorrowing drives the screen, and borrowingEnabled reads
 * the result straight from ConfigStore, so each assertion checks the store rather than the view.
 */
package bravevex.lonicera.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.data.dao.ConfigStore;
import bravevex.lonicera.model.AdvanceFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The advance settings, a screen that Android starts (nothing in the program links to it). */
@RunWith(RobolectricTestRunner.class)
public class AdvanceConfigTest {

    /**
     * Finds BORROWING by equality in the stored list. If it were absent, indexOf would give -1 and
     * get would throw.
     */
    private static boolean borrowingEnabled(LedgerFixture f) {
        List<AdvanceFeature> features = ConfigStore.getAdvanceFeatures(f.db);
        return features.get(features.indexOf(AdvanceFeature.BORROWING)).isEnabled();
    }

    /** Starts the screen and flips the switch of the Borrowing row. */
    private static AdvanceConfigActivity switchBorrowing(LedgerFixture f) {
        AdvanceConfigActivity config = Robolectric.buildActivity(AdvanceConfigActivity.class,
                new Intent(f.app, AdvanceConfigActivity.class)).setup().get();
        RecyclerView list = config.findViewById(R.id.lv);
        // The RecyclerView creates its rows only when laid out. The 10000-pixel height lets every
        // row fit, so the loop below sees all of them.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (LedgerFixture.find(row, "Borrowing") != null) {
                CompoundButton open = row.findViewById(R.id.open_switch);
                // Inverts whatever state the row shows, so the same helper turns an enabled
                // feature off.
                open.setChecked(!open.isChecked());
                return config;
            }
        }
        // Reached only when no laid-out row contains the text Borrowing.
        throw new AssertionError("no Borrowing row");
    }

    @Test
    public void aMemberSwitchesAFeatureOff() {
        LedgerFixture f = new LedgerFixture(true);
        assertTrue(borrowingEnabled(f));
        switchBorrowing(f);
        assertFalse(borrowingEnabled(f));
    }

    @Test
    public void advanceSettingsAreForMembers() {
        LedgerFixture f = new LedgerFixture();
        AdvanceConfigActivity config = switchBorrowing(f);
        // The refused flip starts the membership page, and the stored flag is still enabled
        // afterwards.
        assertEquals(VipMemberActivity.class.getName(), LedgerFixture.nextName(config));
        assertTrue(borrowingEnabled(f));
    }
}
