/*
 * Checks the ratio screen for a logged-in user with two cash accounts of 300 and 100, first
 * without membership and then with it. Each share is a balance over the total of 400: 300 / 400 =
 * 75.0% and 100 / 400 = 25.0%. A new activity is built after premium(), so the second look starts
 * from the member state, and the group test narrows the total to one chosen account.
 */
package bravevex.lonicera.activity.account;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.bean.AccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The account ratio lists each account's share of the net assets, for members.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRatioTest {

    @Test
    public void membersSeeEachAccountsShareOfTheBalance() {
        // login comes first because premium() saves the platform auth into the logged-in user's
        // session, the user with id 7.
        Screens.login();
        MainActivity main = Screens.main(1).get();
        AccountsTest.add(main, R.id.add_tv, AccountType.CASH, "Big", "300");
        // The second add starts from a Main that has been built again and resumed, just as the
        // first add's caller does before clicking.
        AccountsTest.add(Screens.back(Screens.main(1)), R.id.add_tv, AccountType.CASH, "Small", "100");
        // An unpaid user sees placeholders and is sent to the membership page; a member sees the shares.
        AccountRatioActivity ratio = Screens.settle(Robolectric.buildActivity(AccountRatioActivity.class).setup().get());
        View row = Screens.row(ratio.findViewById(R.id.list_view), "Big");
        assertEquals("VIP%", ((TextView) row.findViewById(R.id.ratio_view)).getText().toString());
        // For a non-member, tapping the row starts the membership page, which is checked by the
        // class name of the next started activity.
        LedgerFixture.tap(row);
        assertEquals(VipMemberActivity.class.getName(), LedgerFixture.nextName(ratio));

        Screens.premium();
        ratio = Screens.settle(Robolectric.buildActivity(AccountRatioActivity.class).setup().get());
        View big = Screens.row(ratio.findViewById(R.id.list_view), "Big");
        assertEquals("75.0%", ((TextView) big.findViewById(R.id.ratio_view)).getText().toString());
        View small = Screens.row(ratio.findViewById(R.id.list_view), "Small");
        assertEquals("25.0%", ((TextView) small.findViewById(R.id.ratio_view)).getText().toString());
    }

    @Test
    public void oneAccountChosenAsTheGroupShowsItsOwnBalance() {
        Screens.login();
        MainActivity main = Screens.main(1).get();
        AccountsTest.add(main, R.id.add_tv, AccountType.CASH, "Big", "300");
        AccountsTest.add(Screens.back(Screens.main(1)), R.id.add_tv, AccountType.CASH, "Small", "100");
        Screens.premium();
        AccountRatioActivity ratio = Screens.settle(Robolectric.buildActivity(AccountRatioActivity.class).setup().get());
        // Choosing only Big as the group makes the count its own balance, 300, instead of the 400
        // of both accounts.
        LedgerFixture.tap(ratio.findViewById(R.id.account_group_view));
        LedgerFixture.tap(Screens.row(Screens.dialog().getWindow().getDecorView(), "Big"));
        LedgerFixture.tap(Screens.dialog().findViewById(R.id.done_tv));
        // settle runs again so that the update following the dialog's done reaches the screen
        // before it is read.
        assertEquals("300", ((TextView) Screens.settle(ratio).findViewById(R.id.count_view)).getText().toString());
    }
}
