/*
 * Walks the merchant screen through add, rename, merge and delete, reusing ProjectTest's open,
 * enter and row helpers and checking MerchantDao after each step. A transaction is attached to a
 * merchant between the rename and the merge, so the merge can be seen to move it. Each confirmed
 * dialog is followed by a settle, so the list and the store are read after the screen has
 * refreshed.
 */
package bravevex.lonicera.activity.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.project.ProjectTest;
import bravevex.lonicera.data.dao.MerchantDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Merchant;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Merchants from the Me tab: add, rename, merge into another (its transactions follow) and
 * delete.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantTest {
    /**
     * Positions of the title bar actions that a long-pressed row offers, as passed to
     * Screens.titleAction.
     */
    static final int RENAME = 0;
    static final int DELETE = 1;

    @Test
    public void addRenameMergeAndDelete() {
        MerchantActivity screen = ProjectTest.open(R.string.app_merchant, MerchantActivity.class);
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        // An empty name is rejected with the name hint toast.
        ProjectTest.enter(screen, screen.findViewById(R.id.fab), "");
        assertEquals(screen.getString(R.string.merchant_name_hint), ShadowToast.getTextOfLatestToast());
        ProjectTest.enter(screen, screen.findViewById(R.id.fab), "Corner shop");
        ProjectTest.enter(screen, screen.findViewById(R.id.fab), "Market");
        // Adding a name that already exists is rejected with a toast rather than stored twice.
        ProjectTest.enter(screen, screen.findViewById(R.id.fab), "Market");
        assertEquals(screen.getString(R.string.merchant_name_exists), ShadowToast.getTextOfLatestToast());

        ProjectTest.row(screen, "Corner shop").performLongClick();
        ProjectTest.enter(screen, Screens.titleAction(screen, RENAME), "Bakery");
        Merchant bakery = MerchantDao.findByName(db, "Bakery");
        assertNull(MerchantDao.findByName(db, "Corner shop"));
        assertNotNull(ProjectTest.row(screen, "Bakery"));

        Transaction expense = new Transaction();
        expense.id = TransactionDao.newTransactionId(db);
        expense.type = TransactionType.EXPENSE;
        expense.amount = -3;
        // Ties the expense to the renamed merchant through groupId, the field that the merge check
        // reads back.
        expense.groupId = bakery.merchantId;
        expense.currencyCode = "USD";
        expense.datePosted = (int) (System.currentTimeMillis() / 1000L);
        TransactionDao.insertWithItems(db, expense);

        ProjectTest.row(screen, "Bakery").performLongClick();
        // Renaming to an existing name asks for confirmation, and Done merges Bakery into Market.
        ProjectTest.enter(screen, Screens.titleAction(screen, RENAME), "Market");
        Screens.dialog().findViewById(R.id.done_tv).performClick();
        Screens.settle(screen);
        Merchant market = MerchantDao.findByName(db, "Market");
        assertNull(MerchantDao.findById(db, bakery.merchantId));
        // The merged merchant is gone, and its expense now points at Market.
        assertEquals(market.merchantId, TransactionDao.getById(db, expense.id).groupId);
        assertNull(ProjectTest.row(screen, "Bakery"));

        ProjectTest.row(screen, "Market").performLongClick();
        Screens.titleAction(screen, DELETE).performClick();
        Screens.dialog().findViewById(R.id.done_tv).performClick();
        Screens.settle(screen);
        // Deleting only archives the merchant: it can still be found by name, but its row is no
        // longer listed.
        assertTrue(MerchantDao.findByName(db, "Market").archived);
        assertNull(ProjectTest.row(screen, "Market"));
    }
}
