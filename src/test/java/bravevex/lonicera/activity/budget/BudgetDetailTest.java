/*
 * Verifies that a category budget's detail screen shows the budget, what that category spent in
 * the current period and what is left, and lists the category's transaction. The test seeds food
 * and other expenses and a budget for food only, then goes from the home panel to the budget list,
 * its first row and the detail screen.
 */
package bravevex.lonicera.activity.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class BudgetDetailTest {

    @Test
    public void detailShowsTheCategorysSpendingOfThePeriod() {
        LedgerFixture f = new LedgerFixture();
        CalendarDay period = new CalendarDay(System.currentTimeMillis(), f.book.getMonthStart());
        f.add(TransactionType.EXPENSE, f.food, 120, 0);
        f.add(TransactionType.EXPENSE, f.other, 80, 0);
        // The budget covers food only, so the 80 spent on other must not count toward it.
        BudgetDao.insert(f.db, new Budget(BudgetDao.generateId(f.db), period.year, period.month, f.food.id, 200, f.book.getMonthStart()));

        MainActivity main = f.startMain();
        LedgerFixture.tap(LedgerFixture.find(main.getWindow().getDecorView(), BudgetPanel.class).findViewById(R.id.header_ll));
        BudgetActivity budgets = LedgerFixture.next(main, BudgetActivity.class);
        ListView list = budgets.findViewById(R.id.budget_lv);
        // The single budget is row 0; tapping its chart area opens its detail.
        LedgerFixture.tap(list.getAdapter().getView(0, null, list).findViewById(R.id.category_budget_chart_ll));
        BudgetDetailActivity detail = LedgerFixture.next(budgets, BudgetDetailActivity.class);

        // The 200 budget minus 120 used leaves 80, each shown with two decimals.
        assertEquals("200.00", ((TextView) detail.findViewById(R.id.budget_tv)).getText().toString());
        assertEquals("120.00", ((TextView) detail.findViewById(R.id.used_tv)).getText().toString());
        assertEquals("80.00", ((TextView) detail.findViewById(R.id.left_tv)).getText().toString());
        assertTrue(LedgerFixture.texts(detail.findViewById(R.id.trans_lv)).toString(),
                LedgerFixture.texts(detail.findViewById(R.id.trans_lv)).contains(f.food.name));
    }
}
