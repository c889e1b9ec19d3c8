/*
 * Checks that one day's saving rolls up through the year, month and day savings screens. An
 * expense of 20 and a saving row for today are written straight into the ledger database, and then
 * main is started. The year screen is opened with an explicit intent, and its row showing 30 is
 * tapped to reach the month. The same is done on the month to reach the day. The day screen must
 * show the budget, the spend, what is left and the expense itself.
 */
package bravevex.lonicera.activity.saving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.R;
import bravevex.lonicera.model.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Day-budget savings, from the year (a screen that Android starts) down to a day. */
@RunWith(RobolectricTestRunner.class)
public class SavingTest {

    /** Stores today's saving record as the sync stores it: a budget of 50 with 20 spent. */
    private static void saveToday(LedgerFixture f) {
        Calendar today = Calendar.getInstance();
        ContentValues saving = new ContentValues();
        saving.put("id", 1);
        saving.put("year", today.get(Calendar.YEAR));
        // Calendar.MONTH counts from zero, and the row stores the month exactly as Calendar gives
        // it.
        saving.put("month", today.get(Calendar.MONTH));
        saving.put("day", today.get(Calendar.DAY_OF_MONTH));
        saving.put("budgetAmount", 50);
        saving.put("usedAmount", 20);
        // A budget of 50 minus 20 used leaves 30, the figure that every total and row below is
        // matched against.
        saving.put("savingAmount", 30);
        saving.put("savingTime", today.getTimeInMillis());
        f.db.insert("Saving", null, saving);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void savingsOfTheYearTheMonthAndTheDay() {
        LedgerFixture f = new LedgerFixture();
        f.add(TransactionType.EXPENSE, f.food, 20, 0);
        saveToday(f);
        f.startMain();

        YearSavingActivity year = Robolectric.buildActivity(YearSavingActivity.class, new Intent(f.app, YearSavingActivity.class)).setup().get();
        ListView months = year.findViewById(R.id.lv);
        assertEquals("30", text(year, R.id.total_amount_tv));
        // Rows are picked by their shown text, so "30" selects the entry holding today's saving.
        LedgerFixture.clickRow(months, "30");
        MonthSavingActivity month = LedgerFixture.next(year, MonthSavingActivity.class);
        assertEquals("30", text(month, R.id.total_amount_tv));
        LedgerFixture.clickRow((ListView) month.findViewById(R.id.lv), "30");
        DaySavingActivity day = LedgerFixture.next(month, DaySavingActivity.class);
        assertEquals("50", text(day, R.id.budget_tv));
        assertEquals("20", text(day, R.id.used_tv));
        assertEquals("30", text(day, R.id.left_tv));
        List<String> spent = LedgerFixture.texts(day.findViewById(R.id.trans_lv));
        // The list itself is the failure message, so a miss shows what the rows actually held.
        assertTrue(spent.toString(), spent.contains(f.food.name) && spent.contains("-20"));
    }
}
