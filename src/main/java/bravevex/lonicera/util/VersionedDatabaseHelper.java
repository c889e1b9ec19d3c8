/*
 * Opens and caches one SQLite connection and brings its schema to a fixed version. After opening,
 * onConfigure runs, and then the stored user version is compared with the target: 0 calls
 * onCreate, a higher stored version calls onDowngrade and a lower one calls onUpgrade. Each of
 * these runs in one transaction that also writes the new version and notifies an optional
 * VersionListener. onOpen runs last, before the connection is cached.
 */
package bravevex.lonicera.util;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

/**
 * 数据库的创建和版本管理
 */
public abstract class VersionedDatabaseHelper {
    private static final String TAG = "aw";

    private final File file;
    private final SQLiteDatabase.CursorFactory factory;
    private final int version;
    private final DatabaseErrorHandler errorHandler;
    private SQLiteDatabase database;
    /**
     * Java monitors are reentrant, so this flag is what turns a hook calling getWritableDatabase
     * on the same thread into an IllegalStateException.
     */
    private boolean initializing;
    private VersionListener listener;

    public VersionedDatabaseHelper(File file, SQLiteDatabase.CursorFactory factory,
                                   int version) {
        this(file, factory, version, null);
    }

    public VersionedDatabaseHelper(File file, SQLiteDatabase.CursorFactory factory,
                                   int version, DatabaseErrorHandler errorHandler) {

        // SQLite reports version 0 for a new database, so a target below 1 could not tell a fresh
        // file from a current one.
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }

        this.file = file;
        this.factory = factory;
        this.version = version;
        this.errorHandler = errorHandler;

        ensureParentDirectory();
    }

    private SQLiteDatabase getDatabase(boolean writable) {
        // A connection closed elsewhere is dropped; an open one is reused for reads, or for writes
        // when it is not read-only.
        if (database != null) {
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
            if (db != null) {
                if (writable && db.isReadOnly()) {
                    db.close();
                    db = SQLiteDatabase.openDatabase(path, factory,
                            SQLiteDatabase.CREATE_IF_NECESSARY, errorHandler);
                }
            } else if (file == null) {
                // An in-memory database starts at version 0, so onCreate runs on each such open.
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

            // Runs before any version work, so settings made here apply to onCreate and onUpgrade.
            onConfigure(db);

            final int version = db.getVersion();
            if (version != this.version) {
                // A read-only connection cannot write the new version, so a version mismatch fails
                // the open.
                if (db.isReadOnly()) {
                    throw new SQLiteException("Can't upgrade read-only database from version " +
                            db.getVersion() + " to " + this.version + ": " + file);
                }

                // The hook and setVersion share one transaction; if a hook throws, endTransaction
                // rolls back, the stored version stays unchanged and the same step runs again on
                // the next open.
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                        db.setVersion(this.version);
                        if (listener != null) {
                            listener.onCreated(db);
                        }
                    } else if (version > this.version) {
                        onDowngrade(db, version, this.version);
                        db.setVersion(this.version);
                        if (listener != null) {
                            listener.onDowngraded(db, version, this.version);
                        }
                    } else {
                        // Here the listener hears of the upgrade before onUpgrade runs, whereas
                        // for creation and downgrade it is told after the hook and the version
                        // write.
                        if (listener != null) {
                            listener.onUpgraded(db, version, this.version);
                        }

                        onUpgrade(db, version, this.version);
                        db.setVersion(this.version);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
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
            // Differs from database only when an exception left a new connection uncached, so it
            // is closed instead of leaking.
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

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public SQLiteDatabase getWritableDatabase() {
        synchronized (this) {
            return getDatabase(true);
        }
    }

    public void onConfigure(SQLiteDatabase db) {
    }

    /**
     * By default a stored version newer than the target throws, which rolls back the transaction
     * and fails the open.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLiteException("Can't downgrade database from version " +
                oldVersion + " to " + newVersion);
    }

    public void onOpen(SQLiteDatabase db) {
    }

    public void setVersionListener(VersionListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks run inside the version-change transaction, so an exception from one rolls the
     * change back.
     */
    public interface VersionListener {
        void onCreated(SQLiteDatabase db);

        void onUpgraded(SQLiteDatabase db, int oldVersion, int newVersion);

        void onDowngraded(SQLiteDatabase db, int oldVersion, int newVersion);
    }
}
