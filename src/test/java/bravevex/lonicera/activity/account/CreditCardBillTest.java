/*
 * Checks a credit card's bill section on its detail screen. Without a billing day, the history
 * button only shows a hint. Choosing a day splits the expenses into the closed bill and the part
 * not yet billed, and the history then opens only after premium(). The two expenses are written
 * straight through TransactionDao rather than through screens, one a month back and one now, so
 * the amounts in each bill are known in advance.
 */
package bravevex.lonicera.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.MoneyFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * A credit card's bills on its detail: the billing day, the current bill, and the historical
 * bills, which are for members only.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditCardBillTest {

    @Test
    public void billingDayGivesBillsAndHistoryIsForMembers() {
        Screens.login();
        MainActivity main = Screens.main(1).get();
        AccountsTest.add(main, R.id.add_tv, AccountType.CREDIT, "Visa", "0");
        Account visa = AccountDao.findByName(LoniceraApplication.getInstance().getDatabase(), "Visa");
        // The bill closed last holds the expense of a month ago, today's is not billed yet; the
        // billing day is 1, or 2 on the first of a month, so that today is past it or before it.
        Calendar monthAgo = Calendar.getInstance();
        // Example: on the 15th the billing day is 1, already past, so last month's −80 lands in
        // the closed bill and today's −45.25 stays unbilled.
        int billingDay = monthAgo.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        // Calendar keeps the day of the month when it steps back one month and clamps it when it
        // doesn't fit, so 31 March becomes the last day of February.
        monthAgo.add(Calendar.MONTH, -1);
        expense(visa, -80, monthAgo.getTimeInMillis());
        expense(visa, -45.25, System.currentTimeMillis());

        main = Screens.back(Screens.main(1));
        Screens.row(main.findViewById(R.id.summary_lv), "Visa").performClick();
        AccountDetailActivity detail = Screens.next(main, AccountDetailActivity.class);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bill_ll).getVisibility());
        // Before a billing day is set, history gives only the no-billing-day toast.
        detail.findViewById(R.id.bill_historical_tv).performClick();
        assertEquals(detail.getString(R.string.account_no_billing_day_hint),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        detail.findViewById(R.id.bill_day_ll).performClick();
        ListView days = Screens.dialog().findViewById(R.id.list_dialog_lv);
        // The day list is read through its adapter, and the row at position billingDay is clicked;
        // the assert below expects that same number stored in the account's groupId.
        days.getAdapter().getView(billingDay, null, days).performClick();
        assertEquals(billingDay, AccountDao.findById(LoniceraApplication.getInstance().getDatabase(), visa.id).groupId);
        // The current bill is named after monthAgo's month, the month of the −80 expense.
        assertEquals(detail.getString(R.string.account_bills_of, MoneyFormatter.formatMonth(detail, monthAgo.get(Calendar.MONTH))),
                ((TextView) detail.findViewById(R.id.bill_current_name_tv)).getText().toString());
        assertEquals("-80", ((TextView) detail.findViewById(R.id.bill_current_amount_tv)).getText().toString());
        assertEquals("-45.25", ((TextView) detail.findViewById(R.id.bill_unsettled_amount_tv)).getText().toString());

        // settle lets the work posted by the day choice finish, so the history click sees the new
        // billing day and, for a non-member, starts the membership page.
        Screens.settle(detail);
        detail.findViewById(R.id.bill_historical_tv).performClick();
        assertEquals(VipMemberActivity.class.getName(),
                Shadows.shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        Screens.premium();
        // settle again after premium(), so the next click sees the member state and opens the
        // historical bills.
        Screens.settle(detail);
        detail.findViewById(R.id.bill_historical_tv).performClick();
        HistoricalBillActivity bills = Screens.next(detail, HistoricalBillActivity.class);
        ListView list = bills.findViewById(R.id.lv);
        assertTrue(list.getAdapter().getCount() > 0);
        // History lists at least one bill, and one of them shows the −80 of the closed month.
        assertFalse(Screens.withText(list, "-80") == null);
    }

    /**
     * Writes an expense straight to the database: a new id from TransactionDao, the USD currency,
     * and datePosted in whole seconds, because millis / 1000 is cast to int.
     */
    private static void expense(Account account, double amount, long millis) {
        Transaction expense = new Transaction();
        expense.id = TransactionDao.newTransactionId(LoniceraApplication.getInstance().getDatabase());
        expense.type = TransactionType.EXPENSE;
        expense.amount = amount;
        expense.accountId = account.id;
        expense.currencyCode = "USD";
        expense.datePosted = (int) (millis / 1000L);
        TransactionDao.insertWithItems(LoniceraApplication.getInstance().getDatabase(), expense);
    }
}
