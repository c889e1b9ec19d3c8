/*
 * Opens the net-asset trend from the Accounts tab's more button for a logged-in user with one 250
 * account. The header shows the balance either way, while the first month row shows a VIP
 * placeholder and leads to the membership page until premium(), after which it shows 250.
 */
package bravevex.lonicera.activity.account;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.bean.AccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The net-asset trend opened from the Accounts tab's header: the balances of the months show for
 * members only.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTrendTest {

    /**
     * getView at the header count skips the list's header views and gives the first data row;
     * passing a null convertView makes a new row on every call, so each call reflects the current
     * state.
     */
    static TextView firstBalance(AccountTrendActivity trend) {
        ListView list = trend.findViewById(R.id.lv);
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        return row.findViewById(R.id.balance_tv);
    }

    @Test
    public void monthBalancesAreForMembers() {
        Screens.login();
        MainActivity main = Screens.main(1).get();
        AccountsTest.add(main, R.id.add_tv, AccountType.CASH, "Wallet", "250");
        main = Screens.back(Screens.main(1));
        main.findViewById(R.id.more_tv).performClick();
        AccountTrendActivity trend = Screens.next(main, AccountTrendActivity.class);
        assertEquals("250", ((TextView) trend.findViewById(R.id.balance_tv)).getText().toString());
        TextView balance = firstBalance(trend);
        assertEquals(trend.getString(R.string.account_balance_amount_of, "VIP"), balance.getText().toString());
        balance.performClick();
        assertEquals(VipMemberActivity.class.getName(),
                Shadows.shadowOf(trend).getNextStartedActivity().getComponent().getClassName());

        // The same trend activity is read again without being reopened; firstBalance makes its row
        // anew, so the member text appears.
        Screens.premium();
        assertEquals(trend.getString(R.string.account_balance_amount_of, "250"), firstBalance(trend).getText().toString());
    }
}
