/*
 * Creates and upgrades the SQLite file that holds the AccountBook table. A new file gets the full
 * current schema in onCreate. A file at schema version 1 gets the four columns weekStart,
 * monthStart, yearStart and orderNumber added when it is upgraded to version 2.
 */
package bravevex.lonicera.config;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

import bravevex.lonicera.data.DatabaseUtils;
import bravevex.lonicera.util.VersionedDatabaseHelper;

/**
 * 账本数据库
 */
public class AccountBookDatabaseHelper extends VersionedDatabaseHelper {

    /**
     * These are database schema numbers: VERSION_1 is schema version 2, and LATEST_VERSION is the
     * number passed to the superclass.
     */
    private static final int VERSION_INIT = 1;
    private static final int VERSION_1 = 2;
    private static final int LATEST_VERSION = VERSION_1;

    public AccountBookDatabaseHelper(File targetFile) {
        super(targetFile, null, LATEST_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the latest schema directly, so a new file needs no upgrade steps.
        createTable(db);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("AccountBookHelper", "Upgrading database from version " +
                oldVersion + " to " + newVersion);
        addColumnsForVersion(db, oldVersion, newVersion);
    }

    private void createTable(SQLiteDatabase db) {
        // The column names must match the keys used in AccountBookDao's toContentValues and
        // fromCursor. The -1 defaults match AccountBook's "unset" values.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS AccountBook(" +
                        "id                   text   primary  key," +
                        "userId               long," +
                        "name                 text," +
                        "type                 integer," +
                        "coverId      \t    text," +
                        "logoId      \t        text," +
                        "currencyCode         text," +
                        "description          text," +
                        "createTime           long," +
                        "updateTime           long," +
                        "weekStart            integer default -1," +
                        "monthStart           integer default -1," +
                        "yearStart            integer default -1," +
                        "orderNumber          integer default -1," +
                        "nOnline      \t    integer," +
                        "nCoverUri      \t    text," +
                        "nLogoUri      \t    text" +
                        ");"
        );
    }


    private void addColumnsForVersion(SQLiteDatabase db, int oldVersion,
                                      int newVersion) {
        // Runs only when upgrading from exactly version 1. execSqlQuietly logs and skips a failing
        // ALTER, for example a column that already exists, so the remaining columns are still
        // added. Existing rows get -1, which reads as unset.
        if (oldVersion == VERSION_INIT && newVersion >= VERSION_1) {
            DatabaseUtils.execSqlQuietly(db,
                    "ALTER TABLE AccountBook ADD " +
                            "weekStart" +
                            "   integer default -1");
            DatabaseUtils.execSqlQuietly(db,
                    "ALTER TABLE AccountBook ADD " +
                            "monthStart" +
                            "  integer default -1");
            DatabaseUtils.execSqlQuietly(db,
                    "ALTER TABLE AccountBook ADD " +
                            "yearStart" +
                            "   integer default -1");
            DatabaseUtils.execSqlQuietly(db,
                    "ALTER TABLE AccountBook ADD " +
                            "orderNumber" +
                            " integer default -1");
        }
    }
}
