/*
 * Opens and caches a single SQLite connection for a file, with no schema or version handling.
 * getWritableDatabase takes the helper's monitor and calls getDatabase, which returns the cached
 * connection when it is still open and suits the request, or else opens one, runs the onOpen hook
 * and caches it. A null file gives an in-memory database. The constructor first creates any
 * missing parent directories, so the open can create the file.
 */
package bravevex.lonicera.util;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

/**
 * 数据库的创建和打开
 */
public abstract class FileDatabaseHelper {
    private static final String TAG = "am";

    private final File file;
    private final SQLiteDatabase.CursorFactory factory;
    private final DatabaseErrorHandler errorHandler;
    private SQLiteDatabase database;
    /**
     * Java monitors are reentrant, so this flag is what stops a hook on the same thread from
     * calling back in and opening a second connection.
     */
    private boolean initializing;

    public FileDatabaseHelper(File file, SQLiteDatabase.CursorFactory factory) {
        this(file, factory, null);
    }

    public FileDatabaseHelper(File file, SQLiteDatabase.CursorFactory factory,
                              DatabaseErrorHandler errorHandler) {
        this.file = file;
        this.factory = factory;
        this.errorHandler = errorHandler;

        ensureParentDirectory();
    }

    private SQLiteDatabase getDatabase(boolean writable) {
        if (database != null) {
            // A connection closed elsewhere is dropped; an open one is reused for reads, or for
            // writes when it is not read-only.
            if (!database.isOpen()) {
                database = null;
            } else if (!writable || !database.isReadOnly()) {
                return database;
            }
        }

        if (initializing) {
            throw new IllegalStateException("getDatabase called recursively");
        }

        SQLiteDatabase db = database;
        try {
            initializing = true;
            String path = (file != null) ? file.getAbsolutePath() : null;
            // A cached read-only connection asked for write access is closed and reopened
            // read-write at the same path.
            if (db != null) {
                if (writable && db.isReadOnly()) {
                    db.close();
                    db = SQLiteDatabase.openDatabase(path, factory,
                            SQLiteDatabase.CREATE_IF_NECESSARY, errorHandler);
                }
            } else if (file == null) {
                db = SQLiteDatabase.create(null);
            } else {
                try {
                    if (!writable) {
                        db = SQLiteDatabase.openDatabase(path, factory,
                                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READONLY, errorHandler);
                    } else {
                        db = SQLiteDatabase.openDatabase(path, factory,
                                SQLiteDatabase.CREATE_IF_NECESSARY, errorHandler);
                    }
                } catch (SQLiteException e) {
                    // A failed writable open propagates to the caller; a failed read-only open is
                    // logged and tried once more read-only.
                    if (writable) {
                        throw e;
                    }
                    Log.e(TAG, "Couldn't open " + file + " for writing (will try read-only):", e);
                    db = SQLiteDatabase.openDatabase(path, factory,
                            SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READONLY, errorHandler);
                }
            }

            onOpen(db);

            if (db.isReadOnly()) {
                Log.w(TAG, "Opened " + file + " in read-only mode");
            }

            database = db;
            return db;
        } finally {
            initializing = false;
            // db differs from database only when an exception left a new connection uncached, so
            // it is closed here instead of leaking.
            if (db != null && db != database) {
                db.close();
            }
        }
    }

    private void ensureParentDirectory() {
        if (file == null) {
            return;
        }

        File parent = file.getParentFile();
        if (parent == null) {
            return;
        }

        if (!parent.exists()) {
            parent.mkdirs();
        }
    }

    public SQLiteDatabase getWritableDatabase() {
        synchronized (this) {
            return getDatabase(true);
        }
    }

    /**
     * Runs on each newly opened connection before it is cached; if it throws, that connection is
     * closed and is not cached.
     */
    public void onOpen(SQLiteDatabase db) {
    }
}
