package bravevex.lonicera.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.backup.AddWebDavActivity;
import bravevex.lonicera.activity.backup.BackupActivity;
import bravevex.lonicera.activity.backup.BackupFileActivity;
import bravevex.lonicera.activity.backup.BackupGroupActivity;
import bravevex.lonicera.activity.backup.webdav.WebDavBackupFileActivity;
import bravevex.lonicera.activity.backup.webdav.WebDavBackupGroupActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.PlatformAuth;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.startup.AppInitializer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Backup and restore from the Me tab's Backup entry: local files, WebDAV, the settings and the
 * automatic backup.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final LoniceraApplication app = LoniceraApplication.getInstance();

    @Test
    public void localBackupThenRestoreGivesBackTheTransactions() throws Exception {
        MainActivity main = start(true);
        SQLiteDatabase db = app.getDatabase();
        addTransaction(db, 1, TransactionType.EXPENSE, -12.5);
        addTransaction(db, 2, TransactionType.INCOME, 300);
        List<String> before = rows(db);

        ActivityNavigator.openBackup(main);
        BackupActivity hub = next(main, BackupActivity.class);
        click(hub, R.id.options_lv, 1);
        BackupGroupActivity groups = next(hub, BackupGroupActivity.class);
        groups.findViewById(R.id.backup_btn).performClick();
        waitUntil(() -> ((ListView) groups.findViewById(R.id.backup_group_lv)).getAdapter().getCount() == 1);
        assertEquals(app.getString(R.string.backup_data_backed_up), ShadowToast.getTextOfLatestToast());

        TransactionDao.deleteAll(db);
        addTransaction(db, 3, TransactionType.EXPENSE, -1);
        click(groups, R.id.backup_group_lv, 0);
        BackupFileActivity files = next(groups, BackupFileActivity.class);
        View row = click(files, R.id.backup_file_lv, 0);
        row.findViewById(R.id.recover_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.done_tv).performClick();
        waitUntil(() -> app.getString(R.string.backup_restored).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, rows(db));
    }

    @Test
    public void webDavBackupThenRestoreGivesBackTheTransactions() throws Exception {
        String url = System.getenv("LONICERA_WEBDAV_URL");
        assertNotNull("LONICERA_WEBDAV_URL: the WebDAV server that .ci/run starts", url);
        MainActivity main = start(true);
        SQLiteDatabase db = app.getDatabase();
        addTransaction(db, 1, TransactionType.EXPENSE, -8);
        addTransaction(db, 2, TransactionType.TRANSFER, 50);
        List<String> before = rows(db);

        ActivityNavigator.openBackup(main);
        BackupActivity hub = next(main, BackupActivity.class);
        click(hub, R.id.options_lv, -1);
        AddWebDavActivity add = next(hub, AddWebDavActivity.class);
        ((EditText) add.findViewById(R.id.name_et)).setText("My WebDAV");
        ((EditText) add.findViewById(R.id.server_et)).setText(url);
        ((EditText) add.findViewById(R.id.username_et)).setText(System.getenv("LONICERA_WEBDAV_USER"));
        ((EditText) add.findViewById(R.id.password_et)).setText("wrong");
        add.findViewById(R.id.connect_btn).performClick();
        waitUntil(() -> app.getString(R.string.backup_webdav_connect_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.getSyncSettings().getBackupConfigs().isEmpty());

        ((EditText) add.findViewById(R.id.password_et)).setText(System.getenv("LONICERA_WEBDAV_PASSWORD"));
        Thread.sleep(250);
        add.findViewById(R.id.connect_btn).performClick();
        waitUntil(add::isFinishing);
        WebDavBackupGroupActivity groups = next(add, WebDavBackupGroupActivity.class);
        waitUntil(() -> app.getString(R.string.com_refreshed).equals(ShadowToast.getTextOfLatestToast()));
        groups.findViewById(R.id.backup_btn).performClick();
        waitUntil(() -> app.getString(R.string.backup_data_backed_up).equals(ShadowToast.getTextOfLatestToast()));

        TransactionDao.deleteAll(db);
        ListView list = groups.findViewById(R.id.backup_group_lv);
        String bookId = app.getCurrentAccountBook().id;
        int position = 0;
        while (!bookId.equals(((BackupGroupItem) list.getAdapter().getItem(position)).id)) {
            position++;
        }
        click(groups, R.id.backup_group_lv, position);
        WebDavBackupFileActivity files = next(groups, WebDavBackupFileActivity.class);
        click(files, R.id.backup_file_lv, 0).findViewById(R.id.recover_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.done_tv).performClick();
        waitUntil(() -> app.getString(R.string.backup_restored).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, rows(db));
    }

    // ---- the program's start, as a signed-in user

    private MainActivity start(boolean premium) throws Exception {
        UserAccount user = new UserAccount();
        user.id = 7;
        user.token = "token-7";
        user.email = "ann@mail.example";
        app.getPreferences().saveUserInfo(user);
        if (premium) {
            // the stored state that AppSettings.isPremium() reads, as the VIP order would leave it
            app.getSyncSettings().savePlatformAuth(new PlatformAuth(new JSONObject()
                    .put("id", 1).put("userId", 7).put("platform", 1).put("isValid", true).put("expired", 0)
                    .put("isPermanent", true).put("createTime", 0).put("updateTime", 0)));
        }
        app.getPreferences().setPrivateUserAgreed(true);
        AppInitializer.initialize(app);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void addTransaction(SQLiteDatabase db, long id, TransactionType type, double amount) {
        Transaction transaction = new Transaction();
        transaction.id = id;
        transaction.type = type;
        transaction.amount = amount;
        transaction.datePosted = (int) (1700000000 + id * 86400);
        transaction.currencyCode = "CNY";
        transaction.baseCurrencyCode = "CNY";
        transaction.baseRate = 1;
        transaction.note = "note " + id;
        TransactionDao.insert(db, transaction);
    }

    private static List<String> rows(SQLiteDatabase db) {
        List<String> rows = new ArrayList<>();
        for (Transaction transaction : TransactionDao.listAllByDate(db)) {
            rows.add(transaction.id + " " + transaction.type + " " + transaction.amount + " " + transaction.note);
        }
        return rows;
    }

    // ---- driving the screens

    static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Binds the row of the list at position (-1: the last) and clicks it; returns the row. */
    static View click(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        int index = position >= 0 ? position : list.getAdapter().getCount() - 1;
        View row = list.getAdapter().getView(index, null, list);
        row.performClick();
        return row;
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
