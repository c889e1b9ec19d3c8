/*
 * Seeds a ledger with expenses, an income and a monthly budget, then opens the main screen and
 * reads the texts of the month, today and budget panels. The expected strings are worked out from
 * the seeded amounts.
 */
package bravevex.lonicera.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.home.BudgetPanel;
import bravevex.lonicera.activity.main.home.HomeStatPanelView;
import bravevex.lonicera.activity.main.home.TransactionPanel;
import bravevex.lonicera.data.dao.BudgetDao;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.CalendarDay;
import bravevex.lonicera.model.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static String text(View panel, int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTheMonthsTotalsTodaysTransactionsAndTheBudget() {
        LedgerFixture f = new LedgerFixture();
        // Gives the year and month of the current period, using the book's month start, so that
        // the budget inserted below falls in the month that is shown.
        CalendarDay period = new CalendarDay(System.currentTimeMillis(), f.book.getMonthStart());
        f.add(TransactionType.EXPENSE, f.food, 120, 0);
        f.add(TransactionType.EXPENSE, f.other, 80, 0);
        f.add(TransactionType.INCOME, f.salary, 500, 0);
        // Only this row has a non-zero last argument, and none of the asserted totals include its
        // 1000.
        f.add(TransactionType.EXPENSE, f.other, 1000, 400);
        BudgetDao.insert(f.db, new Budget(BudgetDao.generateId(f.db), period.year, period.month, -1, 1000, f.book.getMonthStart()));

        View home = f.startMain().findViewById(R.id.first_ll).getRootView();

        HomeStatPanelView month = LedgerFixture.find(home, HomeStatPanelView.class);
        // The month's expenses are 120 + 80 = 200, shown as -200. The surplus is the income of 500
        // minus 200, which is 300.
        assertEquals("-200", text(month, R.id.total_tv));
        assertEquals("Income 500 • Surplus 300", text(month, R.id.second_tv));

        TransactionPanel today = LedgerFixture.find(home, TransactionPanel.class);
        // Today's income and expense are shown with two decimals: +500.00 and -200.00.
        assertEquals("+500.00  -200.00", text(today, R.id.total_tv));
        List<String> rows = LedgerFixture.texts(today.findViewById(R.id.lv));
        assertTrue(rows.toString(), rows.contains(f.food.name) && rows.contains(f.salary.name));

        BudgetPanel budget = LedgerFixture.find(home, BudgetPanel.class);
        // The budget of 1000 less the 200 spent leaves 800.
        assertEquals("200", text(budget, R.id.expense_tv));
        assertEquals("800", text(budget, R.id.left_tv));
    }
}
