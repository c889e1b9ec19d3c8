/*
 * Seeds a ledger through LedgerFixture, opens the trends screen from Main and checks each chart's
 * detail screen against sums worked out by hand. The charts are clicked in turn on the same trends
 * activity. The visible texts of each detail screen are collected for the asserts.
 */
package bravevex.lonicera.activity.trends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;

import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.model.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The older version's trends: this month's spending, net income and spending by category, from the
 * book's transactions, each opened from its chart on the trends screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TrendsTest {

    @Test
    public void chartsOpenThisMonthsFigures() {
        LedgerFixture f = new LedgerFixture();
        // Three expenses, 30 and 5 in food and 20 in other, plus one income of 100 in salary.
        f.add(TransactionType.EXPENSE, f.food, 30, 0);
        f.add(TransactionType.EXPENSE, f.food, 5, 0);
        f.add(TransactionType.EXPENSE, f.other, 20, 0);
        f.add(TransactionType.INCOME, f.salary, 100, 0);
        MainActivity main = f.startMain();
        PageRouter.jumpToTrends(main);
        TrendsActivity trends = Screens.next(main, TrendsActivity.class);
        // Both empty-state texts being hidden shows that the month and net-income charts have
        // data.
        assertEquals(View.GONE, trends.findViewById(R.id.month_empty_tv).getVisibility());
        assertEquals(View.GONE, trends.findViewById(R.id.net_income_empty_tv).getVisibility());

        trends.findViewById(R.id.month_chart).performClick();
        List<String> month = LedgerFixture.texts(Screens.next(trends, MonthActivity.class).getWindow().getDecorView());
        // This month's spending is 30 + 5 + 20 = 55 over 3 transactions.
        assertTrue(month.toString(), month.contains("$55") && month.contains(trends.getString(R.string.app_transactions, 3)));

        trends.findViewById(R.id.net_income_chart).performClick();
        List<String> net = LedgerFixture.texts(Screens.next(trends, NetIncomeActivity.class).getWindow().getDecorView());
        // Net income is 100 - 55 = 45, counted over all 4 transactions.
        assertTrue(net.toString(), net.contains("$45") && net.contains(trends.getString(R.string.app_transactions, 4)));

        trends.findViewById(R.id.category_chart_ll).performClick();
        List<String> category = LedgerFixture.texts(Screens.next(trends, CategoryActivity.class).getWindow().getDecorView());
        // Food's total is 30 + 5 = 35, shown next to the category name.
        assertTrue(category.toString(), category.contains(f.food.name) && category.contains("$35"));
    }
}
