/*
 * Drives TransactionsActivity over seeded transactions and checks that list actions follow what
 * the filter shows. Sorting reorders the rows read back from the list adapter. Deleting through
 * the overflow menu and its confirmation dialog removes only the filtered expenses from the
 * database. Exporting writes one file to the export directory holding only those expenses. Each
 * test starts Main first, then opens the list through ActivityNavigator and Screens.next.
 */
package bravevex.lonicera.activity.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;

import bravevex.lonicera.util.StorageDirs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The transaction list: sorting, deleting what the filter shows, exporting it. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {

    @Test
    public void sortingByAmountReordersTheRows() {
        MainActivity main = Screens.main();
        Screens.transaction(TransactionType.EXPENSE, -5, "small");
        Screens.transaction(TransactionType.EXPENSE, -80, "big");
        Screens.transaction(TransactionType.INCOME, 30, "pay");
        // A null filter lists all three transactions.
        ActivityNavigator.openTransactions(main, null);
        TransactionsActivity list = Screens.next(main, TransactionsActivity.class);

        ((ViewGroup) list.findViewById(R.id.expand_action_ll)).getChildAt(0).performClick();
        // The first child of expand_action_ll is clicked to bring up the popup that holds the sort
        // choices.
        Screens.tap(Screens.popup(), list.getString(R.string.app_sort_amount_desc));
        ListView rows = list.findViewById(R.id.list_lv);
        // Settling again lets the list refill after the sort before the rows are read.
        Screens.settle();
        StringBuilder notes = new StringBuilder();
        // Header rows come first in the adapter, so reading starts past them.
        for (int i = rows.getHeaderViewsCount(); i < rows.getAdapter().getCount(); i++) {
            TextView note = rows.getAdapter().getView(i, null, rows).findViewById(R.id.note_tv);
            notes.append(note.getText()).append(' ');
        }
        // Descending by size regardless of sign: big (-80), then pay (30), then small (-5).
        // Sorting by signed value would have put pay first.
        assertEquals("big pay small ", notes.toString());
        assertFalse("the wait dialog is gone once the rows are loaded", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deletingRemovesOnlyTheFilteredTransactions() {
        MainActivity main = Screens.main();
        Screens.transaction(TransactionType.EXPENSE, -5, "small");
        Screens.transaction(TransactionType.EXPENSE, -80, "big");
        Transaction pay = Screens.transaction(TransactionType.INCOME, 30, "pay");
        TransactionFilter expenses = new TransactionFilter();
        expenses.type = TransactionType.EXPENSE;
        ActivityNavigator.openTransactions(main, expenses);
        TransactionsActivity list = Screens.next(main, TransactionsActivity.class);

        list.findViewById(R.id.overflow_iv).performClick();
        // Delete in the menu asks for confirmation, and tapping the dialog's delete text confirms
        // it.
        Screens.tap(Screens.popup(), list.getString(R.string.com_delete));
        Screens.tap(Screens.dialog(), list.getString(R.string.app_delete));

        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        List<Transaction> left = TransactionDao.listAllByDate(db);
        // Both expenses match the filter and are removed, so only the income survives.
        assertEquals(1, left.size());
        assertEquals(pay.id, left.get(0).id);
    }

    @Test
    public void exportWritesTheFilteredTransactions() throws Exception {
        MainActivity main = Screens.main();
        Screens.transaction(TransactionType.EXPENSE, -80, "big");
        Screens.transaction(TransactionType.INCOME, 30, "pay");
        TransactionFilter expenses = new TransactionFilter();
        expenses.type = TransactionType.EXPENSE;
        ActivityNavigator.openTransactions(main, expenses);
        TransactionsActivity list = Screens.next(main, TransactionsActivity.class);

        list.findViewById(R.id.overflow_iv).performClick();
        Screens.tap(Screens.popup(), list.getString(R.string.app_export));
        Screens.settle();

        // Exactly one file is expected, so the export directory must start empty for this test.
        File[] files = StorageDirs.getExportDir(list).listFiles();
        assertEquals(1, files.length);
        // The file is read as UTF-8, and the whole text is used as the failure message so a wrong
        // export shows in full.
        String csv = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("big"));
        // The income's note must be absent, which shows the export followed the expense filter.
        assertFalse(csv, csv.contains("pay"));
    }
}
