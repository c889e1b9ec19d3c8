/*
 * Reads and writes rows of the Merchant table through the same cursor-to-bean path as the category
 * code: queries go through obtain or obtainAll and translate(Cursor), and writes use
 * translate(Merchant). delete only marks a row deleted, while deleteAll removes every row. Lists
 * for display exclude deleted rows, but find, findByName and getAll still see them, so addOrUpdate
 * and nextId treat deleted merchants as existing.
 */
package bravevex.lonicera.db.work;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.bean.Merchant;
import bravevex.lonicera.utils.LongIdGenerator;

/**
 * 记账模块._商家实体数据库操作
 */
public class MerchantDao {

    /**
     * 获取一个新的唯一ID
     *
     * @param db 数据库可读实例
     * @return 一个新的唯一ID
     */
    public static long nextId(SQLiteDatabase db) {
        // Draws ids until one is absent from the table; soft-deleted rows still block their ids.
        long nextId = LongIdGenerator.next();
        for (; find(db, nextId) != null; nextId = LongIdGenerator.next()) {

        }

        return nextId;
    }

    /**
     * 获取所有可用的商家
     *
     * @param db 数据库可读实例
     * @return 所有可用的商家
     */
    public static List<Merchant> getAvailableMerchants(SQLiteDatabase db) {
        // Leaves out soft-deleted rows and lists the most used merchants first by
        // nTransactionCount.
        Cursor cursor = db.query("Merchant", null, "deleted=0", null, null, null,
                "nTransactionCount desc");
        return obtainAll(cursor);
    }

    /**
     * 获取所有的商家
     *
     * @param db 数据库可读实例
     * @return 所有的商家
     */
    public static List<Merchant> getAll(SQLiteDatabase db) {
        // Includes soft-deleted rows, most recently accessed first.
        Cursor cursor = db.query("Merchant", null, null, null, null, null,
                "accessTime desc");
        return obtainAll(cursor);
    }

    /**
     * 添加商家
     *
     * @param db       数据库可写实例
     * @param merchant 商家实体
     */
    public static void add(SQLiteDatabase db, Merchant merchant) {
        // The caller supplies the id, usually from nextId.
        db.insert("Merchant", null, translate(merchant));
    }

    /**
     * 添加或更新商家
     *
     * @param db       数据库可写实例
     * @param merchant 商家实体
     */
    public static void addOrUpdate(SQLiteDatabase db, Merchant merchant) {
        // Existence is decided by id alone, including soft-deleted rows, so an update keeps
        // whatever deleted flag the passed merchant carries.
        Merchant tmpMerchant = find(db, merchant.id);
        if (tmpMerchant != null) {
            update(db, merchant);
            return;
        }
        add(db, merchant);
    }

    /**
     * 根据商家名称精确查找商家
     *
     * @param db   数据库可读实例
     * @param name 商家名称
     * @return 商家实体
     */
    public static Merchant findByName(SQLiteDatabase db, String name) {
        // Exact match on name that also returns soft-deleted merchants; with duplicate names only
        // the first row comes back.
        Cursor cursor = db.query("Merchant", null, "name=?", new String[]{name}, null,
                null, null);
        return obtain(cursor);
    }

    /**
     * 添加商家
     *
     * @param db        数据库可写实例
     * @param merchants 待添加的商家
     */
    public static void addAll(SQLiteDatabase db, List<Merchant> merchants) {
        // All inserts share one transaction. If any add throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every insert in the batch.
        db.beginTransaction();
        try {
            // A null list commits an empty transaction.
            for (int i = 0; merchants != null && i < merchants.size(); i++) {
                Merchant merchant = merchants.get(i);
                add(db, merchant);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 更新商家
     *
     * @param db       数据库可写实例
     * @param merchant 商家实体
     */
    public static void update(SQLiteDatabase db, Merchant merchant) {
        // Rewrites every column for the row with this id.
        db.update("Merchant", translate(merchant), "id=?",
                new String[]{String.valueOf(merchant.id)});
    }

    /**
     * 标记删除商家
     *
     * @param db 数据库可写实例
     * @param id 商家ID
     */
    public static void delete(SQLiteDatabase db, long id) {
        // Soft delete: the row is read, flagged deleted and written back in full. An unknown id
        // does nothing.
        Merchant merchant = find(db, id);
        if (merchant == null) {
            return;
        }
        merchant.deleted = true;
        update(db, merchant);
    }

    /**
     * 删除所有的商家
     *
     * @param db 数据库可写实例
     */
    public static void deleteAll(SQLiteDatabase db) {
        // Physically removes every row, unlike delete.
        db.delete("Merchant", null, null);
    }

    /**
     * 查找商家
     *
     * @param db 数据库可读实例
     * @param id 商家ID
     * @return 与ID对应的商家
     */
    public static Merchant find(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("Merchant", null, "id=?",
                new String[]{String.valueOf(id)}, null, null, null);
        return obtain(cursor);
    }

    /**
     * 获取商家数量
     *
     * @param db 数据库可读实例
     * @return 商家数量
     */
    public static int getCount(SQLiteDatabase db) {
        int result = 0;
        // Counts only merchants not flagged deleted.
        Cursor cursor = db.rawQuery("select count(*) as count from Merchant where deleted=0", null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * 从游标中获取商家
     *
     * @param cursor 数据库游标
     * @return 游标指向的商家
     */
    private static Merchant obtain(Cursor cursor) {
        // Reads only the first row and closes the cursor on every non-null path.
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        Merchant result = translate(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * 从游标中获取所有可用的商家
     *
     * @param cursor 游标
     * @return 所有可用的商家
     */
    private static List<Merchant> obtainAll(Cursor cursor) {
        // Null cursor gives null, while no rows gives an empty list.
        if (cursor == null) {
            return null;
        }

        List<Merchant> list = new ArrayList<Merchant>();
        while (cursor.moveToNext()) {
            Merchant merchant = translate(cursor);
            list.add(merchant);
        }
        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * 数据库游标到商家的转换
     *
     * @param cursor 数据库游标
     * @return 游标指向的商家
     */
    private static Merchant translate(Cursor cursor) {
        Merchant m = new Merchant();
        m.id = cursor.getLong(cursor.getColumnIndex("id"));
        m.name = cursor.getString(cursor.getColumnIndex("name"));
        // Only the value 1 maps to true.
        m.deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
        m.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        m.updateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
        m.accessTime = cursor.getLong(cursor.getColumnIndex("accessTime"));
        m.nTransactionCount = cursor.getInt(cursor.getColumnIndex("nTransactionCount"));
        return m;
    }

    /**
     * 商家到数据库键值对的转换
     *
     * @param merchant 商家
     * @return 商家对应的数据库键值对
     */
    private static ContentValues translate(Merchant merchant) {
        ContentValues cv = new ContentValues();
        cv.put("id", merchant.id);
        cv.put("name", merchant.name);
        // Booleans are stored as 1 or 0 to match the reading side.
        cv.put("deleted", merchant.deleted ? 1 : 0);
        cv.put("createTime", merchant.createTime);
        cv.put("updateTime", merchant.updateTime);
        cv.put("accessTime", merchant.accessTime);
        cv.put("nTransactionCount", merchant.nTransactionCount);
        return cv;
    }

}
