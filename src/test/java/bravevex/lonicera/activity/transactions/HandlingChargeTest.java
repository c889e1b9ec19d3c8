/*
 * Builds a transfer out of the cash Wallet on the add screen and adds a handling charge to it,
 * once as a member and once as a non-member; a third test tries a transfer into the same account.
 * openTransfer stores the accounts and leaves the add screen open and filled in, and each test
 * continues from there. The member test calls Screens.premium before opening the main screen.
 * Results are read back through TransactionDao and TransactionLinkDao.
 */
package bravevex.lonicera.activity.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.transactions.add.AddTransactionActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.data.dao.TransactionLinkDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.HandlingChargeType;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The handling charge of a transfer is for members: others are sent to the membership page. */
@RunWith(RobolectricTestRunner.class)
public class HandlingChargeTest {

    /**
     * Stores Wallet (id 1, balance 100) and Bank (id 2, balance 500), then keys 5 and 0 for an
     * amount of 50. It switches to the transfer tab and picks Wallet as the outgoing account and
     * the named account as the incoming one.
     */
    private AddTransactionActivity openTransfer(MainActivity main, String in) {
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        AccountDao.insert(db, new Account(db, 1, "Wallet", AccountType.CASH, 100, Visibility.VISIBLE, "USD"));
        AccountDao.insert(db, new Account(db, 2, "Bank", AccountType.DEBIT, 500, Visibility.VISIBLE, "USD"));
        main.findViewById(R.id.fab).performClick();
        CalculatorActivity calc = Screens.next(main, CalculatorActivity.class);
        calc.findViewById(R.id.bt_05).performClick();
        calc.findViewById(R.id.bt_00).performClick();
        calc.findViewById(R.id.bt_ok).performClick();
        AddTransactionActivity add = Screens.next(calc, AddTransactionActivity.class);
        Screens.tap(add.findViewById(R.id.tab), add.getString(R.string.app_transfer));
        View page = Screens.page(add.findViewById(R.id.pager));
        Screens.tap(page, add.getString(R.string.app_transfer_out));
        Screens.tap(Screens.dialog(), "Wallet");
        Screens.tap(page, add.getString(R.string.app_transfer_in));
        Screens.tap(Screens.dialog(), in);
        return add;
    }

    @Test
    public void aMemberSavesTheChargeAsALinkedExpense() throws Exception {
        Screens.premium();
        MainActivity main = Screens.main();
        AddTransactionActivity add = openTransfer(main, "Bank");
        // The charge row is tapped on the pager, and the dialog it opens is found by its
        // check-mark view.
        Screens.tap(add.findViewById(R.id.pager), add.getString(R.string.app_handling_charge));
        View dialog = Screens.dialogWith(R.id.true_check_iv);
        // Done with an empty value is refused with a toast, and the dialog stays open for the
        // value set next.
        Screens.tap(dialog, add.getString(R.string.app_done));
        assertEquals(add.getString(R.string.trans_charge_input_null_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.value_et)).setText("2");
        Screens.tap(dialog, add.getString(R.string.app_done));
        add.findViewById(R.id.save_btn).performClick();
        Screens.settle();

        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        List<Transaction> all = TransactionDao.listAllByDate(db);
        assertEquals(2, all.size());
        // The test does not rely on the order of the two rows, so the transfer is picked out by
        // its type.
        Transaction transfer = all.get(0).type == TransactionType.TRANSFER ? all.get(0) : all.get(1);
        assertEquals(50.0, transfer.amount, 0.001);
        assertEquals(1, transfer.outAccountId);
        assertEquals(2, transfer.inAccountId);
        // The charge is not stored on the transfer itself but as a separate transaction linked to
        // it under HANDING_CHARGE.
        Transaction charge = TransactionLinkDao.findLinkedTransaction(db, transfer.id, HandlingChargeType.HANDING_CHARGE);
        assertNotNull(charge);
        // A charge of 2 is stored as -2.0 and taken from Wallet, the transfer's outgoing account.
        assertEquals(-2.0, charge.amount, 0.001);
        assertEquals(1, charge.accountId);
    }

    @Test
    public void othersAreSentToTheMembershipPage() {
        MainActivity main = Screens.main();
        AddTransactionActivity add = openTransfer(main, "Bank");
        Screens.tap(add.findViewById(R.id.pager), add.getString(R.string.app_handling_charge));
        View dialog = Screens.dialogWith(R.id.true_check_iv);
        ((EditText) dialog.findViewById(R.id.value_et)).setText("2");
        Screens.tap(dialog, add.getString(R.string.app_done));
        // For a non-member, Done starts the membership page.
        Screens.started(add, VipMemberActivity.class);
        add.findViewById(R.id.save_btn).performClick();
        Screens.settle();
        List<Transaction> all = TransactionDao.listAllByDate(LoniceraApplication.getInstance().getDatabase());
        // Only the transfer is saved, and its rewardAmount is null or zero.
        assertEquals(1, all.size());
        assertTrue(all.get(0).rewardAmount == null || all.get(0).rewardAmount == 0);
    }

    @Test
    public void aTransferWithinOneAccountIsRefused() {
        MainActivity main = Screens.main();
        // Picking Wallet on both sides gives the transfer the same account twice.
        AddTransactionActivity add = openTransfer(main, "Wallet");
        add.findViewById(R.id.save_btn).performClick();
        Screens.settle();
        assertEquals(add.getString(R.string.trans_transfer_can_not_same_account), ShadowToast.getTextOfLatestToast());
        // The refusal comes before anything is written.
        assertTrue(TransactionDao.listAllByDate(LoniceraApplication.getInstance().getDatabase()).isEmpty());
    }
}
