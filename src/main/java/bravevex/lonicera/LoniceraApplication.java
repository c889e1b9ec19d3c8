package bravevex.lonicera;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.download.FileCache;
import bravevex.android.sdk.sync.SyncDatabases;
import bravevex.android.sdk.sync.SyncScope;
import bravevex.lonicera.cache.ProfileCache;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.config.AccountBookDatabaseHelper;
import bravevex.lonicera.data.dao.CorruptionHandler;
import bravevex.lonicera.data.dao.DatabaseHelper;
import bravevex.lonicera.database.BookDatabaseCache;
import bravevex.lonicera.db.UserDatabaseDirectory;
import bravevex.lonicera.db.chunk.ChunkDataBaseHelper;
import bravevex.lonicera.guess.GuessManager;
import bravevex.lonicera.lifecycle.ActivityStateManager;
import bravevex.lonicera.service.BackupService;
import bravevex.lonicera.service.ReminderService;
import bravevex.lonicera.service.SyncService;
import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.settings.ReminderSettings;
import bravevex.lonicera.smallwidget.WidgetRefresher;
import bravevex.lonicera.startup.AppInitializer;
import bravevex.lonicera.util.FileDatabaseHelper;
import bravevex.lonicera.util.VersionedDatabaseHelper;

/**
 * The application: holds the settings, the user database (account books and their members), one
 * database per account book, the app-wide screen state and the background services.
 */
public class LoniceraApplication extends Application {
    private static final int GUESS_HISTORY_COUNT = 500;

    private static LoniceraApplication instance;

    private AppSettings preferences;
    private ActivityStateManager activityState;
    private ProfileCache profileCache;
    private SyncService syncService;
    private BackupService backupService;
    private ReminderService reminderService;
    private BookDatabaseCache bookDatabaseCache;
    private GuessManager guessManager;
    private FileCache fileCache;
    private WidgetRefresher widgetRefresher;

    private AccountBookDatabaseHelper userDatabaseHelper;
    private long userDatabaseOwner;
    private final Map<String, DatabaseHelper> bookDatabases = new HashMap<>();
    private final Map<String, FileDatabaseHelper> userFiles = new HashMap<>();
    private final Map<String, ChunkDataBaseHelper> chunkDatabases = new HashMap<>();

    public static LoniceraApplication getInstance() {
        return instance;
    }

    public static LoniceraApplication from(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext instanceof LoniceraApplication) {
            return (LoniceraApplication) appContext;
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = AppSettings.getInstance(this);
        activityState = new ActivityStateManager();
        widgetRefresher = new WidgetRefresher(this, activityState);
        syncService = new SyncService(this);
        backupService = new BackupService(this);
        reminderService = new ReminderService(this);
    }

    public AppSettings getPreferences() {
        return preferences;
    }

    /**
     * The settings of the signed-in user (or of the device when nobody is signed in).
     */
    public ReminderSettings getSyncSettings() {
        return preferences.getUserSession();
    }

    public ActivityStateManager getActivityState() {
        return activityState;
    }

    public WidgetRefresher getWidgetRefresher() {
        return widgetRefresher;
    }

    public synchronized ProfileCache getProfileCache() {
        if (profileCache == null) {
            profileCache = new ProfileCache(this);
        }
        return profileCache;
    }

    public SyncService getSyncService() {
        return syncService;
    }

    public BackupService getBackupService() {
        return backupService;
    }

    public ReminderService getReminderService() {
        return reminderService;
    }

    /**
     * The account books of the current user, with their members.
     */
    public synchronized SQLiteDatabase getUserDatabase() {
        long userId = preferences.getUserId();
        if (userDatabaseHelper == null || userDatabaseOwner != userId) {
            if (userDatabaseHelper != null) {
                userDatabaseHelper.getWritableDatabase().close();
            }
            userDatabaseHelper = new AccountBookDatabaseHelper(UserDatabaseDirectory.getAccountBookFile(this, userId));
            userDatabaseOwner = userId;
        }
        return userDatabaseHelper.getWritableDatabase();
    }

    /**
     * The database of one account book of the current user.
     */
    public SQLiteDatabase getBookDatabase(String accountBookId) {
        return getDatabase(preferences.getUserId(), accountBookId);
    }

