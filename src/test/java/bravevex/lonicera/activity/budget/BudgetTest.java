/*
 * Covers the budget list and budget recalculation. One test shows a total budget with its
 * remainder, then hides it through long press, Delete and confirm, after which the empty view
 * replaces the list. Another inserts duplicate category budgets for one month and checks that
 * LedgerRebuilder.recalculateAll keeps one visible budget per category. The last moves the book's
 * month start to the 31st and checks that an expense in the middle of June counts in May's budget.
 */
package bravevex.lonicera.activity.budget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Calendar;


import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.R;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.main.home.BudgetPanel;
import bravevex.lonicera.data.dao.BudgetDao;
import bravevex.lonicera.data.dao.LedgerRebuilder;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.CalendarDay;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BudgetTest {

    @Test
    public void budgetListShowsWhatThePeriodSpent() {
        LedgerFixture f = new LedgerFixture();
        CalendarDay period = new CalendarDay(System.currentTimeMillis(), f.book.getMonthStart());
        f.add(TransactionType.EXPENSE, f.food, 120, 0);
        f.add(TransactionType.EXPENSE, f.other, 80, 0);
        f.add(TransactionType.INCOME, f.salary, 500, 0);
        // Category id -1 gives the total budget, as the row's "Total budget" title shows.
        Budget total = new Budget(BudgetDao.generateId(f.db), period.year, period.month, -1, 1000, f.book.getMonthStart());
        BudgetDao.insert(f.db, total);

        MainActivity main = f.startMain();
        LedgerFixture.tap(LedgerFixture.find(main.getWindow().getDecorView(), BudgetPanel.class).findViewById(R.id.header_ll));
        BudgetActivity budgets = LedgerFixture.next(main, BudgetActivity.class);

        ListView list = budgets.findViewById(R.id.budget_lv);
        View row = list.getAdapter().getView(0, null, list);
        // Left is 1000 minus the 120 and 80 expenses, which is 800; the 500 income does not lower
        // it.
        assertEquals(Arrays.asList("Total budget", "Left", "800"), LedgerFixture.texts(row));

        // hiding it: long click, Delete, confirm
        row.findViewById(R.id.category_budget_chart_ll).performLongClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_lv);
        LedgerFixture.clickRow(menu, "Delete");
        ShadowDialog.getLatestDialog().findViewById(R.id.done_tv).performClick();
        // Delete only hides the budget, and the stored row stays with INVISIBLE visibility.
        assertEquals(Visibility.INVISIBLE, BudgetDao.getById(f.db, total.id).visibility);
        assertEquals(View.VISIBLE, budgets.findViewById(R.id.empty_tv).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void recalculationKeepsOneBudgetPerCategoryAndMonth() {
        LedgerFixture f = new LedgerFixture();
        CalendarDay period = new CalendarDay(System.currentTimeMillis(), f.book.getMonthStart());
        // food 200 and 500, other 300 and 100: the larger of each pair stays
        long[] categories = {f.food.id, f.food.id, f.other.id, f.other.id};
        double[] amounts = {200, 500, 300, 100};
        for (int i = 0; i < amounts.length; i++) {
            BudgetDao.insert(f.db, new Budget(BudgetDao.generateId(f.db), period.year, period.month, categories[i], amounts[i], f.book.getMonthStart()));
        }
        LedgerRebuilder.recalculateAll(f.app, f.db, f.book.currencyCode);
        // Four rows over two categories leave two visible budgets.
        assertEquals(2, BudgetDao.listVisible(f.db).size());
        // The food budget that survives carries 500, not the 200 that was inserted first.
        assertEquals(500, BudgetDao.getVisibleByMonthCategory(f.db, period.year, period.month, f.food.id).amount, 0.001);
    }

    /** Months start on the 31st: June 15 lies in the period May 31 to June 30, so May's budget counts it. */
    @Test
    public void aMidJuneExpenseCountsInMaysBudgetWhenMonthsStartOnThe31st() {
        LedgerFixture f = new LedgerFixture();
        f.book.setMonthStart(31);
        // The new month start is written to the user database so that recalculation reads the
        // 31st.
        AccountBookDao.update(f.app.getUserDatabase(), f.book);
        // Calendar.MAY is Java's zero-based 4, and the budget itself stores month start 31.
        Budget may = new Budget(BudgetDao.generateId(f.db), 2025, Calendar.MAY, -1, 1000, 31);
        BudgetDao.insert(f.db, may);
        Transaction t = f.add(TransactionType.EXPENSE, f.food, 120, 0);
        Calendar june15 = Calendar.getInstance();
        june15.set(2025, Calendar.JUNE, 15, 12, 0, 0);
        // The transaction's date is moved to noon in the middle of June, in epoch seconds, and
        // saved before recalculating.
        t.datePosted = (int) (june15.getTimeInMillis() / 1000);
        TransactionDao.update(f.db, t);
        LedgerRebuilder.recalculateAll(f.app, f.db, f.book.currencyCode);
        // usedAmount is filled in by recalculateAll, not by the insert.
        assertEquals(120, BudgetDao.getById(f.db, may.id).usedAmount, 0.001);
    }
}
