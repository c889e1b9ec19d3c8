/*
 * Checks, under Robolectric, that a daily recurring expense whose start lies almost two days back
 * is booked when the main screen opens. The booked items then show as unread entries in the
 * reminder list until the title bar's read-all action clears them. The recurrence is seeded
 * straight through the DAOs on the app's database. The test then opens Me, follows the reminder
 * entry to AlertActivity, and asserts both the list rows and the pending count that ReminderQuery
 * reads from the main and log databases.
 */
package bravevex.lonicera.activity.alert;

import static bravevex.lonicera.PrefsSteps.app;
import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import bravevex.lonicera.PrefsSteps;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.CycleTransactionDao;
import bravevex.lonicera.data.dao.ReminderQuery;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.RecurringTransaction;
import bravevex.lonicera.model.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Due items on start and the reminder centre that shows them, opened from Me.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    @Test
    public void aDueRecurringExpenseIsBookedOnStartAndRemindedUntilRead() {
        PrefsSteps.firstRun();
        SQLiteDatabase db = app().getDatabase();
        RecurringTransaction rent = new RecurringTransaction();
        rent.id = CycleTransactionDao.generateId(db);
        rent.name = "Rent";
        rent.type = TransactionType.EXPENSE;
        rent.cycle = RecurringTransaction.Cycle.DAY;
        rent.maxCount = 10;
        rent.amount = 12.5;
        rent.currencyCode = app().getCurrentAccountBook().currencyCode;
        // The account is inserted before its id is copied into rent, so the recurrence points at a
        // stored row.
        Account cash = new Account(db, AccountDao.nextId(db), "Cash", AccountType.CASH, 100, Visibility.VISIBLE, rent.currencyCode);
        cash.prepareForSave();
        AccountDao.insert(db, cash);
        rent.accountId = cash.id;
        // Takes the first top-level expense category left by firstRun; get(0) throws if there is
        // none.
        rent.categoryId = CategoryDao.listTopLevelByType(db, TransactionType.EXPENSE).get(0).id;
        // In epoch seconds this is now minus 172800 plus 60, one minute short of two full days
        // back.
        rent.datePosted = (int) (System.currentTimeMillis() / 1000 - 2 * 86400 + 60);
        CycleTransactionDao.insert(db, rent);

        MainActivity main = PrefsSteps.me();
        // two days ago and yesterday are booked; today's comes a minute later
        assertEquals(2, TransactionDao.countAll(db));

        PrefsSteps.clickText(main, main.getString(R.string.app_reminder));
        AlertActivity alerts = PrefsSteps.next(main, AlertActivity.class);
        ListView list = alerts.findViewById(R.id.alert_lv);
        // One row for each of the two booked occurrences; the first row carries the recurring
        // title and a visible unread dot.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(main.getString(R.string.app_cycle), ((TextView) row.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.dot_view).getVisibility());
        // Both reminders still count as pending before anything is read.
        assertEquals(2, ReminderQuery.countPending(db, alerts.getLogDatabase(), 1));

        // the title bar's "read all"
        PrefsSteps.click(((ViewGroup) alerts.findViewById(R.id.expand_action_ll)).getChildAt(0));
        // A freshly built row reflects the read state set by the click, so its dot is now hidden.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.dot_view).getVisibility());
        assertEquals(0, ReminderQuery.countPending(db, alerts.getLogDatabase(), 1));
    }
}
