/*
 * Adds an expense of 8 through the main add button, picks the last expense category from the
 * picker dialog, and checks that the stored transaction holds that category's id. The category is
 * read from CategoryDao before any screen is used, so the test follows whatever categories the
 * database starts with.
 */
package bravevex.lonicera.activity.transactions;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.transactions.add.AddTransactionActivity;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.TransactionType;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryPickerTest {

    @Test
    public void wholeOpensThePickerWhoseCategoryTheExpenseTakes() {
        MainActivity main = Screens.main();
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        List<Category> all = CategoryDao.listGroupedByParent(db, TransactionType.EXPENSE, false);
        // Throws an index error if there are no expense categories at all.
        Category last = all.get(all.size() - 1);

        main.findViewById(R.id.fab).performClick();
        CalculatorActivity calc = Screens.next(main, CalculatorActivity.class);
        for (int key : new int[]{R.id.bt_08, R.id.bt_ok}) {
            calc.findViewById(key).performClick();
        }
        AddTransactionActivity add = Screens.next(calc, AddTransactionActivity.class);
        View page = Screens.page(add.findViewById(R.id.pager));
        Screens.tap(page, add.getString(R.string.com_whole));
        View picker = Screens.dialogWith(R.id.category_lv);
        // The simple name Screens refers to the class in this package, so the other class is
        // written out in full. The picker is laid out so that its rows exist before one is tapped
        // by name.
        bravevex.lonicera.Screens.layout(picker);
        Screens.tap(picker, last.name);
        add.findViewById(R.id.save_btn).performClick();
        Screens.settle();

        assertEquals(last.id, TransactionDao.getById(db, TransactionDao.listAllByDate(db).get(0).id).categoryId);
    }
}
