/*
 * Hides two top-level expense categories directly in the database and opens the archive screen for
 * expenses. One category is restored through long press, recover and confirm. The other is deleted
 * through its row's delete button and confirm. After each confirmation the screen is settled
 * before the database is checked.
 */
package bravevex.lonicera.activity.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The archive of expense categories lists the hidden ones; one is put back, another deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchivedTest {

    @Test
    public void hiddenCategoriesAreRecoveredOrDeleted() {
        // get(1) below needs at least two top-level expense categories in the book once the main
        // screen is set up.
        Screens.main(4);
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        List<Category> expense = CategoryDao.listTopLevelByType(db, TransactionType.EXPENSE);
        Category kept = expense.get(0);
        Category gone = expense.get(1);
        CategoryDao.setVisibility(db, kept.id, Visibility.INVISIBLE);
        CategoryDao.setVisibility(db, gone.id, Visibility.INVISIBLE);

        // The type extra picks which kind of hidden item the archive lists.
        ArchivedActivity archive = Screens.settle(Robolectric.buildActivity(ArchivedActivity.class,
                new Intent().putExtra("type", ArchiveController.ArchiveType.EXPENSE)).setup().get());
        ListView list = archive.findViewById(R.id.list_view);
        Screens.row(list, kept.name).performLongClick();
        archive.findViewById(R.id.recover_view).performClick();
        Screens.dialog().findViewById(R.id.done_tv).performClick();
        // Settling lets posted work finish before the database is read.
        Screens.settle(archive);
        assertEquals(Visibility.VISIBLE, CategoryDao.findById(db, kept.id).defaultVisibility);

        Screens.row(list, gone.name).findViewById(R.id.delete_view).performClick();
        Screens.dialog().findViewById(R.id.done_tv).performClick();
        Screens.settle(archive);
        assertNull(CategoryDao.findById(db, gone.id));
        // One hidden row is left in the list after the restore and the delete.
        assertEquals(1, list.getAdapter().getCount());
    }
}
