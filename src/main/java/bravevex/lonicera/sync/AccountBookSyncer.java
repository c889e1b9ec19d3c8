package bravevex.lonicera.sync;

import android.database.sqlite.SQLiteDatabase;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.AccountBookInitializer;
import bravevex.lonicera.data.dao.SyncManager;
import bravevex.lonicera.data.sync.SyncOptions;

/**
 * Fills a newly created account book with its built-in data and records that data for syncing.
 */
public class AccountBookSyncer {
    private final LoniceraApplication app;
    private final AccountBook accountBook;

    public AccountBookSyncer(LoniceraApplication app, AccountBook accountBook) {
        this.app = app;
        this.accountBook = accountBook;
    }

    public void sync() {
        SQLiteDatabase db = app.getBookDatabase(accountBook.id);
        AccountBookInitializer.loadInitData(app, accountBook, db);
        SyncManager.saveRecordsFromWorkDb(app, accountBook.userId, accountBook.id, SyncOptions.NotifyPriority.INIT);
    }
}
