/*
 * Drives the recurring-transaction screens under Robolectric, from Main's Advance list through the
 * list screen to the add screen and its pages. The first test seeds a cash account, enters 50
 * through the calculator, picks yesterday as the start date and saves. It then checks the book,
 * the account balance, and that leaving Main adds no second record. The second test sets a
 * handling charge on the transfer page twice: before membership, Done sends the user to the member
 * screen; after Screens.premium the charge is kept and saved with the recurring item.
 */
package bravevex.lonicera.activity.cycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Opened;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.CycleTransactionDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.RecurringTransaction;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AdvanceFeature;
import bravevex.lonicera.model.Visibility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Recurring transactions from the Advance tab: one added with a start date that has passed is
 * recorded into the book; its handling charge is for members.
 */
@RunWith(RobolectricTestRunner.class)
public class CycleTransactionTest {

    /** The add screen's page of the given type. */
    static View page(AddCycleTransactionActivity add, Class<? extends Fragment> type) {
        // Returns the view of the first attached fragment of the requested class, so the test
        // reaches a page's widgets directly rather than through the activity's own layout.
        for (Fragment fragment : add.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        // Failing as an assertion turns a missing page into a plain test failure rather than a
        // null view used later.
        throw new AssertionError("no page " + type);
    }

    @Test
    public void anItemDueYesterdayIsRecordedOnce() {
        ActivityController<MainActivity> controller = Screens.main(3);
        MainActivity main = controller.get();
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        // Wallet starts at an opening balance of 0, so after the save its balance equals the
        // recorded amount alone.
        AccountDao.insert(db, new Account(db, 1, "Wallet", AccountType.CASH, 0, Visibility.VISIBLE, "USD"));
        Screens.click(main.findViewById(R.id.second_lv), AdvanceFeature.CYCLE.getName(main));
        // Opened.next hands back the controller, not only the activity, so the list can be brought
        // to the front again later with Opened.back.
        ActivityController<CycleTransactionActivity> listController = Opened.next(main, CycleTransactionActivity.class);
        CycleTransactionActivity list = listController.get();
        Screens.titleAction(list, 0).performClick();
        AddCycleTransactionActivity add = Screens.next(list, AddCycleTransactionActivity.class);
        View page = page(add, CycleExpenseFragment.class);
        // The amount field still reads "0"; tapping it opens the calculator screen.
        Screens.click(page, "0");
        CalculatorActivity calc = Screens.next(add, CalculatorActivity.class);
        // Keys 5, then 0, then OK give 50.
        calc.findViewById(R.id.bt_05).performClick();
        calc.findViewById(R.id.bt_00).performClick();
        calc.findViewById(R.id.bt_ok).performClick();
        // Passes the calculator's result back to the add screen, as the platform would once the
        // calculator finishes.
        Screens.returnResult(add, calc);
        Screens.click(page, add.getString(R.string.app_start_date));
        // Yesterday is picked from the start date dialog, so the item is already due when it is
        // saved.
        Screens.click(Screens.dialog().getWindow().getDecorView(), add.getString(R.string.time_yesterday));
        // Lets the date choice reach the page before the save button is pressed.
        Screens.settle(add);
        add.findViewById(R.id.save_btn).performClick();
        // The add screen closes itself after a successful save.
        assertTrue(add.isFinishing());
        // Resuming the list makes it show the item that was just saved.
        list = Opened.back(listController);
        assertNotNull(Screens.withText(list.findViewById(R.id.lv), "1/12"));
        List<Transaction> recorded = TransactionDao.listAllByDate(db);
        assertEquals(1, recorded.size());
        // Expenses are stored negative: 50 entered becomes -50.
        assertEquals(-50, recorded.get(0).amount, 0);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Calendar posted = Calendar.getInstance();
        // datePosted is in seconds while Calendar takes milliseconds; the 1000L factor keeps the
        // product a long so it cannot overflow an int.
        posted.setTimeInMillis(recorded.get(0).datePosted * 1000L);
        // Only the day is compared, because the time of day stored need not match the test's
        // clock.
        assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), posted.get(Calendar.DAY_OF_YEAR));
        // Starting from 0, one record of -50 leaves the balance at -50.
        assertEquals(-50, AccountDao.findByName(db, "Wallet").balance, 0);
        // Going back out of Main must not record the due item a second time, so the count is still
        // 1.
        Screens.back(controller);
        assertEquals(1, TransactionDao.listAllByDate(db).size());
    }

    @Test
    public void theHandlingChargeIsForMembers() {
        // The user is logged in but not yet a member, so the charge is refused first.
        Screens.login();
        MainActivity main = Screens.main(3).get();
        Screens.click(main.findViewById(R.id.second_lv), AdvanceFeature.CYCLE.getName(main));
        CycleTransactionActivity list = Screens.next(main, CycleTransactionActivity.class);
        Screens.titleAction(list, 0).performClick();
        AddCycleTransactionActivity add = Screens.next(list, AddCycleTransactionActivity.class);
        // The handling charge field is on the transfer tab.
        Screens.click(add.findViewById(R.id.tab), add.getString(R.string.app_transfer));
        Screens.settle(add);
        View page = page(add, CycleTransferFragment.class);

        Screens.click(page, add.getString(R.string.app_handling_charge));
        Dialog charge = Screens.dialog();
        ((EditText) charge.findViewById(R.id.value_et)).setText("2");
        charge.findViewById(R.id.done_tv).performClick();
        // Without membership, Done starts the member screen instead of keeping the charge.
        assertEquals(VipMemberActivity.class.getName(), Shadows.shadowOf(add).getNextStartedActivity().getComponent().getClassName());

        // Membership is turned on in the same session, and the same steps must now keep the
        // charge.
        Screens.premium();
        Screens.click(page, add.getString(R.string.app_handling_charge));
        charge = Screens.dialog();
        ((EditText) charge.findViewById(R.id.value_et)).setText("2");
        charge.findViewById(R.id.done_tv).performClick();
        // getNextStartedActivity removes each intent it returns, so the earlier member intent is
        // gone and null means nothing new was started.
        assertNull(Shadows.shadowOf(add).getNextStartedActivity());
        add.findViewById(R.id.save_btn).performClick();
        // The item is read back from the database: the charge of 2 entered is stored as -2 in
        // amount2.
        RecurringTransaction saved = CycleTransactionDao.listAll(LoniceraApplication.getInstance().getDatabase()).get(0);
        assertTrue(saved.fixedAmount);
        assertEquals(-2, saved.amount2, 0);
    }
}
