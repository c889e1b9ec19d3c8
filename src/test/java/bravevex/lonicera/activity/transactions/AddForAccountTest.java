/*
 * Starts the add-transaction screen through ActivityNavigator, works it as a user would, then
 * reads back the single stored transaction to check its amount and accounts. accounts() runs
 * before the screen is driven because the account pickers list what it stores. saved() fails
 * unless exactly one transaction was written. When the calculator is started for a result, the
 * test hands that result back itself with receiveResult.
 */
package bravevex.lonicera.activity.transactions;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.transactions.add.AddTransactionActivity;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The account detail adds a transaction for its account, and pays a card bill by copying a
 * prepared transfer through the calculator (the calls it makes).
 */
@RunWith(RobolectricTestRunner.class)
public class AddForAccountTest {

    /**
     * Stores two USD accounts, a cash Wallet with id 1 and balance 100 and a credit Card with id 2
     * and balance 0; the assertions compare against these ids.
     */
    private static SQLiteDatabase accounts() {
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        AccountDao.insert(db, new Account(db, 1, "Wallet", AccountType.CASH, 100, Visibility.VISIBLE, "USD"));
        AccountDao.insert(db, new Account(db, 2, "Card", AccountType.CREDIT, 0, Visibility.VISIBLE, "USD"));
        return db;
    }

    /**
     * Fails unless exactly one transaction exists, then returns it, so a save that wrote two rows
     * is caught here.
     */
    private static Transaction saved(SQLiteDatabase db) {
        List<Transaction> all = TransactionDao.listAllByDate(db);
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void addingForAnAccountUsesThatAccount() {
        MainActivity main = Screens.main();
        SQLiteDatabase db = accounts();
        // The last argument is Card's id, which the saved transaction is expected to carry without
        // any account being picked.
        ActivityNavigator.openAddTransactionForAccount(main, 0, null, true, 2);
        AddTransactionActivity add = Screens.next(main, AddTransactionActivity.class);

        TextView amount = Screens.page(add.findViewById(R.id.pager)).findViewById(R.id.value_tv);
        // Tapping the amount starts the calculator for a result instead of leaving the add screen.
        Screens.tap(amount, amount.getText().toString());
        Intent request = Screens.started(add, CalculatorActivity.class);
        CalculatorActivity calc = Screens.next(request, CalculatorActivity.class);
        calc.findViewById(R.id.bt_08).performClick();
        calc.findViewById(R.id.bt_ok).performClick();
        // Robolectric does not route the result back on its own, so the calculator's result intent
        // is delivered to the waiting add screen here.
        Shadows.shadowOf(add).receiveResult(request, Activity.RESULT_OK, Shadows.shadowOf(calc).getResultIntent());
        Screens.settle();
        add.findViewById(R.id.save_btn).performClick();
        Screens.settle();

        Transaction t = saved(db);
        // The 8 keyed in is stored as -8.0.
        assertEquals(-8.0, t.amount, 0.001);
        assertEquals(2, t.accountId);
    }

    @Test
    public void payingACardBillCopiesTheTransfer() {
        MainActivity main = Screens.main();
        SQLiteDatabase db = accounts();
        Transaction bill = new Transaction();
        bill.type = TransactionType.TRANSFER;
        bill.inAccountId = 2;
        bill.amount = 30;
        bill.currencyCode = "USD";
        bill.note = "Card bill";
        // The prepared transfer carries amount 30. Pressing OK without any keys keeps that amount,
        // and the calculator then starts the add screen instead of returning a result.
        ActivityNavigator.openCalculatorCopy(main, 30, true, bill);
        CalculatorActivity calc = Screens.next(main, CalculatorActivity.class);
        calc.findViewById(R.id.bt_ok).performClick();
        AddTransactionActivity add = Screens.next(calc, AddTransactionActivity.class);
        Screens.tap(Screens.page(add.findViewById(R.id.pager)), add.getString(R.string.app_transfer_out));
        // Only the outgoing account is picked. The incoming Card, the amount and the note are
        // expected to come from the copied transfer.
        Screens.tap(Screens.dialog(), "Wallet");
        add.findViewById(R.id.save_btn).performClick();
        Screens.settle();

        Transaction t = saved(db);
        assertEquals(TransactionType.TRANSFER, t.type);
        assertEquals(30.0, t.amount, 0.001);
        assertEquals(1, t.outAccountId);
        assertEquals(2, t.inAccountId);
        assertEquals("Card bill", t.note);
    }
}
