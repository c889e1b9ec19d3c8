package bravevex.lonicera.database;

import android.database.sqlite.SQLiteDatabase;

import bravevex.common.core.collection.DoubleKeyMap;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.data.BookPaths;

public class BookDatabaseCache {
    private final DoubleKeyMap<Long, String, SQLiteDatabase> databases = new DoubleKeyMap<>();
    private final LoniceraApplication app;

    public BookDatabaseCache(LoniceraApplication app) {
        this.app = app;
    }

    public SQLiteDatabase getDatabase(long bookId, String cloudId) {
        synchronized (databases) {
            SQLiteDatabase database = databases.get(bookId, cloudId);
            if (database != null && database.isOpen()) {
                return database;
            }

            BookDatabase bookDatabase = new BookDatabase(BookPaths.getDatabaseFile(app, bookId, cloudId));
            database = bookDatabase.getWritableDatabase();
            databases.put(bookId, cloudId, database);
            return database;
        }
    }

    public SQLiteDatabase getCurrentDatabase(String syncId) {
        return getDatabase(app.getPreferences().getCurrentBookId(), syncId);
    }
}
