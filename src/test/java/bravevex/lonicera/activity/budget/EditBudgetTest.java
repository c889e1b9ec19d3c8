/*
 * Adds a food budget from the home screen's budget panel and checks the editor's input rules and
 * links. Saving without an amount or with zero shows a toast and stores nothing. The
 * category-manage and advice links start their screens. An arithmetic entry is evaluated and
 * saved, and returning to the home screen recomputes the panel's remainder.
 */
package bravevex.lonicera.activity.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.category.CategoryManageActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.main.home.BudgetPanel;
import bravevex.lonicera.data.dao.BudgetDao;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.CalendarDay;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.widget.LabelSelectView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditBudgetTest {

    @Test
    public void homeBudgetPanelAddsACategoryBudgetAndRefusesZero() {
        LedgerFixture f = new LedgerFixture();
        f.add(TransactionType.EXPENSE, f.food, 45, 0);
        CalendarDay period = new CalendarDay(System.currentTimeMillis(), f.book.getMonthStart());

        MainActivity main = f.startMain();
        BudgetPanel budget = LedgerFixture.find(main.getWindow().getDecorView(), BudgetPanel.class);
        LedgerFixture.tap(budget.findViewById(R.id.content_ll));
        EditBudgetActivity edit = LedgerFixture.next(main, EditBudgetActivity.class);

        LabelSelectView labels = edit.findViewById(R.id.category_lsv);
        LedgerFixture.click(labels, f.food.name);
        EditText amount = edit.findViewById(R.id.amount_et);
        // The amount field is still empty here, which gives the input-amount toast.
        LedgerFixture.tap(edit.findViewById(R.id.ok_tv));
        assertEquals(edit.getString(R.string.budget_input_amount), ShadowToast.getTextOfLatestToast());
        amount.setText("0");
        LedgerFixture.tap(edit.findViewById(R.id.ok_tv));
        assertEquals(edit.getString(R.string.budget_amount_must_more_zero), ShadowToast.getTextOfLatestToast());
        // Neither refusal writes a budget row.
        assertNull(BudgetDao.getByMonthCategory(f.db, period.year, period.month, f.food.id));

        LedgerFixture.tap(edit.findViewById(R.id.manage_category_tv));
        assertEquals(CategoryManageActivity.class.getName(), LedgerFixture.nextName(edit));
        LedgerFixture.tap(edit.findViewById(R.id.advice_tv));
        assertEquals(BudgetAdviceActivity.class.getName(), LedgerFixture.nextName(edit));

        // The field takes an expression: 100+200 is saved as 300.
        amount.setText("100+200");
        LedgerFixture.tap(edit.findViewById(R.id.ok_tv));
        assertTrue(edit.isFinishing());
        Budget saved = BudgetDao.getByMonthCategory(f.db, period.year, period.month, f.food.id);
        assertEquals(300, saved.amount, 0.001);

        // back on the home screen, the new budget's spending is computed
        f.main.pause().resume();
        LedgerFixture.settle();
        // The 300 budget minus the 45 food expense leaves 255.
        assertEquals("255", ((TextView) budget.findViewById(R.id.left_tv)).getText().toString());
    }
}
