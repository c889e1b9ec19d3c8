/*
 * Robolectric test that inserts an expense straight into the database, opens its edit screen, and
 * uses the tag dialog to tick one existing tag and create a new one from the search text. It then
 * reads the transaction's tags back through TagDao. Both tags are therefore expected in the
 * database once done is clicked.
 */
package bravevex.lonicera.activity.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.transactions.EditTransactionActivity;
import bravevex.lonicera.data.dao.TagDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tags picked on a transaction in the tag dialog of its edit screen: an existing one ticked and a
 * new one made from the search text.
 */
@RunWith(RobolectricTestRunner.class)
public class TagSelectTest {

    @Test
    public void tagsPickedOnATransactionAreStored() {
        MainActivity main = Screens.main(0).get();
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        Transaction lunch = new Transaction();
        // The id comes from the DAO before inserting, so the edit screen can later be opened by
        // it.
        lunch.id = TransactionDao.newTransactionId(db);
        lunch.type = TransactionType.EXPENSE;
        lunch.amount = -12;
        lunch.currencyCode = "USD";
        // datePosted is in seconds since the epoch, cast to int.
        lunch.datePosted = (int) (System.currentTimeMillis() / 1000L);
        TransactionDao.insertWithItems(db, lunch);
        // The first active tag's name. get(0) requires at least one tag to exist before the test.
        String existing = TagDao.listActiveTags(db).get(0).name;

        ActivityNavigator.openEditTransaction(main, lunch.id);
        EditTransactionActivity edit = Screens.next(main, EditTransactionActivity.class);
        edit.findViewById(R.id.tags_ll).performClick();
        Dialog dialog = Screens.dialog();
        View list = dialog.findViewById(R.id.tag_lv);
        Screens.row(list, existing).performClick();
        ((EditText) dialog.findViewById(R.id.search_et)).setText("Trip");
        Screens.layout(dialog.getWindow().getDecorView());
        Screens.row(list, edit.getString(R.string.tag_create_tag, "Trip")).performClick();
        // The tags are read from the database only after done is clicked.
        dialog.findViewById(R.id.done_tv).performClick();

        List<Category2> stored = TagDao.listByTransactionId(db, lunch.id);
        // Exactly two tags: the one ticked and the new Trip, which findTagByName finds now that it
        // has been created.
        assertEquals(2, stored.size());
        assertTrue(stored.contains(TagDao.findTagByName(db, "Trip")));
        assertTrue(stored.contains(TagDao.findTagByName(db, existing)));
    }
}
