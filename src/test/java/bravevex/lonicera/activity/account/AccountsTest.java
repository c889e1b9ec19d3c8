/*
 * Adds accounts as a user does, then checks both the stored rows and the Accounts tab's totals.
 * add clicks the given add button on Main, picks the type in the dialog that opens, fills in name
 * and balance, optionally picks an icon on a screen that returns a result, and saves with the
 * first title action. It returns the add screen so a caller can see whether it finished, that is,
 * whether the input was accepted. The other account tests use add to create their accounts.
 */
package bravevex.lonicera.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The Accounts tab: accounts added through its add button, their totals and groups.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /** Picks the type in the dialog that the add screen opens, fills the form and saves. */
    static AddAccountActivity add(MainActivity main, int addButton, AccountType type, String name, String balance) {
        // With a null icon, the icon screen is never opened.
        return add(main, addButton, type, name, balance, null);
    }

    static AddAccountActivity add(MainActivity main, int addButton, AccountType type, String name, String balance, String icon) {
        main.findViewById(addButton).performClick();
        AddAccountActivity add = Screens.next(main, AddAccountActivity.class);
        Dialog types = Screens.dialog();
        ListView list = types.findViewById(R.id.list_dialog_lv);
        // The type row is found by the localized name that AccountType gives for the add screen's
        // context.
        Screens.row(list, type.getName(add)).performClick();
        ((EditText) add.findViewById(R.id.name_et)).setText(name);
        ((EditText) add.findViewById(R.id.balance_et)).setText(balance);
        if (icon != null) {
            add.findViewById(R.id.icon_ll).performClick();
            AccountIconActivity icons = Screens.next(add, AccountIconActivity.class);
            Screens.row(icons.findViewById(R.id.lv), icon).performClick();
            Screens.returnResult(add, icons);
        }
        // Saving is the first title action; the add screen finishes only if the input passes its
        // checks.
        Screens.titleAction(add, 0).performClick();
        return add;
    }

    @Test
    public void addedAccountsShowGroupedByTypeWithTotals() {
        ActivityController<MainActivity> controller = Screens.main(1);
        MainActivity main = controller.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_ll).getVisibility());

        // A name of a single space counts as empty: the hint toast appears, the screen stays open
        // and nothing is stored.
        AddAccountActivity unnamed = add(main, R.id.add_tv, AccountType.CASH, " ", "5");
        assertEquals(main.getString(R.string.account_input_name_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(!unnamed.isFinishing());
        assertTrue(AccountDao.listAll(LoniceraApplication.getInstance().getDatabase()).isEmpty());

        // The balance field takes an expression: 100+20 is stored as 120.
        assertTrue(add(main, R.id.add_tv, AccountType.CASH, "Wallet", "100+20").isFinishing());
        main = Screens.back(controller);
        // The second account goes in through the other add button, add_iv, and picks the
        // Investment icon, stored as the key system:ac_investment.
        assertTrue(add(main, R.id.add_iv, AccountType.CREDIT, "Visa", "-50", "Investment").isFinishing());
        main = Screens.back(controller);

        List<Account> stored = AccountDao.listAll(LoniceraApplication.getInstance().getDatabase());
        assertEquals(2, stored.size());
        Account wallet = AccountDao.findByName(LoniceraApplication.getInstance().getDatabase(), "Wallet");
        assertEquals(AccountType.CASH, wallet.accountType);
        assertEquals(120, wallet.initialBalance, 0);
        // With no currency chosen, the remark holds USD.
        assertEquals("USD", wallet.remark);
        assertTrue(wallet.getIconResId() != 0);
        assertEquals("system:ac_investment", AccountDao.findByName(LoniceraApplication.getInstance().getDatabase(), "Visa").iconKey);

        RecyclerView list = main.findViewById(R.id.summary_lv);
        // Totals: net 120 + (−50) = 70, assets 120 from the cash account, debt −50 from the credit
        // account.
        assertEquals("70", ((TextView) list.findViewById(R.id.total_tv)).getText().toString());
        assertEquals("120", ((TextView) list.findViewById(R.id.assets_tv)).getText().toString());
        assertEquals("-50", ((TextView) list.findViewById(R.id.debt_tv)).getText().toString());
        assertNotNull(Screens.withText(list, AccountType.CASH.getName(main)));
        assertNotNull(Screens.withText(list, AccountType.CREDIT.getName(main)));
        assertNotNull(Screens.withText(list, "Wallet"));
        assertNotNull(Screens.withText(list, "Visa"));
    }
}
