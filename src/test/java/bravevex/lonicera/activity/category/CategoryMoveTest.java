/*
 * Moves a top-level expense category under a parent that already has a child with the same name,
 * and checks that the two merge. The test builds both "Snacks" categories through the category
 * screen, books an expense on the child, then moves the top-level one through the move screen. The
 * checks cover the screen closing, the count toast, the child being deleted, and the expense
 * moving to the surviving category.
 */
package bravevex.lonicera.activity.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A category moved under another one that has a child of the same name merges with that child:
 * the child's transactions go to the moved category.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryMoveTest {

    @Test
    public void movedCategoryTakesTheSameNamedChildsTransactions() {
        SQLiteDatabase db;
        CategoryManageActivity screen = CategoryManageTest.open();
        db = LoniceraApplication.getInstance().getDatabase();
        // The first top-level expense category becomes the parent; `food.id` and `food.name` stand
        // for it in every step below.
        Category food = CategoryDao.listTopLevelByType(db, TransactionType.EXPENSE).get(0);
        CategoryManageTest.add(screen, "Snacks");
        Category moved = CategoryManageTest.stored("Snacks");
        // The row is found by its shown text, which is the name followed by "(0)". Clicking it
        // goes into the parent, so the second "Snacks" is created as its child.
        Screens.listRow(CategoryManageTest.list(screen), food.name + "(0)").performClick();
        CategoryManageTest.add(screen, "Snacks");
        Category child = CategoryDao.findByTypeParentName(db, TransactionType.EXPENSE, food.id, "Snacks");
        // Going back returns to the top level, so that "Snacks(0)" selected below is the top-level
        // category and not the child.
        screen.onBackPressed();
        Screens.settle(screen);

        // The expense is booked on the child so that the merge has one transaction to carry over.
        // Its amount is negative because it is an expense.
        Transaction expense = new Transaction();
        expense.id = TransactionDao.newTransactionId(db);
        expense.type = TransactionType.EXPENSE;
        expense.amount = -12;
        expense.categoryId = child.id;
        expense.currencyCode = "USD";
        expense.datePosted = (int) (System.currentTimeMillis() / 1000L);
        TransactionDao.insertWithItems(db, expense);

        CategoryManageTest.select(screen, "Snacks(0)");
        Screens.titleAction(screen, CategoryManageTest.MOVE).performClick();
        CategoryMoveActivity move = Screens.next(screen, CategoryMoveActivity.class);
        Screens.row(move.findViewById(R.id.lv), food.name).performClick();
        Screens.settle(move);
        // The move waits on a confirmation dialog, and done_tv accepts it.
        Screens.dialog().findViewById(R.id.done_tv).performClick();
        Screens.settle(move);

        assertTrue(move.isFinishing());
        // The toast reports 1, which is the one transaction taken from the child.
        assertEquals(move.getString(R.string.category_move_count, 1), ShadowToast.getTextOfLatestToast());
        assertNull(CategoryDao.findById(db, child.id));
        // After the move, the stored `lastUsed` of the moved category holds the parent's id.
        assertEquals(food.id, CategoryDao.findById(db, moved.id).lastUsed);
        assertEquals(moved.id, TransactionDao.getById(db, expense.id).categoryId);
    }
}
