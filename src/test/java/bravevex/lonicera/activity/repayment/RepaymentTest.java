package bravevex.lonicera.activity.repayment;

import static org.junit.Assert.assertEquals;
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
import bravevex.lonicera.model.Visibility;

import bravevex.lonicera.R;
import bravevex.lonicera.Opened;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RepaymentTest {

    @Test
    public void partialRepaymentLeavesTheRest() {
        ActivityController<MainActivity> controller = Screens.main(3);
        MainActivity main = controller.get();
        Screens.click(main.findViewById(R.id.first_lv), bravevex.lonicera.model.AdvanceFeature.BORROWING.getName(main));
        ActivityController<RepaymentListActivity> listController = Opened.next(main, RepaymentListActivity.class);
        RepaymentListActivity list = listController.get();
        Screens.titleAction(list, 0).performClick();
        AddRepaymentTransactionActivity add = Screens.next(list, AddRepaymentTransactionActivity.class);
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        AccountDao.insert(db, new Account(db, 1, "Wallet", AccountType.CASH, 0, Visibility.VISIBLE, "USD"));
        Screens.click(add.findViewById(R.id.attr_lv), "$0.00");
        CalculatorActivity calc = Screens.next(add, CalculatorActivity.class);
        calc.findViewById(R.id.bt_01).performClick();
        calc.findViewById(R.id.bt_00).performClick();
        calc.findViewById(R.id.bt_00).performClick();
        calc.findViewById(R.id.bt_ok).performClick();
        Screens.returnResult(add, calc);
        Screens.click(add.findViewById(R.id.attr_lv), add.getString(R.string.app_lender));
        Dialog partners = Screens.dialog();
        ((EditText) partners.findViewById(R.id.search_et)).setText("Tom");
        Screens.click(Screens.dialog().getWindow().getDecorView(), add.getString(R.string.com_create_something, "Tom"));
        Screens.click(add.findViewById(R.id.attr_lv), add.getString(R.string.app_transfer_in));
        Screens.click(Screens.dialog().getWindow().getDecorView(), "Wallet");
        add.findViewById(R.id.save_btn).performClick();
        assertTrue(add.isFinishing());
        Opened.back(listController);
        Screens.click(list.findViewById(R.id.lv), "Borrowed from Tom");
        ActivityController<RepaymentDetailActivity> detailController = Opened.next(list, RepaymentDetailActivity.class);
        RepaymentDetailActivity detail = detailController.get();
        detail.findViewById(R.id.payment_header).performClick();
        AddRepaymentTransactionActivity repay = Screens.next(detail, AddRepaymentTransactionActivity.class);
        Screens.click(repay.findViewById(R.id.attr_lv), "$0.00");
        calc = Screens.next(repay, CalculatorActivity.class);
        calc.findViewById(R.id.bt_03).performClick();
        calc.findViewById(R.id.bt_00).performClick();
        calc.findViewById(R.id.bt_ok).performClick();
        Screens.returnResult(repay, calc);
        repay.findViewById(R.id.save_btn).performClick();
        assertTrue(repay.isFinishing());

        detail = Opened.back(detailController);
        assertEquals("$70.00", ((TextView) detail.findViewById(R.id.left_amount_tv)).getText().toString());
        assertEquals("$30.00", ((TextView) detail.findViewById(R.id.payment_amount_tv)).getText().toString());
        Transfer borrowing = RepaymentDao.listVisibleByType(db, Transfer.TransferType.BORROWING).get(0);
        assertEquals(100, borrowing.amount, 0);
        assertEquals(70, borrowing.repaidAmount, 0);
        assertEquals(70, AccountDao.findByName(db, "Wallet").balance, 0);
        main = Screens.back(controller);
        Screens.print(main.findViewById(R.id.first_lv));
    }
}
