/*
 * Creates the single AccountBook table, whose columns match the keys AccountBookDao reads and
 * writes; the schema is at version 1.
 */
package bravevex.lonicera.db.accountbook;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

import bravevex.lonicera.util.VersionedDatabaseHelper;

/**
 * 账本数据库helper
 */
public class AccountBookHelper extends VersionedDatabaseHelper {

    private static final String TAG = "AccountBookHelper";

    public static final int DATABASE_VERSION = 1;

    public AccountBookHelper(File file) {
        super(file, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createAccountBook(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade only logs the version change and alters no tables, so raising
        // DATABASE_VERSION alone changes no schema.
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
    }

    private void createAccountBook(SQLiteDatabase db) {
        // IF NOT EXISTS makes creation a no-op when the table already exists. The tabs and runs of
        // spaces are plain whitespace to SQLite, and columns declared long get numeric affinity
        // because that type name contains none of SQLite's type keywords.
        String accountBookSql = "CREATE TABLE IF NOT EXISTS AccountBook(";
        accountBookSql += "id      \t        \t text   \tprimary  key,";
        accountBookSql += "userId      \t        \t long,";
        accountBookSql += "name      \t        \t text,";
        accountBookSql += "type      \t        \t integer,";
        accountBookSql += "coverId      \t        text,";
        accountBookSql += "logoId      \t        text,";
        accountBookSql += "currencyCode    text,";
        accountBookSql += "description     text,";
        accountBookSql += "createTime      long,";
        accountBookSql += "updateTime      long,";
        accountBookSql += "nOnline      \t        integer,";
        accountBookSql += "nCoverUri      \t        text,";
        accountBookSql += "nLogoUri      \t        text);";
        db.execSQL(accountBookSql);
    }

}
