/*
 * Walks the import flow from the data settings screen with a local server up, a signed-up and
 * logged-in user, privacy consent set and an online book added. The flow goes from the settings
 * row to the app chooser, then the ZZM row, then the import screen. A CSV written to the cache
 * directory is handed in as a fake file chooser result, and the import button is pressed. Each
 * test waits for the success dialog, then reads transactions, accounts and categories straight
 * from the current database. The first test checks the totals and category reuse, the second that
 * an income and an expense with the same name get categories of their own type.
 */
package bravevex.lonicera.activity.importdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Online;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.setting.DataActivity;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The older version's import from another app, opened from its data screen: a ZZM export chosen
 * on the import screen goes through the server's batch adds into the current book, whose figures
 * are computed again.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportAppTest {

    @After
    public void tearDown() {
        // Stopping the server after each test lets the next one start its own on a clean state.
        Online.stopServer();
    }

    @Test
    public void zzmExportIsImportedIntoTheCurrentBook() throws Exception {
        Online.startServer();
        Online.signUp("import@mail.example", "pw1234");
        Online.logIn("import@mail.example", "pw1234");
        LoniceraApplication.getInstance().getPreferences().setPrivateUserAgreed(true);
        // Importing goes into the current book, so an online book must exist before the import
        // screen opens.
        Online.addOnlineBook("Family");

        DataActivity data = Screens.settle(Robolectric.buildActivity(DataActivity.class).setup().get());
        LedgerFixture.clickRow((ListView) data.findViewById(R.id.options_lv), data.getString(R.string.setting_import));
        ChooseImportAppActivity choose = Screens.next(data, ChooseImportAppActivity.class);
        LedgerFixture.clickRow((ListView) choose.findViewById(R.id.app_lv), "ZZM Account");
        ImportActivity imp = Screens.next(choose, ImportActivity.class);
        // The note on the import screen names the app picked on the chooser screen, which shows
        // the right row was clicked.
        assertTrue(LedgerFixture.texts(imp.getWindow().getDecorView()).contains(imp.getString(R.string.import_note, "ZZM Account")));
        // With no file chosen yet, the import button is off; it only becomes usable after the
        // chooser result below.
        assertTrue(!imp.findViewById(R.id.import_btn).isEnabled());

        // One day back (86400000 ms) gives every row a date, create time and update time in the
        // past.
        long day = Calendar.getInstance().getTimeInMillis() - 86400000L;
        File csv = new File(imp.getCacheDir(), "zzm-export.csv");
        // The header is followed by five rows on the Wallet account: 500 tagged tag_init, -30
        // Food, -12.5 Coffee, 100 Salary, and -99 Food with the delete flag set to true.
        Files.write(csv.toPath(), ("id,createTime,updateTime,date,uuid,money,type,account,note,delete\n"
                + "1," + day + "," + day + "," + day + ",a,500,tag_init,Wallet,,false\n"
                + "2," + day + "," + day + "," + day + ",b,-30,Food,Wallet,lunch,false\n"
                + "3," + day + "," + day + "," + day + ",c,-12.5,Coffee,Wallet,,false\n"
                + "4," + day + "," + day + "," + day + ",d,100,Salary,Wallet,,false\n"
                + "5," + day + "," + day + "," + day + ",e,-99,Food,Wallet,,true\n").getBytes(StandardCharsets.UTF_8));
        imp.findViewById(R.id.file_tv).performClick();
        // The tap starts an activity for result; taking that intent and answering it with a "file"
        // extra stands in for the user picking the CSV.
        Intent chooser = Shadows.shadowOf(imp).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(imp).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("file", csv));
        LedgerFixture.tap(imp.findViewById(R.id.import_btn));
        // The import finishes asynchronously, so the test polls until the latest dialog is showing
        // and contains the success text.
        Online.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Screens.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), imp.getString(R.string.import_success)) != null);

        LoniceraApplication app = LoniceraApplication.getInstance();
        List<Transaction> imported = TransactionDao.listAllByDate(app.getDatabase());
        // Five rows yield three transactions: the row flagged as deleted is dropped, and the
        // tag_init row shows up only in the account balance below.
        assertEquals(3, imported.size());
        Account wallet = null;
        for (Account account : AccountDao.listAll(app.getDatabase())) {
            // The account is matched by its name prefix, so any account whose name begins with
            // Wallet is taken, the last one found winning.
            if (account.name.startsWith("Wallet")) {
                wallet = account;
            }
        }
        assertNotNull(wallet);
        // 500 - 30 - 12.5 + 100 = 557.5; the deleted -99 row must not touch the balance.
        assertEquals(557.5, wallet.balance, 0.001);
        List<String> expenses = new ArrayList<>();
        for (Category category : CategoryDao.listTopLevelByType(app.getDatabase(), TransactionType.EXPENSE)) {
            expenses.add(category.name);
        }
        // Food occurs in two rows, one of them deleted, yet must exist as exactly one top-level
        // expense category; Coffee likewise once.
        assertEquals(1, Collections.frequency(expenses, "Food"));
        assertEquals(1, Collections.frequency(expenses, "Coffee"));
    }

    @Test
    public void incomeIsFiledUnderTheIncomeCategoryOfItsName() throws Exception {
        Online.startServer();
        Online.signUp("import2@mail.example", "pw1234");
        Online.logIn("import2@mail.example", "pw1234");
        LoniceraApplication.getInstance().getPreferences().setPrivateUserAgreed(true);
        Online.addOnlineBook("Family");
        DataActivity data = Screens.settle(Robolectric.buildActivity(DataActivity.class).setup().get());
        LedgerFixture.clickRow((ListView) data.findViewById(R.id.options_lv), data.getString(R.string.setting_import));
        ChooseImportAppActivity choose = Screens.next(data, ChooseImportAppActivity.class);
        LedgerFixture.clickRow((ListView) choose.findViewById(R.id.app_lv), "ZZM Account");
        ImportActivity imp = Screens.next(choose, ImportActivity.class);

        // an expense and an income both named Garden
        long day = Calendar.getInstance().getTimeInMillis() - 86400000L;
        // Both rows name the category Garden, -30 as an expense and 100 as an income.
        File csv = new File(imp.getCacheDir(), "zzm-garden.csv");
        Files.write(csv.toPath(), ("id,createTime,updateTime,date,uuid,money,type,account,note,delete\n"
                + "1," + day + "," + day + "," + day + ",a,-30,Garden,Wallet,,false\n"
                + "2," + day + "," + day + "," + day + ",b,100,Garden,Wallet,,false\n").getBytes(StandardCharsets.UTF_8));
        imp.findViewById(R.id.file_tv).performClick();
        Intent chooser = Shadows.shadowOf(imp).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(imp).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("file", csv));
        LedgerFixture.tap(imp.findViewById(R.id.import_btn));
        Online.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Screens.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), imp.getString(R.string.import_success)) != null);

        LoniceraApplication app = LoniceraApplication.getInstance();
        List<Transaction> imported = TransactionDao.listAllByDate(app.getDatabase());
        assertEquals(2, imported.size());
        for (Transaction t : imported) {
            // Each transaction's category must have the transaction's own type, so the two Garden
            // rows end up under two categories rather than one shared one.
            assertEquals(t.type, CategoryDao.findById(app.getDatabase(), t.categoryId).type);
        }
    }
}
