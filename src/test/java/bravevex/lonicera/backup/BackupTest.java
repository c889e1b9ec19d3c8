/*
 * Drives backup and restore end to end through the real screens. Each test signs in user 7, as
 * premium or not, and starts Main. It then moves from screen to screen by reading the intent the
 * last activity started and building that activity with it. Data goes in through the DAO, out to a
 * local folder or a WebDAV server, and back in by restore, and the transaction rows before and
 * after are compared. Asynchronous work is awaited by polling toasts, list counts or folder
 * contents with waitUntil, which idles the main looper between polls; writeBackup builds files by
 * hand to test how bad backups are refused.
 */
package bravevex.lonicera.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.backup.AddWebDavActivity;
import bravevex.lonicera.activity.backup.BackupActivity;
import bravevex.lonicera.activity.backup.BackupFileActivity;
import bravevex.lonicera.activity.backup.BackupGroupActivity;
import bravevex.lonicera.activity.backup.BackupSettingActivity;
import bravevex.lonicera.activity.backup.webdav.WebDavBackupFileActivity;
import bravevex.lonicera.activity.backup.webdav.WebDavBackupGroupActivity;
import bravevex.lonicera.activity.backup.webdav.WebDavBackupSettingActivity;
import bravevex.lonicera.activity.fs.FileChooserActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.PlatformAuth;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.startup.AppInitializer;
import bravevex.lonicera.util.Encryptor;
import bravevex.lonicera.util.RequestThrottle;
import bravevex.lonicera.util.ZipUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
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
        // Premium, since otherwise backup and restore open the VIP page.
        MainActivity main = start(true);
        SQLiteDatabase db = app.getDatabase();
        addTransaction(db, 1, TransactionType.EXPENSE, -12.5);
        addTransaction(db, 2, TransactionType.INCOME, 300);
        // A snapshot of id, type, amount and note, ordered by date, to compare with the rows after
        // the restore.
        List<String> before = rows(db);

        ActivityNavigator.openBackup(main);
        BackupActivity hub = next(main, BackupActivity.class);
        // Position 1 of the hub's options opens the local backup groups.
        click(hub, R.id.options_lv, 1);
        BackupGroupActivity groups = next(hub, BackupGroupActivity.class);
        groups.findViewById(R.id.backup_btn).performClick();
        // One group in the list means the current book has been backed up once.
        waitUntil(() -> ((ListView) groups.findViewById(R.id.backup_group_lv)).getAdapter().getCount() == 1);
        assertEquals(app.getString(R.string.backup_data_backed_up), ShadowToast.getTextOfLatestToast());

        // The data changes after the backup, so an equal snapshot at the end proves that the
        // restore replaced it rather than kept it.
        TransactionDao.deleteAll(db);
        addTransaction(db, 3, TransactionType.EXPENSE, -1);
        click(groups, R.id.backup_group_lv, 0);
        BackupFileActivity files = next(groups, BackupFileActivity.class);
        View row = click(files, R.id.backup_file_lv, 0);
        row.findViewById(R.id.recover_tv).performClick();
        // Confirms the restore in its dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.done_tv).performClick();
        waitUntil(() -> app.getString(R.string.backup_restored).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, rows(db));
    }

    @Test
    public void webDavBackupThenRestoreGivesBackTheTransactions() throws Exception {
        String url = WebDav.url();
        MainActivity main = start(true);
        SQLiteDatabase db = app.getDatabase();
        addTransaction(db, 1, TransactionType.EXPENSE, -8);
        addTransaction(db, 2, TransactionType.TRANSFER, 50);
        List<String> before = rows(db);

        ActivityNavigator.openBackup(main);
        BackupActivity hub = next(main, BackupActivity.class);
        // -1 picks the last option, which opens the screen for adding a WebDAV server.
        click(hub, R.id.options_lv, -1);
        AddWebDavActivity add = next(hub, AddWebDavActivity.class);
        ((EditText) add.findViewById(R.id.name_et)).setText("My WebDAV");
        ((EditText) add.findViewById(R.id.server_et)).setText(url);
        ((EditText) add.findViewById(R.id.username_et)).setText(WebDav.user);
        ((EditText) add.findViewById(R.id.password_et)).setText("wrong");
        add.findViewById(R.id.connect_btn).performClick();
        waitUntil(() -> app.getString(R.string.backup_webdav_connect_failed).equals(ShadowToast.getTextOfLatestToast()));
        // A failed connection stores no backup config.
        assertTrue(app.getSyncSettings().getBackupConfigs().isEmpty());

        ((EditText) add.findViewById(R.id.password_et)).setText(WebDav.password);
        Thread.sleep(250);
        add.findViewById(R.id.connect_btn).performClick();
        waitUntil(add::isFinishing);
        // A successful connection finishes this screen and starts the WebDAV group list.
        WebDavBackupGroupActivity groups = next(add, WebDavBackupGroupActivity.class);
        // Waits until the group list has been loaded before backing up.
        waitUntil(() -> app.getString(R.string.com_refreshed).equals(ShadowToast.getTextOfLatestToast()));
        groups.findViewById(R.id.backup_btn).performClick();
        waitUntil(() -> app.getString(R.string.backup_data_backed_up).equals(ShadowToast.getTextOfLatestToast()));

        TransactionDao.deleteAll(db);
        ListView list = groups.findViewById(R.id.backup_group_lv);
        String bookId = app.getCurrentAccountBook().id;
        int position = 0;
        // Finds the row of the current book among the server's groups; the loop has no end check,
        // so that group must be listed.
        while (!bookId.equals(((BackupGroupItem) list.getAdapter().getItem(position)).id)) {
            position++;
        }
        click(groups, R.id.backup_group_lv, position);
        WebDavBackupFileActivity files = next(groups, WebDavBackupFileActivity.class);
        // Row 0 of the files; the restore is confirmed in the next line's dialog.
        click(files, R.id.backup_file_lv, 0).findViewById(R.id.recover_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.done_tv).performClick();
        waitUntil(() -> app.getString(R.string.backup_restored).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, rows(db));
    }

    @Test
    public void aDamagedBackupOrOneOfANewerVersionIsRefused() throws Exception {
        // Not premium: the local restore still reaches the file checks.
        MainActivity main = start(false);
        SQLiteDatabase db = app.getDatabase();
        addTransaction(db, 1, TransactionType.EXPENSE, -3);
        String bookId = app.getCurrentAccountBook().id;
        // The folder that the local file list reads for the current backup location.
        File dir = new File(app.getSyncSettings().getBackupConfig().getBackupPath(app, app.getPreferences().getBackupLocation()));
        // Version 1 with bytes that are not a database.
        writeBackup(new File(dir, "damaged.ab"), 1, bookId, "not a database".getBytes());
        // Version 2 with an empty payload, expected to be refused as an unknown version.
        writeBackup(new File(dir, "newer.ab"), 2, bookId, new byte[0]);

        // Opens the file list for the current book; the activity is built from the intent that
        // Main started.
        ActivityNavigator.openBackupFile(main, bookId, "book");
        BackupFileActivity files = Robolectric.buildActivity(BackupFileActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        for (int position = 0; position < 2; position++) {
            // Reads the file's version before tapping, so the expected message does not depend on
            // the list's order.
            BackupFile file = (BackupFile) ((ListView) files.findViewById(R.id.backup_file_lv)).getAdapter().getItem(position);
            click(files, R.id.backup_file_lv, position).findViewById(R.id.recover_tv).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.done_tv).performClick();
            // For example, damaged.ab has version 1 and expects the corrupted message; newer.ab
            // has version 2 and expects the unknown-version message.
            int message = file.version == 1 ? R.string.backup_error_file_corrupted : R.string.backup_error_file_unknown_version;
            waitUntil(() -> app.getString(message).equals(ShadowToast.getTextOfLatestToast()));
            // Clears the toasts so the next pass cannot match the previous message.
            ShadowToast.reset();
            Thread.sleep(250);
        }
        // Both restores were refused, so only the transaction added above remains.
        assertEquals(1, TransactionDao.countAll(db));
    }

    /** A backup file as the program writes it: a zip comment describing it and an encrypted database entry. */
    private static void writeBackup(File file, int version, String bookId, byte[] database) throws Exception {
        // Creates the backup folder if it does not exist yet.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The zip comment is the JSON description that the file list reads; time is 1000 times
            // the version, so version 2 gives 2000.
            zip.setComment(new JSONObject().put("version", version).put("group", bookId).put("name", "book")
                    .put("time", 1000L * version).put("databaseVersion", 21).toString());
            zip.putNextEntry(new ZipEntry("database"));
            // The database entry holds the payload encrypted by the program's Encryptor; an empty
            // array gives an encrypted empty entry.
            zip.write(new Encryptor().encrypt(database, 0, database.length));
            zip.closeEntry();
        }
    }

    @Test
    public void theHubBacksUpOnlyTheBooksPickedInIt() throws Exception {
        MainActivity main = start(true);
        AccountBook first = app.getCurrentAccountBook();
        AccountBook second = new AccountBook();
        // A second book with the same user, type and currency, so the hub lists both books.
        second.id = AccountBookDao.generateId(app.getUserDatabase());
        second.userId = 7;
        second.name = "Travel";
        second.type = first.type;
        second.currencyCode = first.currencyCode;
        AccountBookDao.insert(app.getUserDatabase(), second);

        ActivityNavigator.openBackup(main);
        BackupActivity hub = next(main, BackupActivity.class);
        ListView options = hub.findViewById(R.id.options_lv);
        // Three options; the first is the book picker, and its note names the picked books joined
        // by " , ".
        assertEquals(3, options.getAdapter().getCount());
        assertEquals(first.name + " , Travel", ((BackupActivity.OptionItem) options.getAdapter().getItem(0)).note);
        click(hub, R.id.options_lv, 0);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView books = picker.findViewById(R.id.list_lv);
        for (int i = 0; i < books.getAdapter().getCount(); i++) {
            if (((AccountBook) books.getAdapter().getItem(i)).id.equals(second.id)) {
                // Clicks the second book's row, which takes it out of the selection, as the note
                // checked after Done shows.
                books.getAdapter().getView(i, null, books).performClick();
            }
        }
        picker.findViewById(R.id.done_tv).performClick();
        assertEquals(first.name, ((BackupActivity.OptionItem) options.getAdapter().getItem(0)).note);

        click(hub, R.id.options_lv, 1);
        BackupGroupActivity groups = next(hub, BackupGroupActivity.class);
        groups.findViewById(R.id.backup_btn).performClick();
        waitUntil(() -> app.getString(R.string.backup_data_backed_up).equals(ShadowToast.getTextOfLatestToast()));
        ListView list = groups.findViewById(R.id.backup_group_lv);
        // Only the first book was backed up: one group, with its id.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(first.id, ((BackupGroupItem) list.getAdapter().getItem(0)).id);
    }

    @Test
    public void withoutPremiumBackupAndRestoreOpenTheVipPage() throws Exception {
        MainActivity main = start(false);
        String bookId = app.getCurrentAccountBook().id;
        // Without premium, the backup button opens the VIP page instead of backing up.
        ActivityNavigator.openBackupGroup(main);
        BackupGroupActivity groups = next(main, BackupGroupActivity.class);
        groups.findViewById(R.id.backup_btn).performClick();
        assertVipPage(groups);
        ActivityNavigator.openBackupSetting(groups);
        BackupSettingActivity settings = next(groups, BackupSettingActivity.class);
        // Row 1 switches auto backup on; without premium it opens the VIP page and the setting
        // stays off.
        click(settings, R.id.backup_setting_lv, 1);
        assertVipPage(settings);
        assertFalse(app.getSyncSettings().getBackupConfig().isAutoBackup(null));

        BackupConfig2 dav = webDavConfig();
        // An existing file in the WebDAV config's local folder for user 7 gives the file list a
        // row to restore from.
        writeBackup(new File(dav.getLocalDirectory(app, 7), "old.ab"), 1, bookId, new byte[0]);
        ActivityNavigator.openWebDavBackupGroupById(main, dav.getId());
        WebDavBackupGroupActivity davGroups = next(main, WebDavBackupGroupActivity.class);
        davGroups.findViewById(R.id.backup_btn).performClick();
        assertVipPage(davGroups);
        ActivityNavigator.openWebDavBackupSetting(davGroups, dav.getId());
        WebDavBackupSettingActivity davSettings = next(davGroups, WebDavBackupSettingActivity.class);
        click(davSettings, R.id.backup_setting_lv, 0);
        assertVipPage(davSettings);
        ActivityNavigator.openWebDavBackupFile(davGroups, dav.getId(), bookId, "book");
        WebDavBackupFileActivity davFiles = next(davGroups, WebDavBackupFileActivity.class);
        click(davFiles, R.id.backup_file_lv, 0).findViewById(R.id.recover_tv).performClick();
        assertVipPage(davFiles);
        // That folder still holds only the file written above, and the local backup folder is
        // empty, so nothing was backed up or restored.
        assertEquals(1, new File(dav.getLocalDirectory(app, 7)).list().length);
        assertEquals(0, new File(app.getSyncSettings().getBackupConfig().getBackupPath(app, null)).list().length);
    }

    @Test
    public void settingsKeepTheCycleAndTheNumberOfBackups() throws Exception {
        MainActivity main = start(true);
        ActivityNavigator.openBackupSetting(main);
        BackupSettingActivity settings = next(main, BackupSettingActivity.class);
        ListView rows = settings.findViewById(R.id.backup_setting_lv);
        // Two rows while auto backup is off; switching it on in row 1 adds rows for the cycle and
        // the count, making four.
        assertEquals(2, rows.getAdapter().getCount());
        click(settings, R.id.backup_setting_lv, 1);
        assertEquals(4, rows.getAdapter().getCount());

        click(settings, R.id.backup_setting_lv, 2);
        // Picks by enum ordinal, so DAY_15 gives the cycle of 15 days asserted below.
        pick(BackupCycle.DAY_15.ordinal());
        click(settings, R.id.backup_setting_lv, 3);
        pick(RetainCount.COUNT_3.ordinal());
        BackupConfig config = app.getSyncSettings().getBackupConfig();
        assertTrue(config.isAutoBackup(null));
        assertEquals(15, config.getCycle());
        assertEquals(3, config.getRetainCount());
        // Binds row 2 again to read the cycle text it now shows.
        TextView cycle = click(settings, R.id.backup_setting_lv, 2).findViewById(R.id.note_tv);
        assertEquals(app.getString(R.string.app_day_count, 15), cycle.getText().toString());
    }

    @Test
    public void thePathRowOpensTheFolderChooserAndKeepsTheChosenFolder() throws Exception {
        MainActivity main = start(false);
        ActivityNavigator.openBackupSetting(main);
        BackupSettingActivity settings = next(main, BackupSettingActivity.class);
        click(settings, R.id.backup_setting_lv, 0);
        // Row 0 starts the folder chooser rather than a dialog.
        Intent chooser = Shadows.shadowOf(settings).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());

        File folder = new File(app.getFilesDir(), "chosen");
        // Hands back the chooser's result as Android would, with the folder in the "file" extra.
        Shadows.shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("file", folder));
        // The stored path is the folder's absolute path, and the row shows the same path.
        assertEquals(folder.getAbsolutePath(), app.getSyncSettings().getBackupConfig().getBackupPath(app, null));
        TextView path = click(settings, R.id.backup_setting_lv, 0).findViewById(R.id.note_tv);
        assertEquals(folder.getAbsolutePath(), path.getText().toString());
    }

    @Test
    public void leavingTheAppBacksUpOnTheSetCycleLocallyAndOverWebDav() throws Exception {
        String url = WebDav.url();
        // Keeps the controller, since the backup is triggered by moving Main through pause and
        // stop.
        ActivityController<MainActivity> controller = startController(true);
        MainActivity main = controller.get();
        ActivityNavigator.openBackupSetting(main);
        ActivityController<BackupSettingActivity> settings = Robolectric.buildActivity(BackupSettingActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup();
        // Turns on local auto backup; the settings screen is then destroyed.
        click(settings.get(), R.id.backup_setting_lv, 1);
        settings.pause().stop().destroy();
        BackupConfig2 dav = webDavConfig();
        // Points the WebDAV config at the test server with valid credentials.
        dav.setServer(url);
        dav.setUsername(WebDav.user);
        dav.setPassword(WebDav.password);
        ActivityNavigator.openWebDavBackupSetting(main, dav.getId());
        ActivityController<WebDavBackupSettingActivity> davSettings = Robolectric.buildActivity(WebDavBackupSettingActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup();
        // Row 0 of the WebDAV settings turns on its auto backup.
        click(davSettings.get(), R.id.backup_setting_lv, 0);
        davSettings.pause().stop().destroy();

        // Leaving the app: stopping Main is what starts the automatic backups.
        controller.pause().stop();
        File local = new File(app.getSyncSettings().getBackupConfig().getBackupPath(app, null));
        File davCopies = new File(dav.getLocalDirectory(app, 7));
        // Waits for exactly one file in each place: the local folder and the WebDAV config's local
        // folder for user 7.
        waitUntil(() -> local.list() != null && local.list().length == 1 && davCopies.list() != null && davCopies.list().length == 1);
        // The new file's zip comment marks it as automatic and names the current book as its
        // group.
        BackupFile made = BackupFile.parse(ZipUtils.readZipComment(local.listFiles()[0]));
        assertTrue(made.automatic);
        assertEquals(app.getCurrentAccountBook().id, made.group);

        // within the cycle nothing more is made
        controller.start().resume().pause().stop();
        // Gives any background backup time to appear before the files are counted again.
        Thread.sleep(1000);
        assertEquals(1, local.list().length);
        assertEquals(1, davCopies.list().length);
    }

    /**
     * A WebDAV config for this app's backup path, whose server and account each caller uses as
     * they are or overwrites where a real connection is needed.
     */
    private BackupConfig2 webDavConfig() {
        BackupConfig2 config = new BackupConfig2(app.getSyncSettings());
        config.setName("dav");
        config.setServer("http://127.0.0.1:14920/");
        config.setPath(app.getPackageName() + ".backup");
        config.setUsername("nobody");
        config.setPassword("none");
        return config;
    }

    private static void assertVipPage(Activity from) {
        // The VIP page must be the next activity started from this screen.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(VipMemberActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** Picks an item of the list dialog in front. */
    private static void pick(int position) {
        // The list dialog on top; its row is bound fresh and clicked, as in click.
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_lv);
        items.getAdapter().getView(position, null, items).performClick();
    }

    // ---- the program's start, as a signed-in user

    private MainActivity start(boolean premium) throws Exception {
        return startController(premium).get();
    }

    private ActivityController<MainActivity> startController(boolean premium) throws Exception {
        UserAccount user = new UserAccount();
        user.id = 7;
        user.token = "token-7";
        user.email = "ann@mail.example";
        // User 7, the id that the premium auth, the second book and the WebDAV folder checks all
        // use.
        app.getPreferences().saveUserInfo(user);
        if (premium) {
            // the stored state that AppSettings.isPremium() reads, as the VIP order would leave it
            app.getSyncSettings().savePlatformAuth(new PlatformAuth(new JSONObject()
                    .put("id", 1).put("userId", 7).put("platform", 1).put("isValid", true).put("expired", 0)
                    .put("isPermanent", true).put("createTime", 0).put("updateTime", 0)));
        }
        app.getPreferences().setPrivateUserAgreed(true);
        // Initialises the app after the user and auth are stored and before Main is built.
        AppInitializer.initialize(app);
        // activities that earlier tests in this JVM left resumed hold the throttle that onStop reads
        while (RequestThrottle.isHeld()) {
            RequestThrottle.release();
        }
        // setup() runs create, start and resume, so Main is on screen when it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void addTransaction(SQLiteDatabase db, long id, TransactionType type, double amount) {
        Transaction transaction = new Transaction();
        transaction.id = id;
        transaction.type = type;
        transaction.amount = amount;
        // Each id is posted 86400 seconds, one day, after the previous one, so listing by date
        // gives the rows in a fixed order.
        transaction.datePosted = (int) (1700000000 + id * 86400);
        // The same currency and base currency at rate 1, so the base amount equals the amount.
        transaction.currencyCode = "CNY";
        transaction.baseCurrencyCode = "CNY";
        transaction.baseRate = 1;
        transaction.note = "note " + id;
        TransactionDao.insert(db, transaction);
    }

    private static List<String> rows(SQLiteDatabase db) {
        List<String> rows = new ArrayList<>();
        for (Transaction transaction : TransactionDao.listAllByDate(db)) {
            // The id, type, amount and note of each row as one string, so list equality checks all
            // four.
            rows.add(transaction.id + " " + transaction.type + " " + transaction.amount + " " + transaction.note);
        }
        return rows;
    }

    // ---- driving the screens

    public static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
        // Runs posted work so that a start requested from a callback is recorded before the intent
        // is read.
        ShadowLooper.idleMainLooper();
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Starts the screen from the recorded intent with its extras, then idles again so its
        // first loads run.
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Binds the row of the list at position (-1: the last) and clicks it; returns the row. */
    public static View click(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // For example, -1 with three rows gives index 2.
        int index = position >= 0 ? position : list.getAdapter().getCount() - 1;
        // A new row view bound outside the list; its click reaches only the listeners the adapter
        // set on the row, not the list's item click.
        View row = list.getAdapter().getView(index, null, list);
        row.performClick();
        return row;
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds from now; each pass idles the main looper so callbacks and toasts run,
        // then sleeps 20 ms for background threads.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails the test once the deadline passes with the condition still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
