/*
 * Walks through moving budget from one category to another. Food has a 200 budget with 150 spent
 * and other has 100. The transfer screen, opened from the first row's long-press menu, picks its
 * target through the select screen, which is built by hand from the captured intent; its result is
 * then fed back. Three amounts are tried: zero is refused with a toast, 60 is more than food has
 * left and changes nothing, and 30 is moved and closes the screen.
 */
package bravevex.lonicera.activity.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.main.home.BudgetPanel;
import bravevex.lonicera.data.dao.BudgetDao;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.CalendarDay;
import bravevex.lonicera.model.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BudgetTransferTest {

    @Test
    public void movesAnAmountToTheBudgetPickedAndRefusesMoreThanIsLeft() {
        LedgerFixture f = new LedgerFixture();
        CalendarDay period = new CalendarDay(System.currentTimeMillis(), f.book.getMonthStart());
        f.add(TransactionType.EXPENSE, f.food, 150, 0);
        Budget food = new Budget(BudgetDao.generateId(f.db), period.year, period.month, f.food.id, 200, f.book.getMonthStart());
        Budget other = new Budget(BudgetDao.generateId(f.db), period.year, period.month, f.other.id, 100, f.book.getMonthStart());
        BudgetDao.insert(f.db, food);
        BudgetDao.insert(f.db, other);

        MainActivity main = f.startMain();
        LedgerFixture.tap(LedgerFixture.find(main.getWindow().getDecorView(), BudgetPanel.class).findViewById(R.id.header_ll));
        BudgetActivity budgets = LedgerFixture.next(main, BudgetActivity.class);
        ListView list = budgets.findViewById(R.id.budget_lv);
        // The transfer starts from the first row, which the later checks expect to be the food
        // budget.
        list.getAdapter().getView(0, null, list).findViewById(R.id.category_budget_chart_ll).performLongClick();
        LedgerFixture.clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_lv), budgets.getString(R.string.budget_transfer));
        BudgetTransferActivity transfer = LedgerFixture.next(budgets, BudgetTransferActivity.class);

        LedgerFixture.tap(transfer.findViewById(R.id.to_ll));
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(transfer).getNextStartedActivityForResult();
        BudgetSelectActivity select = org.robolectric.Robolectric.buildActivity(BudgetSelectActivity.class, pick.intent).setup().get();
        ListView choices = select.findViewById(R.id.lv);
        // Only one of the two budgets is offered as a target.
        assertEquals(1, choices.getAdapter().getCount());
        LedgerFixture.tap(choices.getAdapter().getView(0, null, choices).findViewById(R.id.category_budget_chart_ll));
        assertTrue(select.isFinishing());
        Shadows.shadowOf(transfer).receiveResult(pick.intent, Activity.RESULT_OK, Shadows.shadowOf(select).getResultIntent());

        EditText amount = transfer.findViewById(R.id.amount_et);
        amount.setText("0");
        LedgerFixture.tap(transfer.findViewById(R.id.ok_tv));
        assertEquals(transfer.getString(R.string.budget_transfer_must_more_zero), ShadowToast.getTextOfLatestToast());
        amount.setText("60");
        LedgerFixture.tap(transfer.findViewById(R.id.ok_tv));
        // 60 is more than the 200 − 150 = 50 left on food, so food keeps 200.
        assertEquals(200, BudgetDao.getById(f.db, food.id).amount, 0.001);

        amount.setText("30");
        LedgerFixture.tap(transfer.findViewById(R.id.ok_tv));
        assertTrue(transfer.isFinishing());
        // 30 fits within the 50 left, so food drops to 170 and other rises to 130.
        assertEquals(170, BudgetDao.getById(f.db, food.id).amount, 0.001);
        assertEquals(130, BudgetDao.getById(f.db, other.id).amount, 0.001);
    }
}
