/*
 * Drives an account's detail screen end to end and checks the stored row after each change. open
 * adds a cash account through the Accounts tab, brings up a Main that lists it, clicks its row and
 * builds the detail activity that this click started. The test then renames, corrects the balance
 * twice, changes the currency, flips both switches and deletes, reading the database through
 * AccountDao after each step, since the screen alone would not show whether an edit was saved. The
 * order matters: the rename comes first, and every later lookup uses the new name.
 */
package bravevex.lonicera.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.currency.CurrencyChooserActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * An account's detail, opened from its row on the Accounts tab: edits, balance correction,
 * currency, hiding and deleting.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDetailTest {

    static AccountDetailActivity open(String name, double balance) {
        MainActivity main = Screens.main(1).get();
        AccountsTest.add(main, R.id.add_tv, AccountType.CASH, name, String.valueOf(balance));
        // A fresh Main, paused and resumed, is used for the click, so its list shows the account
        // that was just saved.
        main = Screens.back(Screens.main(1));
        Screens.row(main.findViewById(R.id.summary_lv), name).performClick();
        return Screens.next(main, AccountDetailActivity.class);
    }

    /**
     * Reads the account by its exact name from the database rather than from the screen, so each
     * assert checks what was saved.
     */
    static Account stored(String name) {
        return AccountDao.findByName(LoniceraApplication.getInstance().getDatabase(), name);
    }

    @Test
    public void editsAreStoredAndShown() {
        AccountDetailActivity detail = open("Wallet", 500);
        assertEquals("500", ((TextView) detail.findViewById(R.id.balance_tv)).getText().toString());

        detail.findViewById(R.id.name_ll).performClick();
        Dialog name = Screens.dialog();
        ((EditText) name.findViewById(R.id.content_et)).setText("");
        // An empty name must be refused with the not-null toast; the rename is then tried again
        // with a real name.
        name.findViewById(R.id.done_tv).performClick();
        assertEquals(detail.getString(R.string.account_detail_name_not_null), ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.name_ll).performClick();
        name = Screens.dialog();
        ((EditText) name.findViewById(R.id.content_et)).setText("Cash box");
        name.findViewById(R.id.done_tv).performClick();
        assertEquals("Cash box", ((TextView) detail.findViewById(R.id.name_tv)).getText().toString());

        // Correcting 500 to 650 in the dialog's default mode writes a difference transaction: 650
        // − 500 = 150 as missing-type income, while the stored initialBalance stays 500.
        detail.findViewById(R.id.balance_tv).performClick();
        Dialog correction = Screens.dialog();
        ((EditText) correction.findViewById(R.id.value_et)).setText("650");
        correction.findViewById(R.id.done_tv).performClick();
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        Account account = stored("Cash box");
        List<Transaction> written = TransactionDao.listByAccount(db, account.id, 3);
        // Exactly one transaction is expected, the single correction above.
        assertEquals(1, written.size());
        assertEquals(TransactionType.INCOME, written.get(0).type);
        assertEquals(TransactionSubtype.INCOME_MISSING, written.get(0).subtype);
        assertEquals(150, written.get(0).amount, 0);
        assertEquals(500, account.initialBalance, 0);
        assertEquals("650", ((TextView) detail.findViewById(R.id.balance_tv)).getText().toString());

        detail.findViewById(R.id.balance_tv).performClick();
        correction = Screens.dialog();
        // After false_check_iv is tapped, the value 40 ends up as the stored initialBalance, which
        // the assert below checks.
        correction.findViewById(R.id.false_check_iv).performClick();
        ((EditText) correction.findViewById(R.id.value_et)).setText("40");
        correction.findViewById(R.id.done_tv).performClick();
        assertEquals(40, stored("Cash box").initialBalance, 0);

        detail.findViewById(R.id.currency_ll).performClick();
        CurrencyChooserActivity chooser = Screens.next(detail, CurrencyChooserActivity.class);
        // The currency is chosen on a separate screen whose result is handed back to the detail,
        // and a confirmation dialog must then be accepted before the change is stored.
        Screens.row(chooser.findViewById(R.id.currency_lv), "EUR").performClick();
        Screens.returnResult(detail, chooser);
        Screens.dialog().findViewById(R.id.done_tv).performClick();
        // The account keeps its currency code in the remark field; the add test's USD default is
        // read from the same field.
        assertEquals("EUR", stored("Cash box").remark);

        ((SwitchCompat) detail.findViewById(R.id.hide_switch)).setChecked(true);
        assertTrue(stored("Cash box").hidden);
        ((SwitchCompat) detail.findViewById(R.id.hide_account_switch)).setChecked(true);
        // The second switch, hide_account_switch, is checked against enabled turning true, not
        // against hidden.
        assertTrue(stored("Cash box").enabled);

        // The first title action, confirmed in its dialog, finishes the screen; the row stays in
        // the table with visibility INVISIBLE, so countVisible drops to 0.
        Screens.titleAction(detail, 0).performClick();
        Screens.dialog().findViewById(R.id.done_tv).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(Visibility.INVISIBLE, stored("Cash box").visibility);
        assertEquals(0, AccountDao.countVisible(db));
    }
}
