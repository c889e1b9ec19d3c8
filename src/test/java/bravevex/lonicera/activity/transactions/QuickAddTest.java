/*
 * Drives the main add button end to end. Calculator keys give the amount, the add screen's rows
 * pick account, tag, merchant, project, time and note, and the saved transaction and the account
 * balance are then read back. The pickers list the rows stored first, so those inserts come before
 * the screen is opened. A second test checks that a calculator error stops the flow on the keypad.
 */
package bravevex.lonicera.activity.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.transactions.add.AddTransactionActivity;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.MerchantDao;
import bravevex.lonicera.data.dao.ProjectDao;
import bravevex.lonicera.data.dao.TagDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Merchant;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;

import net.simonvt.timepicker.TimePicker;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class QuickAddTest {

    @Test
    public void mainAddButtonSavesAnExpenseWithItsDetails() {
        MainActivity main = Screens.main();
        LoniceraApplication app = LoniceraApplication.getInstance();
        SQLiteDatabase db = app.getDatabase();
        AccountDao.insert(db, new Account(db, 1, "Wallet", AccountType.CASH, 100, Visibility.VISIBLE, "USD"));
        TagDao.insert(db, new Category2(TagDao.nextUnusedId(db), "Trip"));
        MerchantDao.insert(db, new Merchant(db, "Bakery"));
        ProjectDao.insert(db, new Project(ProjectDao.generateId(db), "House", Visibility.VISIBLE));

        main.findViewById(R.id.fab).performClick();
        CalculatorActivity calc = Screens.next(main, CalculatorActivity.class);
        // Keys 1, 2, +, 3 and = give 12 + 3 = 15, and OK carries that amount to the add screen.
        for (int key : new int[]{R.id.bt_01, R.id.bt_02, R.id.bt_add, R.id.bt_03, R.id.bt_equal, R.id.bt_ok}) {
            calc.findViewById(key).performClick();
        }
        AddTransactionActivity add = Screens.next(calc, AddTransactionActivity.class);
        View page = Screens.page(add.findViewById(R.id.pager));

        Screens.tap(page, add.getString(R.string.app_account));
        Screens.tap(Screens.dialog(), "Wallet");
        Screens.tap(page, add.getString(R.string.app_label));
        Screens.tap(Screens.dialog(), "Trip");
        // The tag dialog is closed with Done after Trip is picked.
        Screens.tap(Screens.dialog(), add.getString(R.string.app_done));
        Screens.tap(page, add.getString(R.string.app_merchant));
        Screens.tap(Screens.dialog(), "Bakery");
        Screens.tap(page, add.getString(R.string.trans_project));
        Screens.tap(Screens.dialog(), "House");
        ViewGroup handles = page.findViewById(R.id.handle_ll);
        // The time handle is found by its text, which has to look like a time such as 9:05 or 9:05
        // AM; tapping it opens the time picker dialog, and any other handle is left alone.
        for (int i = 0; i < handles.getChildCount(); i++) {
            TextView handle = handles.getChildAt(i).findViewById(R.id.handle_tv);
            if (handle != null && handle.getText().toString().matches("\\d+:\\d\\d.*")) {
                Screens.tap(handle, handle.getText().toString());
            }
        }
        ((TimePicker) Screens.dialog().findViewById(R.id.timePicker)).setCurrentHour(7);
        Screens.tap(Screens.dialog(), add.getString(android.R.string.ok));
        // The notes field is reached through the row that holds the Notes label.
        View notes = (View) Screens.find(page, add.getString(R.string.app_notes)).getParent();
        ((EditText) notes.findViewById(R.id.value_et)).setText("bread");
        add.findViewById(R.id.save_btn).performClick();
        Screens.settle();

        List<Transaction> all = TransactionDao.listAllByDate(db);
        assertEquals(1, all.size());
        Transaction t = TransactionDao.getById(db, all.get(0).id);
        // The amount 15 is stored as -15.0.
        assertEquals(-15.0, t.amount, 0.001);
        assertEquals(1, t.accountId);
        assertEquals("bread", t.note);
        // No category was picked, so the first expense category is expected.
        assertEquals(CategoryDao.findFirstByType(db, TransactionType.EXPENSE).id, t.categoryId);
        assertEquals(ProjectDao.findByName(db, "House").projectId, t.projectId);
        // The merchant's id is stored in groupId.
        assertEquals(MerchantDao.findByName(db, "Bakery").merchantId, t.groupId);
        assertEquals("Trip", TagDao.listByTransactionId(db, t.id).get(0).name);
        Calendar posted = Calendar.getInstance();
        // datePosted is in seconds, so it is multiplied by 1000 as a long before the hour is read
        // in the default time zone.
        posted.setTimeInMillis(t.datePosted * 1000L);
        assertEquals(7, posted.get(Calendar.HOUR_OF_DAY));
        // Saving takes the wallet from 100 to 100 - 15 = 85.
        assertEquals(85, AccountDao.findById(db, 1).balance, 0.001);
    }

    @Test
    public void theKeypadShowsWhatItCannotEvaluateAndGoesNoFurther() {
        MainActivity main = Screens.main();
        main.findViewById(R.id.fab).performClick();
        CalculatorActivity calc = Screens.next(main, CalculatorActivity.class);
        // Keys 5, divide, 0 and = divide by zero.
        for (int key : new int[]{R.id.bt_05, R.id.bt_div, R.id.bt_00, R.id.bt_equal}) {
            calc.findViewById(key).performClick();
        }
        assertEquals(calc.getString(R.string.calculator_error_div_zero), ((TextView) calc.findViewById(R.id.tv_value)).getText().toString());
        calc.findViewById(R.id.bt_ok).performClick();
        Screens.settle();
        // OK after an error starts no activity.
        assertNull(Shadows.shadowOf(calc).getNextStartedActivity());
    }
}
