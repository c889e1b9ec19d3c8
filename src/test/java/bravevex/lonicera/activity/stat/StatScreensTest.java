/*
 * Robolectric tests that open each statistics screen from the intent its entry point builds: a
 * widget's pending intent, a StatType shortcut intent, or a plain class intent. They then compare
 * totals and first list rows with the seeded amounts. book seeds the transactions and starts the
 * main screen before any stat screen is built. start builds a screen and lets LedgerFixture settle
 * pending work so the text views are filled. Two tests build their own ledger: one sets the month
 * start to the 31st and restores a February state, the other ties one expense to the first visible
 * project.
 */
package bravevex.lonicera.activity.stat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.R;
import bravevex.lonicera.appwidget.WidgetItem;
import bravevex.lonicera.appwidget.AppWidgetType;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.dao.ProjectDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.StatType;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.MoneyFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The fixed statistics screens, opened as the widget, the shortcuts and the notification open
 * them, on a book with this month's expenses of 120 (food) and 80 (other), an income of 500, and
 * an expense of 1000 a year before.
 */
@RunWith(RobolectricTestRunner.class)
public class StatScreensTest {

    private static LedgerFixture book() {
        LedgerFixture f = new LedgerFixture();
        // The last argument places the transaction in time. 0 keeps the first three in the current
        // period, while 400 puts the 1000 expense outside every total checked below.
        f.add(TransactionType.EXPENSE, f.food, 120, 0);
        f.add(TransactionType.EXPENSE, f.other, 80, 0);
        f.add(TransactionType.INCOME, f.salary, 500, 0);
        f.add(TransactionType.EXPENSE, f.other, 1000, 400);
        // The main screen is started only after all transactions are seeded.
        f.startMain();
        return f;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Settling after setup lets loading finish so the screens' text views hold their values
        // before they are read.
        LedgerFixture.settle();
        return activity;
    }

    private static Intent widget(AppWidgetType type) {
        // Reads the intent held inside the widget item's pending intent, so the screen gets
        // exactly what the widget would send.
        return Shadows.shadowOf(new WidgetItem(type).createPendingIntent(LedgerFixture.app())).getSavedIntent();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the list's first row under its header. */
    private static List<String> firstRow(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // Adapter position getHeaderViewsCount() is the first data row, just past any header
        // views.
        return LedgerFixture.texts(list.getAdapter().getView(list.getHeaderViewsCount(), null, list));
    }

    @Test
    public void weekExpenseFromTheWidget() {
        book();
        WeekExpenseStatActivity week = start(WeekExpenseStatActivity.class, widget(AppWidgetType.WEEK_EXPENSE));
        // This period's expenses are 120 + 80 = 200, shown as -200. The 1000 expense is excluded.
        assertEquals("-200", text(week, R.id.total_tv));
        List<String> categories = LedgerFixture.texts(week.findViewById(R.id.category_lv));
        // Shares are 120 / 200 = 60.00% and 80 / 200 = 40.00%. The category added as f.other is
        // listed as Transport.
        assertEquals(Arrays.asList("Food", "-120(60.00%)", "Transport", "-80(40.00%)"), categories);
    }

    @Test
    public void categoryStatFromTheWidget() {
        book();
        CategoryStatActivity stat = start(CategoryStatActivity.class, widget(AppWidgetType.MONTH_EXPENSE));
        assertEquals("-200", text(stat, R.id.total_amount_tv));
        // The top row is Food, with its count of one transaction and its 120 total.
        assertEquals(Arrays.asList("Food (1)", "-120"), firstRow(stat, R.id.stat_category_lv));
    }

    @Test
    public void dayAndMonthTrendsFromTheShortcuts() {
        LedgerFixture f = book();
        DayStatActivity day = start(DayStatActivity.class, StatType.DAY_TREND.getIntent(f.app));
        assertEquals("-200", text(day, R.id.total_amount_tv));
        MonthStatActivity month = start(MonthStatActivity.class, StatType.MONTH_TREND.getIntent(f.app));
        // The month trend shows the net: 500 - 120 - 80 = 300.
        assertEquals("300", text(month, R.id.total_amount_tv));
    }

    @Test
    public void categoryMonthAndYearCategoryStats() {
        LedgerFixture f = book();
        // Opened with a bare intent. The screen shows the food category with only its 120.
        CategoryMonthStatActivity food = start(CategoryMonthStatActivity.class, new Intent(f.app, CategoryMonthStatActivity.class));
        assertEquals(f.food.name, text(food, R.id.account_tv));
        assertEquals("-120", text(food, R.id.total_amount_tv));
        YearCategoryStatActivity year = start(YearCategoryStatActivity.class, new Intent(f.app, YearCategoryStatActivity.class));
        // The year view also totals 200, so the 1000 expense at offset 400 falls outside the year
        // it shows.
        assertEquals("-200", text(year, R.id.total_amount_tv));
    }

    /** A book whose months start on the 31st: the previous arrow on February goes to January. */
    @Test
    public void dayTrendStepsBackFromAShortMonth() {
        LedgerFixture f = new LedgerFixture();
        // Saved through the DAO before the screen is built, so the screen reads 31 as the month
        // start.
        f.book.setMonthStart(31);
        AccountBookDao.update(f.app.getUserDatabase(), f.book);
        // This saved-instance bundle goes to setup with type, year and month, so the screen opens
        // on February 2025 whatever today's date is.
        Bundle state = new Bundle();
        state.putInt("type", TransactionType.EXPENSE.code);
        state.putInt("year", 2025);
        state.putInt("month", Calendar.FEBRUARY);
        DayStatActivity day = Robolectric.buildActivity(DayStatActivity.class, StatType.DAY_TREND.getIntent(f.app)).setup(state).get();
        // February has no 31st, yet stepping back must give January, compared in the format the
        // date text uses.
        LedgerFixture.tap(day.findViewById(R.id.last_month_iv));
        assertEquals(MoneyFormatter.formatYearMonth(f.app, 2025, Calendar.JANUARY), text(day, R.id.date_tv));
    }

    @Test
    public void projectStatShowsTheFirstProjectsSpending() {
        LedgerFixture f = new LedgerFixture();
        // The first visible project comes from the fixture's data. Only the 120 expense is
        // assigned to it.
        Project trip = ProjectDao.findFirstVisible(f.db);
        Transaction food = f.add(TransactionType.EXPENSE, f.food, 120, 0);
        food.projectId = trip.projectId;
        // Setting projectId on the object alone is not enough; the update writes it to the
        // database, where the screen reads it.
        TransactionDao.update(f.db, food);
        f.add(TransactionType.EXPENSE, f.other, 80, 0);
        f.startMain();

        ProjectCategoryStatActivity stat = start(ProjectCategoryStatActivity.class, new Intent(f.app, ProjectCategoryStatActivity.class));
        assertEquals(trip.name, text(stat, R.id.project_tv));
        // The total counts only the project's 120 expense, leaving out the 80 one.
        assertEquals("-120", text(stat, R.id.total_amount_tv));
    }
}
