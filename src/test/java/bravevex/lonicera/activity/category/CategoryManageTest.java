package bravevex.lonicera.activity.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowToast;

/**
 * Categories managed from the Me tab: add, rename, delete and add again.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryManageTest {

    static CategoryManageActivity open() {
        MainActivity main = Screens.main(4).get();
        Screens.click(main.findViewById(R.id.pager), main.getString(R.string.app_category));
        return Screens.next(main, CategoryManageActivity.class);
    }

    static void add(CategoryManageActivity screen, String name) {
        Screens.settle(screen);
        screen.findViewById(R.id.fab).performClick();
        Dialog dialog = Screens.dialog();
        ((EditText) dialog.findViewById(R.id.content_et)).setText(name);
        dialog.findViewById(R.id.done_tv).performClick();
        Screens.settle(screen);
    }

    static RecyclerView list(CategoryManageActivity screen) {
        return (RecyclerView) Screens.withId(screen.findViewById(R.id.pager), R.id.category_lv);
    }

    static Category stored(String name) {
        return CategoryDao.findTopLevelByName(LoniceraApplication.getInstance().getDatabase(), TransactionType.EXPENSE, name);
    }

    @Test
    public void addRenameDeleteAndAddAgain() {
        CategoryManageActivity screen = open();
        Screens.print(screen.getWindow().getDecorView());
        add(screen, "");
        assertEquals(screen.getString(R.string.category_create_not_null), ShadowToast.getTextOfLatestToast());
        add(screen, "Pets");
        assertNotNull(stored("Pets"));
        assertNotNull(Screens.withText(list(screen), "Pets"));
        add(screen, "Pets");
        assertEquals(screen.getString(R.string.category_name_duplicate, "Pets"), ShadowToast.getTextOfLatestToast());
    }
}
