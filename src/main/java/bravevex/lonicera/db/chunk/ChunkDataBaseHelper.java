/*
 * Creates the single AccountBookChunk table through a VersionedDatabaseHelper opened on a given
 * file. It exposes the table and column names in ChunkEntry, so the DAO's SQL and this schema
 * share one set of names.
 */
package bravevex.lonicera.db.chunk;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

import bravevex.lonicera.util.VersionedDatabaseHelper;

/**
 * 管理账本区块数据库
 */
public class ChunkDataBaseHelper extends VersionedDatabaseHelper {

    private static final String TAG = ChunkDataBaseHelper.class.getName();

    public static final int DATABASE_VERSION = 1;
    public static final String DEFAULT_DATABASE_NAME = "account_book_chunk.db";

    public ChunkDataBaseHelper(File dbFile) {
        super(dbFile, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createAccountBookChunk(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs the version change and runs no SQL, so an existing table keeps its columns and
        // rows.
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
    }

    private void createAccountBookChunk(SQLiteDatabase db) {
        // IF NOT EXISTS makes the statement harmless when the table already exists. id is the text
        // primary key, which is why the DAO's find and update by id touch at most one row.
        String sql = "CREATE TABLE IF NOT EXISTS " + ChunkEntry.TABLE_NAME + "("
                + ChunkEntry.COLUMN_ID + "                   text   primary  key,"
                + ChunkEntry.COLUMN_USERID + "      \t        long,"
                + ChunkEntry.COLUMN_BOOKID + "               text,"
                + ChunkEntry.COLUMN_VERSION + "      \t    integer,"
                + ChunkEntry.COLUMN_CONTENTTYPE + "          integer,"
                + ChunkEntry.COLUMN_DATA + "                 text,"
                + ChunkEntry.COLUMN_DESCRIPTION + "          text,"
                + ChunkEntry.COLUMN_CREATETIME + "           long,"
                + ChunkEntry.COLUMN_NSYNC + "                integer"
                + ");";
        db.execSQL(sql);
    }

    /**
     * The DAO reads these column names back through getColumnIndex, so renaming one means changing
     * the schema and the DAO together.
     */
    public static class ChunkEntry {
        //表格的名称
        public static final String TABLE_NAME = "AccountBookChunk";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_USERID = "userId";
        public static final String COLUMN_BOOKID = "bookId";
        public static final String COLUMN_VERSION = "version";
        public static final String COLUMN_CONTENTTYPE = "contentType";
        public static final String COLUMN_DATA = "data";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_CREATETIME = "createTime";
        public static final String COLUMN_NSYNC = "nSync";//是否已同步
    }
}
