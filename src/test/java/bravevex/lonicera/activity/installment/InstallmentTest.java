/*
 * Builds an installment plan from the Advance tab of the main screen and checks the preview, the
 * member-only save and the saved detail. A credit account named Visa is inserted first so the
 * account dialog can offer it. The principal is typed as the expression 1000+200 and the charge as
 * 100, and the preview must list 1 + 13 rows with a first-period charge of 8.37. Saving without
 * membership opens the member screen and stores nothing; after the premium switch the save stores
 * the plan. The stored periods must sum to 1200 principal and 100 charge, and the detail must show
 * 1,300 in total.
 */
package bravevex.lonicera.activity.installment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Opened;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.InstallmentDao;
import bravevex.lonicera.data.dao.InstallmentPeriodDao;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.InstallmentPeriod;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AdvanceFeature;
import bravevex.lonicera.model.Visibility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Installments from the Advance tab: the plan's periods computed from the amount, the count and
 * the charge, saved by members only, and the installment's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallmentTest {

    @Test
    public void periodsSumToTheAmountPlusCharge() throws InterruptedException {
        Screens.login();
        MainActivity main = Screens.main(3).get();
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        // The account is inserted straight into the database after the main screen is up, so the
        // picker dialog opened later lists it.
        AccountDao.insert(db, new Account(db, 1, "Visa", AccountType.CREDIT, 0, Visibility.VISIBLE, "USD"));
        Screens.click(main.findViewById(R.id.second_lv), AdvanceFeature.INSTALLMENT.getName(main));
        // The list screen is kept through its controller so the test can come back to it with
        // Opened.back after the save.
        ActivityController<InstallmentListActivity> listController = Opened.next(main, InstallmentListActivity.class);
        InstallmentListActivity list = listController.get();
        Screens.titleAction(list, 0).performClick();
        AddInstallmentActivity add = Screens.next(list, AddInstallmentActivity.class);
        add.findViewById(R.id.account_ll).performClick();
        Screens.click(Screens.dialog().getWindow().getDecorView(), "Visa");
        add.findViewById(R.id.total_principal_ll).performClick();
        Dialog amount = Screens.dialog();
        ((EditText) amount.findViewById(R.id.value_et)).setText("1000+200");
        amount.findViewById(R.id.done_tv).performClick();
        add.findViewById(R.id.total_charge_ll).performClick();
        Dialog chargeDialog = Screens.dialog();
        ((EditText) chargeDialog.findViewById(R.id.value_et)).setText("100");
        chargeDialog.findViewById(R.id.done_tv).performClick();
        add.findViewById(R.id.preview_btn).performClick();
        InstallmentPreviewActivity preview = Screens.next(add, InstallmentPreviewActivity.class);
        ListView rows = preview.findViewById(R.id.lv);
        // The preview adapter holds one row more than the 13 period rows.
        assertEquals(1 + 13, rows.getAdapter().getCount());
        assertEquals("8.37", ((TextView) Screens.row(rows, preview.getString(R.string.installment_period_which, 1)).findViewById(R.id.charge_tv)).getText().toString());

        Screens.titleAction(preview, 0).performClick();
        // Without membership the save action only starts the member screen, and the database must
        // still hold no installment.
        assertEquals(VipMemberActivity.class.getName(), Shadows.shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        assertTrue(InstallmentDao.listRecent(db, 10).isEmpty());

        Screens.premium();
        Thread.sleep(250); // the save button takes one click in 200 ms
        Screens.titleAction(preview, 0).performClick();
        assertTrue(preview.isFinishing());
        // Saving finishes the preview and then the add screen; settling the add screen lets its
        // finish run before it is checked.
        assertTrue(Screens.settle(add).isFinishing());
        Installment saved = InstallmentDao.listRecent(db, 10).get(0);
        double principal = 0;
        double charge = 0;
        for (InstallmentPeriod period : InstallmentPeriodDao.listByInstallment(db, saved.installmentId)) {
            // Only periods numbered above zero add to the principal, so a period 0 entry's amount
            // is left out of the 1200 check.
            principal += period.period > 0 ? period.amount : 0;
            charge += period.chargeAmount;
        }
        assertEquals(1200, principal, 0.001);
        assertEquals(100, charge, 0.001);

        list = Opened.back(listController);
        Screens.click(list.findViewById(R.id.lv), "Visa");
        InstallmentDetailActivity detail = Screens.next(list, InstallmentDetailActivity.class);
        // 1200 principal + 100 charge = 1300, shown with a grouping separator.
        assertEquals("1,300", ((TextView) detail.findViewById(R.id.total_repayment_tv)).getText().toString());
        // The detail row for the first period shows its repayment as 108.37.
        assertNotNull(Screens.withText(detail.findViewById(R.id.lv), preview.getString(R.string.installment_period_which, 1) + " - 108.37"));
    }
}
