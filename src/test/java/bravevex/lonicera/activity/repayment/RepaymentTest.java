/*
 * Checks the borrowing and lending screens reached from the main screen's Advance list. The first
 * test taps the members-only photo and handling charge and expects the membership page, with no
 * charge stored. The second records a borrowing of 100 from a new contact into a Wallet account,
 * then repays 30 from the detail screen. It follows the remaining 70 through the detail screen,
 * the store, the account balance, the main list and the contact list. Opened.next and Opened.back
 * keep controllers for the list and detail screens so the test can return to them.
 */
package bravevex.lonicera.activity.repayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.RepaymentDao;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AdvanceFeature;
import bravevex.lonicera.model.Visibility;

import bravevex.lonicera.R;
import bravevex.lonicera.Opened;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Borrowing from the Advance tab: a borrowing, a partial repayment and what is left of it, the
 * contact that it is kept under; the members' handling charge and images.
 */
@RunWith(RobolectricTestRunner.class)
public class RepaymentTest {

    @Test
    public void othersAreSentToTheMembershipPageForChargeAndImages() {
        MainActivity main = Screens.main(3).get();
        // The lending entry is found by the feature's display name.
        Screens.click(main.findViewById(R.id.first_lv), AdvanceFeature.LENDING.getName(main));
        RepaymentListActivity list = Screens.next(main, RepaymentListActivity.class);
        // The first title action opens the add screen.
        Screens.titleAction(list, 0).performClick();
        AddRepaymentTransactionActivity add = Screens.next(list, AddRepaymentTransactionActivity.class);
        add.findViewById(R.id.photo_iv).performClick();
        assertEquals(VipMemberActivity.class.getName(), Shadows.shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        Screens.click(add.findViewById(R.id.attr_lv), add.getString(R.string.app_handling_charge));
        Dialog charge = Screens.dialog();
        ((EditText) charge.findViewById(R.id.value_et)).setText("2");
        charge.findViewById(R.id.done_tv).performClick();
        assertEquals(VipMemberActivity.class.getName(), Shadows.shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        // The value typed into the charge dialog is not kept: rewardAmount stays null.
        assertNull(add.transaction.rewardAmount);
    }

    @Test
    public void partialRepaymentLeavesTheRest() {
        ActivityController<MainActivity> controller = Screens.main(3);
        MainActivity main = controller.get();
        Screens.click(main.findViewById(R.id.first_lv), AdvanceFeature.BORROWING.getName(main));
        ActivityController<RepaymentListActivity> listController = Opened.next(main, RepaymentListActivity.class);
        RepaymentListActivity list = listController.get();
        Screens.titleAction(list, 0).performClick();
        AddRepaymentTransactionActivity add = Screens.next(list, AddRepaymentTransactionActivity.class);
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        // Inserted with a balance of 0 after the add screen has opened. The account picker later
        // lists it.
        AccountDao.insert(db, new Account(db, 1, "Wallet", AccountType.CASH, 0, Visibility.VISIBLE, "USD"));
        // The amount row is found by its shown value of 0 and opens the calculator.
        Screens.click(add.findViewById(R.id.attr_lv), "0");
        CalculatorActivity calc = Screens.next(add, CalculatorActivity.class);
        // Keys 1, 0 and 0 enter 100.
        calc.findViewById(R.id.bt_01).performClick();
        calc.findViewById(R.id.bt_00).performClick();
        calc.findViewById(R.id.bt_00).performClick();
        calc.findViewById(R.id.bt_ok).performClick();
        // Hands the calculator's result back to the add screen.
        Screens.returnResult(add, calc);
        Screens.click(add.findViewById(R.id.attr_lv), add.getString(R.string.app_lender));
        Dialog partners = Screens.dialog();
        ((EditText) partners.findViewById(R.id.search_et)).setText("Tom");
        // Creates Tom from the search text through the create entry that the dialog offers.
        Screens.click(Screens.dialog().getWindow().getDecorView(), add.getString(R.string.com_create_something, "Tom"));
        Screens.click(add.findViewById(R.id.attr_lv), add.getString(R.string.app_transfer_in));
        Screens.click(Screens.dialog().getWindow().getDecorView(), "Wallet");
        add.findViewById(R.id.save_btn).performClick();
        assertTrue(add.isFinishing());
        // Returns to the list, whose row reads Borrowed from Tom.
        Opened.back(listController);
        Screens.click(list.findViewById(R.id.lv), "Borrowed from Tom");
        ActivityController<RepaymentDetailActivity> detailController = Opened.next(list, RepaymentDetailActivity.class);
        RepaymentDetailActivity detail = detailController.get();
        detail.findViewById(R.id.payment_header).performClick();
        AddRepaymentTransactionActivity repay = Screens.next(detail, AddRepaymentTransactionActivity.class);
        Screens.click(repay.findViewById(R.id.attr_lv), "0");
        calc = Screens.next(repay, CalculatorActivity.class);
        // Keys 3 and 0 enter a repayment of 30.
        calc.findViewById(R.id.bt_03).performClick();
        calc.findViewById(R.id.bt_00).performClick();
        calc.findViewById(R.id.bt_ok).performClick();
        Screens.returnResult(repay, calc);
        repay.findViewById(R.id.save_btn).performClick();
        assertTrue(repay.isFinishing());

        detail = Opened.back(detailController);
        // On the detail screen, 100 borrowed less 30 repaid leaves 70.
        assertEquals("70", ((TextView) detail.findViewById(R.id.left_amount_tv)).getText().toString());
        assertEquals("30", ((TextView) detail.findViewById(R.id.payment_amount_tv)).getText().toString());
        Transfer borrowing = RepaymentDao.listVisibleByType(db, Transfer.TransferType.BORROWING).get(0);
        assertEquals(100, borrowing.amount, 0);
        // The stored borrowing keeps its amount of 100, and repaidAmount holds 70.
        assertEquals(70, borrowing.repaidAmount, 0);
        // The Wallet balance is 0 + 100 borrowed - 30 repaid = 70.
        assertEquals(70, AccountDao.findByName(db, "Wallet").balance, 0);
        main = Screens.back(controller);
        // The main Advance list summarises the remaining 70.
        assertNotNull(Screens.withText(main.findViewById(R.id.first_lv), "To repay 70"));
        Screens.click(main.findViewById(R.id.first_lv), AdvanceFeature.BLENDER.getName(main));
        BlenderListActivity contacts = Screens.next(main, BlenderListActivity.class);
        View tom = Screens.row(contacts.findViewById(R.id.lv), "Tom");
        // The contact row shows the same 70 payable, and tapping it lists the contact's
        // borrowings.
        assertEquals("70", ((TextView) tom.findViewById(R.id.payable_tv)).getText().toString());
        tom.performClick();
        list = Screens.next(contacts, RepaymentListActivity.class);
        assertNotNull(Screens.withText(list.findViewById(R.id.lv), "Borrowed from Tom"));
    }
}
