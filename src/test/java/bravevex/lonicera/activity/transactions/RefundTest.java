/*
 * Exercises the refund screen in its two modes against one stored expense. The open helper starts
 * RefundActivity with the transaction id and the mode's code as extras, and the test reads the
 * results back through the link and transaction DAOs. Order matters: the refund is saved first, so
 * reopening in refund mode must offer nothing. The split is made afterwards on the same expense,
 * whose stored amount then drops by the split's share.
 */
package bravevex.lonicera.activity.transactions;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.data.dao.TransactionLinkDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.HandlingChargeType;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Follow-up entries of a transaction: a refund of what is left to refund, and a split into
 * another category that lowers the original.
 */
@RunWith(RobolectricTestRunner.class)
public class RefundTest {

    /**
     * Builds the activity through a full setup pass and hands it to Screens.settle before
     * returning it. The extras carry the transaction id under "id" and the HandlingChargeType's
     * code under "type".
     */
    static RefundActivity open(long id, HandlingChargeType type) {
        return Screens.settle(Robolectric.buildActivity(RefundActivity.class,
                new Intent().putExtra("id", id).putExtra("type", type.code)).setup().get());
    }

    @Test
    public void refundsAndSplitsAreLinkedToTheOriginal() {
        Screens.main(1);
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        // A cash account with a zero starting value in USD, so the expense and its refund have an
        // account to be booked on; its id comes from AccountDao.nextId before the insert.
        Account account = new Account(db, AccountDao.nextId(db), "Wallet", AccountType.CASH, 0, Visibility.VISIBLE, "USD");
        AccountDao.insert(db, account);
        // The split later uses indices 0 and 1, so the seeded data must hold at least two
        // top-level expense categories.
        List<Category> expense = CategoryDao.listTopLevelByType(db, TransactionType.EXPENSE);
        Transaction meal = new Transaction();
        meal.id = TransactionDao.newTransactionId(db);
        meal.type = TransactionType.EXPENSE;
        // Expenses are stored negative: -100 is what the refund screen is expected to offer back
        // as 100.00.
        meal.amount = -100;
        meal.accountId = account.id;
        meal.categoryId = expense.get(0).id;
        meal.currencyCode = "USD";
        // Seconds since the epoch, cast to int, the unit datePosted is kept in.
        meal.datePosted = (int) (System.currentTimeMillis() / 1000);
        TransactionDao.insert(db, meal);

        RefundActivity refund = open(meal.id, HandlingChargeType.REFUND);
        // With no refund yet the whole 100 is refundable, shown with two decimals.
        assertEquals("100.00", ((TextView) refund.findViewById(R.id.amount_text)).getText().toString());
        refund.findViewById(R.id.save_button).performClick();
        // After one save exactly one linked refund must exist, at +100 and on the meal's account.
        List<Transaction> refunds = TransactionLinkDao.getRelatedTransactions(db, meal.id, HandlingChargeType.REFUND, true);
        assertEquals(1, refunds.size());
        assertEquals(100, refunds.get(0).amount, 0);
        assertEquals(account.id, refunds.get(0).accountId);
        // nothing is left to refund
        assertEquals("", ((TextView) open(meal.id, HandlingChargeType.REFUND).findViewById(R.id.amount_text)).getText().toString());

        // In split mode the amount and category are set on the activity's fields directly rather
        // than through its views, then save is tapped.
        RefundActivity split = open(meal.id, HandlingChargeType.SPLIT);
        split.amount = -30;
        split.category = expense.get(1);
        split.findViewById(R.id.save_button).performClick();
        Transaction part = TransactionLinkDao.findLinkedTransaction(db, meal.id, HandlingChargeType.SPLIT);
        assertEquals(-30, part.amount, 0);
        assertEquals(expense.get(1).id, part.categoryId);
        // Worked numbers: -100 minus the -30 split leaves -70 on the meal, so the earlier refund
        // left the meal's stored amount untouched.
        assertEquals(-70, TransactionDao.getById(db, meal.id).amount, 0);
    }
}
