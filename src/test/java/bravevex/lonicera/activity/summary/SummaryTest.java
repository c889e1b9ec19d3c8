/*
 * Robolectric test of the weekly summary reached through PageRouter. It checks texts collected
 * from the whole window rather than from particular views. Two expenses are added now, and one of
 * 7 at offset 7, which the assertions place in last week. The test then switches weeks through the
 * title's popup menu and opens that week's categories from the top category row.
 */
package bravevex.lonicera.activity.summary;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The older version's weekly summary: this week's spending in total and by category, last week's
 * from the title menu, and that week's categories on their own screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SummaryTest {

    @Test
    public void summaryShowsThisWeekAndLastWeek() {
        LedgerFixture f = new LedgerFixture();
        f.add(TransactionType.EXPENSE, f.food, 30, 0);
        f.add(TransactionType.EXPENSE, f.other, 20, 0);
        f.add(TransactionType.EXPENSE, f.other, 7, 7);
        MainActivity main = f.startMain();
        PageRouter.jumpToSummary(main);
        SummaryActivity summary = Screens.next(main, SummaryActivity.class);
        List<String> week = LedgerFixture.texts(summary.getWindow().getDecorView());
        // This week totals 30 + 20 = 50. The failure message prints every text found.
        assertTrue(week.toString(), week.containsAll(List.of("$50", f.food.name, "$30", f.other.name, "$20")));

        summary.findViewById(R.id.overflow_iv).performClick();
        // The menu is a separate popup window, so its content view comes from Robolectric's latest
        // popup and is laid out before a row can be clicked by its text.
        View menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Screens.layout(menu);
        Screens.click(menu, summary.getString(R.string.app_last_week));
        Screens.settle(summary);
        List<String> last = LedgerFixture.texts(summary.getWindow().getDecorView());
        // Last week holds only the 7 expense, so the 50 total must be gone.
        assertTrue(last.toString(), last.contains("$7") && !last.contains("$50"));

        // Clicked after the switch, so the categories screen must list the other category with 7.
        summary.findViewById(R.id.top_category_ll).performClick();
        List<String> categories = LedgerFixture.texts(Screens.next(summary, WeekCategoryActivity.class).getWindow().getDecorView());
        assertTrue(categories.toString(), categories.contains(f.other.name) && categories.contains("$7"));
    }
}
