/*
 * Keeps one open SQLite database for each book id and cloud id pair. The database opens from the
 * backup copy of that book's work file on first use, or again when the cached one has been closed.
 */
package bravevex.lonicera.database;

import java.io.File;

import android.database.sqlite.SQLiteDatabase;

import bravevex.lonicera.util.TwoKeyMap;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.db.UserDatabaseDirectory;

public class BookDatabaseCache {
    private final TwoKeyMap<Long, String, SQLiteDatabase> databases = new TwoKeyMap<>();
    private final LoniceraApplication app;

    public BookDatabaseCache(LoniceraApplication app) {
        this.app = app;
    }

    public SQLiteDatabase getDatabase(long bookId, String cloudId) {
        // Locking the map makes concurrent callers for the same pair share a single open database
        // instead of each opening one.
        synchronized (databases) {
            SQLiteDatabase database = databases.get(bookId, cloudId);
            if (database != null && database.isOpen()) {
                return database;
            }

            // The backup copy beside the book's database, named as WorkBackupUtils names it.
            File workFile = UserDatabaseDirectory.getAccountBookWorkFile(app, bookId, cloudId);
            BookDatabase bookDatabase = new BookDatabase(new File(workFile.getParentFile(), workFile.getName() + "-backup"));
            database = bookDatabase.getWritableDatabase();
            databases.put(bookId, cloudId, database);
            return database;
        }
    }

    public SQLiteDatabase getCurrentDatabase(String syncId) {
        // The user id from preferences is passed in the book id position.
        return getDatabase(app.getPreferences().getUserId(), syncId);
    }
}
