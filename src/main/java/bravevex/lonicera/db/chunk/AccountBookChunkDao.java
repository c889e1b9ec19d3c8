/*
 * Reads and writes AccountBookChunk rows in the SQLite table named by
 * ChunkDataBaseHelper.ChunkEntry, and every method takes the open database from the caller.
 * Queries pass their cursor to obtain, which keeps only the first row, or to obtainAll, which
 * collects every row; both build chunks through translate and close the cursor themselves. Writes
 * go the other way, turning a chunk into ContentValues with the other translate overload, so a
 * column added to the table must be added to both translate methods. The sync state is stored as
 * integer 1 or 0 and filtered on directly in SQL.
 */
package bravevex.lonicera.db.chunk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util.IdGenerator;

/**
 * 账本区块数据访问对象
 */
@SuppressWarnings("WeakerAccess")
public class AccountBookChunkDao {

    /**
     * Draws random ids until one is not found in the table, and returns only once a free id turns
     * up; each attempt costs one query.
     */
    public static String nextId(SQLiteDatabase database) {
        String id = IdGenerator.generate();
        while (true) {
            AccountBookChunk existed = find(database, id);
            if (existed == null) {
                return id;
            }

            id = IdGenerator.generate();
        }
    }

    /**
     * 获得最新已同步区块的创建时间
     *
     * @param database 数据库实例
     * @param userId   用户ID
     * @param bookId   账本ID
     * @return 最新已同步区块的创建时间，没有时为0
     */
    public static long getLastSyncTime(SQLiteDatabase database, long userId, String bookId) {
        // Only synced rows (nSync=1) of this user and book count. Sorting by createTime descending
        // with limit 1 keeps the newest, and when no row exists obtain returns null, which becomes
        // 0. For synced times 10 and 25 the result is 25.
        String sql = "select * from " + ChunkDataBaseHelper.ChunkEntry.TABLE_NAME
                + " where " + ChunkDataBaseHelper.ChunkEntry.COLUMN_USERID + "=?"
                + " and " + ChunkDataBaseHelper.ChunkEntry.COLUMN_BOOKID + "=?"
                + " and " + ChunkDataBaseHelper.ChunkEntry.COLUMN_NSYNC + "=1"
                + " order by " + ChunkDataBaseHelper.ChunkEntry.COLUMN_CREATETIME + " desc"
                + " limit 1";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(userId), bookId});
        AccountBookChunk chunk = obtain(cursor);
        return chunk == null ? 0 : chunk.createTime;
    }

    /**
     * 获取最新创建的区块的创建时间
     *
     * @param database 数据库实例
     * @param userId   用户ID
     * @param bookId   账本ID
     * @return 最新创建的区块的创建时间，没有时为0
     */
    public static long getLastCreateTime(SQLiteDatabase database, long userId, String bookId) {
        // Same as getLastSyncTime but ignores the sync flag, so an unsynced chunk newer than every
        // synced one makes the two results differ.
        String sql = "select * from " + ChunkDataBaseHelper.ChunkEntry.TABLE_NAME
                + " where " + ChunkDataBaseHelper.ChunkEntry.COLUMN_USERID + "=?"
                + " and " + ChunkDataBaseHelper.ChunkEntry.COLUMN_BOOKID + "=?"
                + " order by " + ChunkDataBaseHelper.ChunkEntry.COLUMN_CREATETIME + " desc"
                + " limit 1";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(userId), bookId});
        AccountBookChunk chunk = obtain(cursor);
        return chunk == null ? 0 : chunk.createTime;
    }

    /**
     * 获取指定账本的所有区块
     *
     * @param database 数据库实例
     * @param userId   用户ID
     * @param bookId   账本ID
     * @return 所有区块
     */
    public static List<AccountBookChunk> getAccountBookChunks(SQLiteDatabase database, long userId, String bookId) {
        // Rows are ordered by version first and by createTime only within one version, so a
        // version 1 chunk created at time 90 comes before a version 2 chunk created at time 10.
        String sql = "select * from " + ChunkDataBaseHelper.ChunkEntry.TABLE_NAME
                + " where " + ChunkDataBaseHelper.ChunkEntry.COLUMN_USERID + "=?"
                + " and " + ChunkDataBaseHelper.ChunkEntry.COLUMN_BOOKID + "=?"
                + " order by " + ChunkDataBaseHelper.ChunkEntry.COLUMN_VERSION + " asc,"
                + ChunkDataBaseHelper.ChunkEntry.COLUMN_CREATETIME + " asc";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(userId), bookId});
        return obtainAll(cursor);
    }

    /**
     * 获取未同步区块
     *
     * @param database 数据库实例
     * @param userId   用户ID
     * @param bookId   账本ID
     * @return 未同步区块
     */
    public static List<AccountBookChunk> getUnSyncChunks(SQLiteDatabase database, long userId, String bookId) {
        // Same ordering as getAccountBookChunks, restricted to nSync=0; obtainAll yields an empty
        // list when nothing is pending.
        String sql = "select * from " + ChunkDataBaseHelper.ChunkEntry.TABLE_NAME
                + " where " + ChunkDataBaseHelper.ChunkEntry.COLUMN_USERID + "=?"
                + " and " + ChunkDataBaseHelper.ChunkEntry.COLUMN_BOOKID + "=?"
                + " and " + ChunkDataBaseHelper.ChunkEntry.COLUMN_NSYNC + "=0"
                + " order by " + ChunkDataBaseHelper.ChunkEntry.COLUMN_VERSION + " asc,"
                + ChunkDataBaseHelper.ChunkEntry.COLUMN_CREATETIME + " asc";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(userId), bookId});
        return obtainAll(cursor);
    }

    /**
     * 添加区块
     *
     * @param database 数据库实例
     * @param chunk    账本区块
     */
    public static void add(SQLiteDatabase database, AccountBookChunk chunk) {
        // Inserts every column from translate. Because id is the primary key, a chunk whose id
        // already exists is not added and the existing row is left as it was.
        database.insert(ChunkDataBaseHelper.ChunkEntry.TABLE_NAME, null, translate(chunk));
    }

    /**
     * 添加区块
     *
     * @param database 数据库实例
     * @param chunks   待添加账本区块
     */
    public static void addAll(SQLiteDatabase database, List<AccountBookChunk> chunks) {
        // A null list is treated as empty. Each chunk is inserted by its own statement, and no
        // transaction is opened here.
        for (int i = 0; chunks != null && i < chunks.size(); i++) {
            add(database, chunks.get(i));
        }
    }

    /**
     * 更新区块
     *
     * @param database 数据库实例
     * @param chunk    账本区块
     */
    public static void update(SQLiteDatabase database, AccountBookChunk chunk) {
        // Rewrites all columns of the row whose id matches, including id itself with the same
        // value; if no row matches, nothing changes.
        database.update(ChunkDataBaseHelper.ChunkEntry.TABLE_NAME, translate(chunk),
                ChunkDataBaseHelper.ChunkEntry.COLUMN_ID + "=?",
                new String[]{String.valueOf(chunk.id)});
    }

    /**
     * 更新所有区块的账本唯一标识
     *
     * @param database  数据库实例
     * @param newBookId 新的账本唯一标识
     */
    public static void updateBookId(SQLiteDatabase database, String newBookId) {
        // There is no where clause, so every row in the table gets the new bookId, whatever user
        // or book it belonged to.
        ContentValues cv = new ContentValues();
        cv.put(ChunkDataBaseHelper.ChunkEntry.COLUMN_BOOKID, newBookId);
        database.update(ChunkDataBaseHelper.ChunkEntry.TABLE_NAME, cv, null, null);
    }

    /**
     * 更新所有区块的用户唯一标识
     *
     * @param database  数据库实例
     * @param newUserId 新的用户ID
     */
    public static void updateUserId(SQLiteDatabase database, long newUserId) {
        // Like updateBookId, this rewrites the userId of every row in the table.
        ContentValues cv = new ContentValues();
        cv.put(ChunkDataBaseHelper.ChunkEntry.COLUMN_USERID, newUserId);
        database.update(ChunkDataBaseHelper.ChunkEntry.TABLE_NAME, cv, null, null);
    }

    /**
     * 添加或更新区块
     *
     * @param database 数据库实例
     * @param chunk    待添加或更新的区块
     */
    public static void addOrUpdate(SQLiteDatabase database, AccountBookChunk chunk) {
        // Checks existence with a query and then updates or inserts, so each call costs two
        // statements.
        AccountBookChunk localTransaction = find(database, chunk.id);
        if (localTransaction != null) {
            update(database, chunk);
        } else {
            add(database, chunk);
        }
    }

    /**
     * 删除区块
     *
     * @param database 数据库实例
     * @param id       区块ID
     */
    public static void delete(SQLiteDatabase database, String id) {
        database.delete(ChunkDataBaseHelper.ChunkEntry.TABLE_NAME,
                ChunkDataBaseHelper.ChunkEntry.COLUMN_ID + "=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * 删除指定版本的数据，类型为基础数据
     *
     * @param database 数据库实例
     * @param version  数据版本
     */
    public static void deleteInit(SQLiteDatabase database, int version) {
        // Deletes only rows that match both the version and the INIT content type, across all
        // users and books.
        database.delete(ChunkDataBaseHelper.ChunkEntry.TABLE_NAME,
                ChunkDataBaseHelper.ChunkEntry.COLUMN_VERSION + "=?"
                        + " and " + ChunkDataBaseHelper.ChunkEntry.COLUMN_CONTENTTYPE + "=?",
                new String[]{String.valueOf(version),
                        String.valueOf(AccountBookChunk.ContentType.INIT.nativeInt)});
    }

    /**
     * 删除指定版本的老区块
     *
     * @param database      数据库实例
     * @param legacyVersion 老版本号
     */
    public static void deleteLegacy(SQLiteDatabase database, int legacyVersion) {
        // Same filter as deleteInit but for LEGACY chunks, so INIT or NORMAL chunks of the same
        // version remain.
        database.delete(ChunkDataBaseHelper.ChunkEntry.TABLE_NAME,
                ChunkDataBaseHelper.ChunkEntry.COLUMN_VERSION + "=?"
                        + " and " + ChunkDataBaseHelper.ChunkEntry.COLUMN_CONTENTTYPE + "=?",
                new String[]{String.valueOf(legacyVersion),
                        String.valueOf(AccountBookChunk.ContentType.LEGACY.nativeInt)});
    }

    /**
     * 是否包含版本号不大于1的老区块
     *
     * @param database 数据库实例
     * @return true，包含老区块；false：不包含
     */
    public static boolean containsLegacy(SQLiteDatabase database) {
        // Matches LEGACY rows whose version is at most 1, across all users and books. obtain reads
        // only the first match, so the answer just says whether one exists.
        String sql = "select * from " + ChunkDataBaseHelper.ChunkEntry.TABLE_NAME
                + " where " + ChunkDataBaseHelper.ChunkEntry.COLUMN_VERSION + "<=?"
                + " and " + ChunkDataBaseHelper.ChunkEntry.COLUMN_CONTENTTYPE + "=?";
        Cursor cursor = database.rawQuery(sql, new String[]{
                String.valueOf(1),
                String.valueOf(AccountBookChunk.ContentType.LEGACY.nativeInt)
        });
        AccountBookChunk chunk = obtain(cursor);
        return chunk != null;
    }

    /**
     * 删除所有区块
     *
     * @param database 数据库实例
     */
    public static void deleteAll(SQLiteDatabase database) {
        database.delete(ChunkDataBaseHelper.ChunkEntry.TABLE_NAME, null, null);
    }

    /**
     * 查询指定区块
     *
     * @param database 数据库实例
     * @param id       区块id
     * @return 账本区块
     */
    public static AccountBookChunk find(SQLiteDatabase database, String id) {
        // Looks up by primary key, so at most one row can match; a missing id yields null from
        // obtain.
        Cursor cursor = database.query(
                ChunkDataBaseHelper.ChunkEntry.TABLE_NAME, null,
                ChunkDataBaseHelper.ChunkEntry.COLUMN_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null);
        return obtain(cursor);
    }

    /**
     * Takes over the cursor: once it is non-null, it is closed on both paths, and only the first
     * row is read even if more are present.
     */
    private static AccountBookChunk obtain(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        AccountBookChunk chunk = translate(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return chunk;
    }

    /**
     * Returns null only for a null cursor. Otherwise it returns a list in cursor order, possibly
     * empty, and closes the cursor after the last row.
     */
    private static List<AccountBookChunk> obtainAll(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<AccountBookChunk> chunks = new ArrayList<>();
        while (cursor.moveToNext()) {
            AccountBookChunk chunk = translate(cursor);
            chunks.add(chunk);
        }
        if (cursor != null) {
            cursor.close();
        }
        return chunks;
    }

    /**
     * 获得区块数量
     *
     * @param database 数据库实例
     * @return 区块数量
     */
    public static int getCount(SQLiteDatabase database) {
        // Counts every row in the table, not per user or book; if the cursor has no row, the count
        // stays 0.
        String sql = "select count(*) as count from " + ChunkDataBaseHelper.ChunkEntry.TABLE_NAME;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor == null) {
            return 0;
        }

        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return count;
    }

    /**
     * Reads columns by name, so their order in the table does not matter. A stored contentType
     * other than 1 to 3 throws IllegalArgumentException, and any nSync value other than 1 reads as
     * not synced.
     */
    private static AccountBookChunk translate(Cursor cursor) {
        AccountBookChunk chunk = new AccountBookChunk();
        chunk.id = cursor.getString(cursor.getColumnIndex(ChunkDataBaseHelper.ChunkEntry.COLUMN_ID));
        chunk.userId = cursor.getLong(cursor.getColumnIndex(ChunkDataBaseHelper.ChunkEntry.COLUMN_USERID));
        chunk.bookId = cursor.getString(cursor.getColumnIndex(ChunkDataBaseHelper.ChunkEntry.COLUMN_BOOKID));
        chunk.version = cursor.getInt(cursor.getColumnIndex(ChunkDataBaseHelper.ChunkEntry.COLUMN_VERSION));
        chunk.contentType = AccountBookChunk.ContentType.valueOf(cursor.getInt(cursor.getColumnIndex(ChunkDataBaseHelper.ChunkEntry.COLUMN_CONTENTTYPE)));
        chunk.data = cursor.getString(cursor.getColumnIndex(ChunkDataBaseHelper.ChunkEntry.COLUMN_DATA));
        chunk.description = cursor.getString(cursor.getColumnIndex(ChunkDataBaseHelper.ChunkEntry.COLUMN_DESCRIPTION));
        chunk.createTime = cursor.getLong(cursor.getColumnIndex(ChunkDataBaseHelper.ChunkEntry.COLUMN_CREATETIME));
        chunk.nSync = cursor.getInt(cursor.getColumnIndex(ChunkDataBaseHelper.ChunkEntry.COLUMN_NSYNC)) == 1;
        return chunk;
    }

    /**
     * Inverse of the cursor translate: contentType is stored as its nativeInt and nSync as 1 or 0,
     * matching the nSync=1 and nSync=0 filters above. A null contentType throws
     * NullPointerException here.
     */
    private static ContentValues translate(AccountBookChunk data) {
        ContentValues cv = new ContentValues();
        cv.put(ChunkDataBaseHelper.ChunkEntry.COLUMN_ID, data.id);
        cv.put(ChunkDataBaseHelper.ChunkEntry.COLUMN_USERID, data.userId);
        cv.put(ChunkDataBaseHelper.ChunkEntry.COLUMN_BOOKID, data.bookId);
        cv.put(ChunkDataBaseHelper.ChunkEntry.COLUMN_VERSION, data.version);
        cv.put(ChunkDataBaseHelper.ChunkEntry.COLUMN_CONTENTTYPE, data.contentType.nativeInt);
        cv.put(ChunkDataBaseHelper.ChunkEntry.COLUMN_DATA, data.data);
        cv.put(ChunkDataBaseHelper.ChunkEntry.COLUMN_DESCRIPTION, data.description);
        cv.put(ChunkDataBaseHelper.ChunkEntry.COLUMN_CREATETIME, data.createTime);
        cv.put(ChunkDataBaseHelper.ChunkEntry.COLUMN_NSYNC, data.nSync ? 1 : 0);
        return cv;
    }
}
