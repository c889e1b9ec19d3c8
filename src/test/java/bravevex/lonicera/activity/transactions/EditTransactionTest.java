package bravevex.lonicera.activity.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A row of the list opens the transaction for editing; its note is changed, then it is deleted. */
@RunWith(RobolectricTestRunner.class)
public class EditTransactionTest {

    @Test
    public void aRowOpensTheTransactionToEditAndDelete() {
        MainActivity main = Screens.main();
        Transaction lunch = Screens.transaction(TransactionType.EXPENSE, -12, "lunch");
        ActivityNavigator.openTransactions(main, null);
        TransactionsActivity list = Screens.next(main, TransactionsActivity.class);
        ExpandableListView rows = list.findViewById(R.id.group_lv);
        rows.getExpandableListAdapter().getChildView(0, 0, false, null, rows).performClick();
        EditTransactionActivity edit = Screens.next(list, EditTransactionActivity.class);

        Screens.tap(edit.findViewById(R.id.content_ll), "lunch");
        ((EditText) Screens.dialog().findViewById(R.id.content_et)).setText("dinner");
        Screens.tap(Screens.dialog(), edit.getString(R.string.app_done));
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        assertEquals("dinner", TransactionDao.getById(db, lunch.id).note);

        ViewGroup actions = edit.findViewById(R.id.expand_action_ll);
        actions.getChildAt(actions.getChildCount() - 1).performClick();
        Screens.tap(Screens.dialogWith(R.id.message_tv), edit.getString(R.string.app_delete));
        assertNull(TransactionDao.getById(db, lunch.id));
        Screens.back(edit, list);
        assertEquals(0, rows.getExpandableListAdapter().getGroupCount());
    }
}
