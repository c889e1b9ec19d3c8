/*
 * Drives the category manager through a set of helpers. open reaches the screen from the main
 * pager; add and edit fill and confirm the name dialog; list finds the list of the page in front;
 * select long-presses a row; drag moves a row by its handle with synthetic touch events. The tests
 * check that empty or duplicate names are refused and that renaming changes the stored row. They
 * also check that deleting only hides a row, so adding the same name again brings back the same
 * id, that sub-categories go under the category the screen was opened for, and that a manual sort
 * is stored. A top-level row shows its name and its number of sub-categories in brackets, so
 * Pets(0) has none.
 */
package bravevex.lonicera.activity.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;

import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Categories managed from the Me tab: add, rename, delete and add again, sub-categories.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryManageTest {
    // The title bar's icons in the order that the screen adds them.
    static final int SORT = 0;
    static final int MOVE = 3;
    /**
     * RENAME and DELETE act on the row chosen by select; DONE ends a manual sort and saves it.
     */
    static final int RENAME = 4;
    static final int DELETE = 5;
    static final int DONE = 6;

    /**
     * Tab index 4 holds the pager entry labelled app_category that leads to the manager.
     */
    static CategoryManageActivity open() {
        MainActivity main = Screens.main(4).get();
        Screens.click(main.findViewById(R.id.pager), main.getString(R.string.app_category));
        return Screens.next(main, CategoryManageActivity.class);
    }

    /** Types the name into the dialog that the add button opens. */
    static void add(CategoryManageActivity screen, String name) {
        // Settles first so that earlier work on the screen has finished before the add button is
        // pressed.
        Screens.settle(screen);
        screen.findViewById(R.id.fab).performClick();
        // Adding and renaming open the same name dialog.
        edit(screen, name);
    }

    static void edit(CategoryManageActivity screen, String name) {
        // Takes the latest dialog, which must be the name dialog that was just opened.
        Dialog dialog = Screens.dialog();
        ((EditText) dialog.findViewById(R.id.content_et)).setText(name);
        dialog.findViewById(R.id.done_tv).performClick();
        Screens.settle(screen);
    }

    /** The list of the page that the pager shows (its adapter marks that page visible to the user). */
    @SuppressWarnings("deprecation")
    static RecyclerView list(CategoryManageActivity screen) {
        // The pager keeps several pages as fragments; only the one with the user-visible hint and
        // a created view is in front.
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            if (page.getUserVisibleHint() && page.getView() != null) {
                return page.getView().findViewById(R.id.category_lv);
            }
        }
        // Reached when no page is both visible and laid out, for example before the pages are
        // built.
        throw new AssertionError("no page in front");
    }

    /** A long press selects the row. */
    static void select(CategoryManageActivity screen, String shown) {
        // Rows are found by their shown text, so callers pass top-level names with their bracket
        // count.
        Screens.listRow(list(screen), shown).performLongClick();
        Screens.settle(screen);
    }

    static Category stored(String name) {
        // Looks only among top-level expense categories; the assertNull checks rely on it
        // returning null when the name is not stored.
        return CategoryDao.findTopLevelByName(LoniceraApplication.getInstance().getDatabase(), TransactionType.EXPENSE, name);
    }

    @Test
    public void addRenameDeleteAndAddAgain() {
        CategoryManageActivity screen = open();
        // An empty name shows a toast and stores nothing.
        add(screen, "");
        assertEquals(screen.getString(R.string.category_create_not_null), ShadowToast.getTextOfLatestToast());
        add(screen, "Pets");
        assertNotNull(Screens.listRow(list(screen), "Pets(0)"));
        // A second Pets is refused with the duplicate message.
        add(screen, "Pets");
        assertEquals(screen.getString(R.string.category_name_duplicate, "Pets"), ShadowToast.getTextOfLatestToast());

        select(screen, "Pets(0)");
        Screens.titleAction(screen, RENAME).performClick();
        edit(screen, "Pet care");
        // The id after renaming is kept so that the re-add below can be compared with it.
        long id = stored("Pet care").id;
        assertNull(stored("Pets"));
        assertNotNull(Screens.listRow(list(screen), "Pet care(0)"));

        select(screen, "Pet care(0)");
        Screens.titleAction(screen, DELETE).performClick();
        Screens.dialog().findViewById(R.id.done_tv).performClick();
        Screens.settle(screen);
        // Deleting hides the category: the stored row remains, with INVISIBLE visibility.
        assertEquals(Visibility.INVISIBLE, stored("Pet care").defaultVisibility);
        assertNull(Screens.listRow(list(screen), "Pet care(0)"));

        add(screen, "Pet care");
        // Adding a hidden name revives the hidden row with the same id, makes it VISIBLE and shows
        // the category_created toast.
        assertEquals(screen.getString(R.string.category_created), ShadowToast.getTextOfLatestToast());
        assertEquals(id, stored("Pet care").id);
        assertEquals(Visibility.VISIBLE, stored("Pet care").defaultVisibility);
    }

    @Test
    public void subCategoriesAreAddedUnderTheOpenedCategory() {
        MainActivity main = Screens.main(0).get();
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        Category food = CategoryDao.listTopLevelByType(db, TransactionType.EXPENSE).get(0);
        // The category pickers open the manager on the category that they show.
        ActivityNavigator.openCategoryManageForParent(main, TransactionType.EXPENSE, food.id);
        CategoryManageActivity screen = Screens.next(main, CategoryManageActivity.class);
        assertNotNull(Screens.withText(screen.findViewById(R.id.tab_ll), food.name));
        add(screen, "Vet");
        Category vet = CategoryDao.findByTypeParentName(db, TransactionType.EXPENSE, food.id, "Vet");
        assertEquals(Visibility.VISIBLE, vet.defaultVisibility);
        // Sub-category rows show no bracket count.
        assertNotNull(Screens.listRow(list(screen), "Vet"));

        // Back leaves the parent level and removes its tab; the screen stays open on the top-level
        // list.
        screen.onBackPressed();
        Screens.settle(screen);
        assertNull(Screens.withText(screen.findViewById(R.id.tab_ll), food.name));
        // The parent's row now counts one sub-category, and clicking it opens that level again.
        Screens.listRow(list(screen), food.name + "(1)").performClick();
        Screens.settle(screen);
        assertNotNull(Screens.listRow(list(screen), "Vet"));
    }

    /** Drags the row that shows the first text over the row that shows the second, by its handle. */
    static void drag(RecyclerView list, String from, String to) {
        View row = Screens.listRow(list, from);
        View target = Screens.listRow(list, to);
        View handle = row.findViewById(R.id.reorder_iv);
        // x is the handle's centre in list coordinates: the row's left plus the handle's left
        // within the row plus half the handle's width.
        float x = handle.getLeft() + row.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // The drag ends at the target's bottom edge, so the dragged row passes the target's
        // middle.
        float end = target.getBottom();
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart, each a tenth of the way; step 5 sits at y + (end − y) / 2. Laying
        // out after each move lets the list shift rows as the finger goes.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x, y + (end - y) * step / 10, 0));
            Screens.layout(list.getRootView());
        }
        // Lifting at 300 ms ends the drag, and idling the looper runs the callbacks it posted.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x, end, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void manualSortStoresTheDraggedOrder() {
        CategoryManageActivity screen = open();
        List<Category> before = CategoryDao.listTopLevelByType(LoniceraApplication.getInstance().getDatabase(), TransactionType.EXPENSE);
        Screens.titleAction(screen, SORT).performClick();
        // The sort menu is a popup window, not a dialog, so it is taken as the newest window view
        // and laid out before its list is read.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        Screens.layout(windows.get(windows.size() - 1));
        ListView menu = windows.get(windows.size() - 1).findViewById(R.id.pop_lv);
        Screens.row(menu, screen.getString(R.string.com_sort_manually)).performClick();
        Screens.settle(screen);
        // Drags the first expense row onto the second.
        drag(list(screen), before.get(0).name + "(0)", before.get(1).name + "(0)");
        Screens.titleAction(screen, DONE).performClick();
        Screens.settle(screen);
        assertEquals(screen.getString(R.string.category_order_updated), ShadowToast.getTextOfLatestToast());
        List<Category> after = CategoryDao.listTopLevelByType(LoniceraApplication.getInstance().getDatabase(), TransactionType.EXPENSE);
        // Only the first two rows swap, and the third keeps its place.
        assertEquals(before.get(1), after.get(0));
        assertEquals(before.get(0), after.get(1));
        assertEquals(before.get(2), after.get(2));
    }
}
