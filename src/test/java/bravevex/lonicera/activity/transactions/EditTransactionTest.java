/*
 * Opens one stored transaction on the edit screen, once from a row of the transactions list and
 * once directly by id, and checks what the edit screen writes and shows. A change made in a dialog
 * is checked in the database straight away, without pressing a save button. The list is checked
 * again after going back to it.
 */
package bravevex.lonicera.activity.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.LedgerRebuilder;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A row of the list opens the transaction for editing; its note is changed, then it is deleted. */
@RunWith(RobolectricTestRunner.class)
public class EditTransactionTest {

    @Test
    public void aRowOpensTheTransactionToEditAndDelete() {
        MainActivity main = Screens.main();
        // Stores an expense of -12 with the note lunch; its id is used later to read the row back.
        Transaction lunch = Screens.transaction(TransactionType.EXPENSE, -12, "lunch");
        ActivityNavigator.openTransactions(main, null);
        TransactionsActivity list = Screens.next(main, TransactionsActivity.class);
        ExpandableListView rows = list.findViewById(R.id.group_lv);
        // The first child row of the first group is built from the adapter and clicked, which
        // opens that transaction for editing.
        rows.getExpandableListAdapter().getChildView(0, 0, false, null, rows).performClick();
        EditTransactionActivity edit = Screens.next(list, EditTransactionActivity.class);

        Screens.tap(edit.findViewById(R.id.content_ll), "lunch");
        ((EditText) Screens.dialog().findViewById(R.id.content_et)).setText("dinner");
        Screens.tap(Screens.dialog(), edit.getString(R.string.app_done));
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        assertEquals("dinner", TransactionDao.getById(db, lunch.id).note);

        ViewGroup actions = edit.findViewById(R.id.expand_action_ll);
        // The last child of the action bar is the delete action, and the delete has to be
        // confirmed in a dialog that shows a message.
        actions.getChildAt(actions.getChildCount() - 1).performClick();
        Screens.tap(Screens.dialogWith(R.id.message_tv), edit.getString(R.string.app_delete));
        assertNull(TransactionDao.getById(db, lunch.id));
        Screens.back(edit, list);
        // With its only transaction deleted, the list, refreshed on return, has no groups left.
        assertEquals(0, rows.getExpandableListAdapter().getGroupCount());
    }

    /** A dollar expense paid from a euro wallet shows the wallet's euros beside its name. */
    @Test
    public void anAccountShowsTheAmountInItsOwnCurrency() {
        MainActivity main = Screens.main();
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        AccountDao.insert(db, new Account(db, 1, "Wallet", AccountType.CASH, 0, Visibility.VISIBLE, "EUR"));
        Transaction lunch = Screens.transaction(TransactionType.EXPENSE, -10, "lunch");
        lunch.accountId = 1;
        TransactionDao.update(db, lunch);
        // Recomputes the stored amounts with USD as the given currency after the row has moved to
        // the euro wallet; the expected label is built from the outAmountBase this leaves on the
        // row.
        LedgerRebuilder.recalculateAll(main, db, "USD");
        ActivityNavigator.openEditTransaction(main, lunch.id);
        EditTransactionActivity edit = Screens.next(main, EditTransactionActivity.class);
        // The expected text is the account name followed by that amount, formatted as EUR, in
        // brackets.
        assertEquals("Wallet (" + edit.formatMoney(TransactionDao.getById(db, lunch.id).outAmountBase, "EUR") + ")",
                ((TextView) edit.findViewById(R.id.account_tv)).getText().toString());
    }
}
