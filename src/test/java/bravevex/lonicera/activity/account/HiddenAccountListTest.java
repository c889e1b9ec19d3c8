/*
 * Hides an account through its detail screen's switch, then follows it across screens. The hidden
 * account must be gone from the main screen's summary list. The look link must open the
 * hidden-account list with its empty notice gone. That list's row must open a detail screen for
 * the same account. Each step runs on the screen the previous one left open, so the steps cannot
 * be reordered.
 */
package bravevex.lonicera.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An account hidden on its detail leaves the Accounts tab and is listed under the hidden accounts,
 * whose row opens its detail again.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenAccountListTest {

    @Test
    public void hiddenAccountMovesToTheHiddenList() {
        AccountDetailActivity detail = AccountDetailTest.open("Safe", 900);
        ((SwitchCompat) detail.findViewById(R.id.hide_account_switch)).setChecked(true);

        MainActivity main = Screens.back(Screens.main(1));
        View list = main.findViewById(R.id.summary_lv);
        assertNull(Screens.withText(list, "Safe"));
        main.findViewById(R.id.look_tv).performClick();
        HiddenAccountListActivity hidden = Screens.next(main, HiddenAccountListActivity.class);
        assertEquals(View.GONE, hidden.findViewById(R.id.empty_tv).getVisibility());
        Screens.row(hidden.findViewById(R.id.lv), "Safe").performClick();
        AccountDetailActivity again = Screens.next(hidden, AccountDetailActivity.class);
        // Comparing ids rather than names shows that the row opened the same stored account, not
        // just one with the same label.
        assertEquals(detail.getAccountId(), again.getAccountId());
    }
}