    /**
     * The database of one account book of a user.
     */
    public SQLiteDatabase getDatabase(final long userId, final String accountBookId) {
        final String key = userId + "/" + accountBookId;
        DatabaseHelper helper;
        synchronized (bookDatabases) {
            helper = bookDatabases.get(key);
            if (helper == null) {
                helper = new DatabaseHelper(UserDatabaseDirectory.getAccountBookWorkFile(this, userId, accountBookId),
                        new CorruptionHandler() {
                            @Override
                            public void onCorrupted(SQLiteDatabase dbObj) {
                                synchronized (bookDatabases) {
                                    bookDatabases.remove(key);
                                }
                            }
                        });
                // A new book's backup copy gets its tables before the book is filled, so that the
                // data it is filled with goes into the book's first sync records.
                helper.setVersionListener(new VersionedDatabaseHelper.VersionListener() {
                    @Override
                    public void onCreated(SQLiteDatabase db) {
                        SyncDatabases.copyAll(db, getBookDatabaseCache().getDatabase(userId, accountBookId), new SyncScope("Saving"));
                    }

                    @Override
                    public void onUpgraded(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }

                    @Override
                    public void onDowngraded(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                });
                bookDatabases.put(key, helper);
            }
        }
        return helper.getWritableDatabase();
    }

    /**
     * The current account book: the one chosen in the user's settings, else the first one; a user
     * who has none yet (just signed up or signed out) gets the default one first.
     */
    public AccountBook getCurrentAccountBook() {
        SQLiteDatabase userDb = getUserDatabase();
        String currentId = getSyncSettings().getCurrentAccountBookId();
        AccountBook accountBook = currentId != null ? AccountBookDao.findById(userDb, currentId) : null;
        if (accountBook == null) {
            AppInitializer.initialize(this);
            List<AccountBook> accountBooks = AccountBookDao.listAll(userDb);
            if (accountBooks != null && !accountBooks.isEmpty()) {
                accountBook = accountBooks.get(0);
            }
        }
        return accountBook;
    }

    /**
     * The database of the current account book.
     */
    public SQLiteDatabase getDatabase() {
        return getBookDatabase(getCurrentAccountBook().id);
    }

    /**
     * A plain database file of the current user, whose tables are created by the classes that use
     * it.
     */
    private SQLiteDatabase getUserFile(String name) {
        File file = new File(UserDatabaseDirectory.getAccountBookFile(this, preferences.getUserId()).getParentFile(), name);
        return openFile(file.getPath(), file);
    }

    private SQLiteDatabase openFile(String key, File file) {
        FileDatabaseHelper helper;
        synchronized (userFiles) {
            helper = userFiles.get(key);
            if (helper == null) {
                helper = new FileDatabaseHelper(file, null) {
                };
                userFiles.put(key, helper);
            }
        }
        return helper.getWritableDatabase();
    }

    /**
     * The sync records of one account book of a user, kept beside its database in a file of their
     * own: SyncManager writes them in one transaction with the backup copy's file.
     */
    public SQLiteDatabase getSyncDatabase(long userId, String accountBookId) {
        File file = new File(UserDatabaseDirectory.getAccountBookWorkFile(this, userId, accountBookId).getParentFile(), "account_book_sync.db");
        return openFile(file.getPath(), file);
    }

    /**
     * The chunk records of one account book of the current user, kept in the same file as the
     * sync records and opened through ChunkDataBaseHelper, which creates their table.
     */
    public SQLiteDatabase getChunkDatabase(String accountBookId) {
        File file = UserDatabaseDirectory.getAccountBookChunkFile(this, preferences.getUserId(), accountBookId);
        ChunkDataBaseHelper helper;
        synchronized (chunkDatabases) {
            helper = chunkDatabases.get(file.getPath());
            if (helper == null) {
                helper = new ChunkDataBaseHelper(file);
                chunkDatabases.put(file.getPath(), helper);
            }
        }
        return helper.getWritableDatabase();
    }

    /**
     * Closes the open chunk database of one account book of the current user, before its files
     * are deleted.
     */
    public void closeChunkDatabase(String accountBookId) {
        String key = UserDatabaseDirectory.getAccountBookChunkFile(this, preferences.getUserId(), accountBookId).getPath();
        ChunkDataBaseHelper chunkHelper;
        synchronized (chunkDatabases) {
            chunkHelper = chunkDatabases.remove(key);
        }
        if (chunkHelper != null) {
            chunkHelper.getWritableDatabase().close();
        }
        FileDatabaseHelper fileHelper;
        synchronized (userFiles) {
            fileHelper = userFiles.remove(key);
        }
        if (fileHelper != null) {
            fileHelper.getWritableDatabase().close();
        }
    }

    /**
     * Closes the open database of one account book of the current user, before its files are
     * deleted.
     */
    public void closeWorkDatabase(String accountBookId) {
        DatabaseHelper helper;
        synchronized (bookDatabases) {
            helper = bookDatabases.remove(preferences.getUserId() + "/" + accountBookId);
        }
        if (helper != null) {
            helper.getWritableDatabase().close();
        }
    }

    /**
     * The backup copies of the account book databases.
     */
    public synchronized BookDatabaseCache getBookDatabaseCache() {
        if (bookDatabaseCache == null) {
            bookDatabaseCache = new BookDatabaseCache(this);
        }
        return bookDatabaseCache;
    }

    /**
     * Guesses the transaction being entered from the recent ones of the current account book.
     */
    public synchronized GuessManager getGuessManager() {
        if (guessManager == null) {
            guessManager = new GuessManager(this, GUESS_HISTORY_COUNT);
        }
        return guessManager;
    }

    public synchronized FileCache getFileCache() {
        if (fileCache == null) {
            fileCache = new FileCache(new File(getCacheDir(), "files"));
        }
        return fileCache;
    }

    public SQLiteDatabase getSettingsDatabase() {
        return getUserFile("settings.db");
    }

    public SQLiteDatabase getCacheDatabase() {
        return getUserFile("cache.db");
    }

    /**
     * The reminders (AlertCenter): the current book's database, where the ledger posts them.
     */
    public SQLiteDatabase getLogDatabase() {
        return getDatabase();
    }
}
