/*
 * Checks that the budget advice screen proposes this period's amount by scaling last period's
 * daily spending. The test seeds a food expense worth two per day of the previous period and
 * reaches the budget editor from the home panel. It builds the advice screen by hand from the
 * intent the editor started for result, then feeds the accepted result back so the editor's amount
 * field can be checked.
 */
package bravevex.lonicera.activity.budget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import java.util.Calendar;

import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.main.home.BudgetPanel;
import bravevex.lonicera.model.CalendarDay;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BudgetAdviceTest {

    @Test
    public void adviceForecastsThisMonthFromLastMonthsDailySpending() {
        LedgerFixture f = new LedgerFixture();
        CalendarDay period = new CalendarDay(System.currentTimeMillis(), f.book.getMonthStart());
        CalendarDay last = period.previousMonth();
        // Day count of the period that begins on the book's month start, for example 30 or 31.
        int lastDays = DateUtils.getPeriodDayCount(last.year, last.month, last.day);
        // two a day over last month
        f.add(TransactionType.EXPENSE, f.food, 2 * lastDays, Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + 5);

        MainActivity main = f.startMain();
        LedgerFixture.tap(LedgerFixture.find(main.getWindow().getDecorView(), BudgetPanel.class).findViewById(R.id.content_ll));
        EditBudgetActivity edit = LedgerFixture.next(main, EditBudgetActivity.class);
        LedgerFixture.click(edit.findViewById(R.id.category_lsv), f.food.name);
        LedgerFixture.tap(edit.findViewById(R.id.advice_tv));
        ShadowActivity.IntentForResult request = Shadows.shadowOf(edit).getNextStartedActivityForResult();
        // Robolectric does not launch the requested activity, so it is built from the captured
        // intent and the main looper is idled to let its work finish.
        BudgetAdviceActivity advice = Robolectric.buildActivity(BudgetAdviceActivity.class, request.intent).setup().get();
        ShadowLooper.idleMainLooper();

        LedgerFixture.tap(advice.findViewById(R.id.accept_tv));
        Shadows.shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, Shadows.shadowOf(advice).getResultIntent());
        int days = DateUtils.getPeriodDayCount(period.year, period.month, period.day);
        // The forecast is two a day times this period's day count, for example 2 × 30 = 60 shown
        // as "60".
        assertEquals(String.valueOf(2 * days), ((EditText) edit.findViewById(R.id.amount_et)).getText().toString());
    }
}
