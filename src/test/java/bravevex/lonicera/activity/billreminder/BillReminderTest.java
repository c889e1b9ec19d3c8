/*
 * Drives the bill reminder screens end to end and checks BillDao's monthly repeat rule. The first
 * test starts from the empty list and adds a bill on the edit screen, which first refuses a
 * missing amount and then accepts a formatted one. It then renames the bill from its row and
 * deletes it through a title action and a confirm dialog, checking the Bill rows after each step.
 * The second test seeds a monthly bill on the 31st of a month and asks for reminders over April,
 * expecting the date to fall back to the last day of April.
 */
package bravevex.lonicera.activity.billreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.Opened;
import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.data.bean.Bill;
import bravevex.lonicera.data.db.BillDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The older version's bill reminders: a bill added on the edit screen is stored in the book's
 * Bill table and listed under this month; it is edited and deleted from its row.
 */
@RunWith(RobolectricTestRunner.class)
public class BillReminderTest {

    @Test
    public void billIsAddedEditedAndDeleted() {
        LedgerFixture f = new LedgerFixture();
        MainActivity main = f.startMain();
        PageRouter.jumpToBr(main);
        ActivityController<BrActivity> list = Opened.next(main, BrActivity.class);
        BrActivity br = list.get();
        assertNotNull(Screens.withText(br.getWindow().getDecorView(), br.getString(R.string.br_no_br)));

        Screens.titleAction(br, 0).performClick();
        BrEditActivity add = Screens.next(br, BrEditActivity.class);
        ((EditText) add.findViewById(R.id.bill_name_et)).setText("Rent");
        // With only a name set, title action 0 toasts the amount hint and leaves the screen open.
        Screens.titleAction(add, 0).performClick();
        assertEquals(add.getString(R.string.br_bill_amount_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.bill_amount_et)).setText("$1,200.50");
        Screens.titleAction(add, 0).performClick();
        assertTrue(add.isFinishing());

        List<Bill> bills = BillDao.getAll(f.db);
        assertEquals(1, bills.size());
        assertEquals(1200.5, bills.get(0).amount, 0);
        br = Opened.back(list);
        List<String> texts = LedgerFixture.texts(br.getWindow().getDecorView());
        // A row's text starts with the name, two spaces and the formatted amount.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Rent  $1,200.50")));

        Screens.click(br.getWindow().getDecorView(), texts.stream().filter(t -> t.startsWith("Rent")).findFirst().get());
        BrEditActivity edit = Screens.next(br, BrEditActivity.class);
        // The edit screen shows the stored double as plain digits, without currency sign or
        // grouping.
        assertEquals("1200.5", ((EditText) edit.findViewById(R.id.bill_amount_et)).getText().toString());
        ((EditText) edit.findViewById(R.id.bill_name_et)).setText("Rent due");
        // For an existing bill the save action is at index 1, while index 0 deletes, as the last
        // step shows.
        Screens.titleAction(edit, 1).performClick();
        assertEquals("Rent due", BillDao.find(f.db, bills.get(0).id).name);
        br = Opened.back(list);
        assertTrue(LedgerFixture.texts(br.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Rent due")));

        PageRouter.jumpToBrEdit(br, bills.get(0).id);
        edit = Screens.next(br, BrEditActivity.class);
        Screens.titleAction(edit, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.done_tv).performClick();
        assertTrue(edit.isFinishing());
        assertNull(BillDao.find(f.db, bills.get(0).id));
    }

    @Test
    public void monthlyBillOnThe31stIsDueOnTheLastDayOfApril() {
        LedgerFixture f = new LedgerFixture();
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2025, Calendar.JANUARY, 31, 9, 0);
        // The date is given in epoch seconds, and the byte flag asks for a monthly repeat.
        BillDao.add(f.db, new Bill(1, "Rent", 100, (int) (day.getTimeInMillis() / 1000L), (byte) Bill.REPEAT_ONE_MONTH));
        day.clear();
        day.set(2025, Calendar.APRIL, 1);
        // The window runs from April 1 at 00:00 to one millisecond before May 1.
        long from = day.getTimeInMillis();
        day.add(Calendar.MONTH, 1);
        List<Bill> due = BillDao.getReminders(f.db, from, day.getTimeInMillis() - 1);
        assertEquals(1, due.size());
        day.setTimeInMillis(due.get(0).mReminderTime);
        // April has 30 days, so the 31st is clamped to the last day instead of rolling into May.
        assertEquals(30, day.get(Calendar.DAY_OF_MONTH));
    }
}
