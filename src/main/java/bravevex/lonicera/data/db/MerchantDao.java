/*
 * Stores merchants in the Merchant table and matches existing ones by name. translate(Merchant)
 * writes only name and lastHitTime, and translate(Cursor) fills only id, name and lastHitTime, so
 * the other table columns are neither saved nor loaded here. Query methods pass cursors to obtain
 * or obtainAll and then close them.
 */
package bravevex.lonicera.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.data.bean.Merchant;

public class MerchantDao {

    /**
     * 获取所有商家，按最近使用时间倒序
     */
    public static List<Merchant> getAllMerchants(SQLiteDatabase db) {
        // Sorted by lastHitTime descending, most recent first; the result is null only if the
        // query gives no cursor. getAll runs the same query.
        Cursor cursor = db.query("Merchant", null, null, null, null, null, "lastHitTime desc");
        List<Merchant> merchants = obtainAll(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return merchants;
    }

    public static List<Merchant> getAll(SQLiteDatabase db) {
        Cursor cursor = db.query("Merchant", null, null, null, null, null, "lastHitTime desc");
        List<Merchant> result = obtainAll(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public static void add(SQLiteDatabase db, Merchant merchant) {
        db.insert("Merchant", null, translate(merchant));
    }

    public static void addOrUpdate(SQLiteDatabase db, Merchant merchant) {
        // Merchants are keyed by exact name; copying the stored id onto the incoming object makes
        // update hit the existing row, so a repeated name never adds a second row.
        Merchant local = findByName(db, merchant.name);
        if (local != null) {
            merchant.id = local.id;
            update(db, merchant);
        } else {
            add(db, merchant);
        }
    }

    public static Merchant findByName(SQLiteDatabase db, String name) {
        Cursor cursor = db.query("Merchant", null, "name=?", new String[]{name}, null, null, null);

        Merchant result = obtain(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public static void addAll(SQLiteDatabase db, List<Merchant> merchants) {
        // All inserts share one transaction: they commit at endTransaction only after
        // setTransactionSuccessful, and an exception before that rolls every insert back. A null
        // list commits an empty transaction.
        db.beginTransaction();
        try {
            for (int i = 0; merchants != null && i < merchants.size(); i++) {
                Merchant merchant = merchants.get(i);
                add(db, merchant);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void update(SQLiteDatabase db, Merchant merchant) {
        // Matches on merchant.id; since translate omits id, only name and lastHitTime change.
        db.update("Merchant", translate(merchant), "id=?", new String[]{String.valueOf(merchant.id)});
    }

    public static void delete(SQLiteDatabase db, int id) {
        db.delete("Merchant", "id=?", new String[]{String.valueOf(id)});
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete("Merchant", null, null);
    }

    public static Merchant find(SQLiteDatabase db, int id) {
        Cursor cursor = db.query("Merchant", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        Merchant merchant = obtain(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return merchant;
    }


    public static int getCount(SQLiteDatabase db) {
        // Stays 0 when the cursor is null or empty.
        Cursor cursor = db.rawQuery("select count(*) as count from Merchant", null);

        int total = 0;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                total = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
        }

        return total;
    }

    public static List<Merchant> getPage(SQLiteDatabase db, int pageNo, int pageSize) {
        // pageNo starts at 0 and the limit is offset pageNo*pageSize, e.g. pageNo 2 with pageSize
        // 20 gives "40,20", rows 41 to 60. No order is given, so pages follow whatever order
        // SQLite returns.
        Cursor cursor = db.query(
                "Merchant",
                null,
                null,
                null,
                null,
                null,
                null,
                (pageNo * pageSize) + "," + pageSize);
        List<Merchant> result = obtainAll(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * On a match the cursor is left open for the caller to close, as findByName and find do; an
     * empty cursor is closed here and null is returned.
     */
    private static Merchant obtain(Cursor cursor) {
        Merchant merchant = null;
        if (cursor != null) {
            if (!cursor.moveToNext()) {
                cursor.close();
            } else {
                merchant = translate(cursor);
            }
        }
        return merchant;
    }


    /**
     * Empty list when nothing matched and null only for a null cursor; the cursor is closed after
     * all rows are read.
     */
    private static List<Merchant> obtainAll(Cursor cursor) {
        if (cursor != null) {
            List<Merchant> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                list.add(translate(cursor));
            }
            if (cursor != null) {
                cursor.close();
            }
            return list;
        }
        return null;
    }

    private static Merchant translate(Cursor cursor) {
        Merchant merchant = new Merchant();
        merchant.id = cursor.getInt(cursor.getColumnIndex("id"));
        merchant.name = cursor.getString(cursor.getColumnIndex("name"));
        merchant.lastHitTime = cursor.getLong(cursor.getColumnIndex("lastHitTime"));
        return merchant;
    }

    private static ContentValues translate(Merchant merchant) {
        // id is not written, so inserts get a rowid from SQLite and updates never change it.
        ContentValues cv = new ContentValues();
        cv.put("name", merchant.name);
        cv.put("lastHitTime", merchant.lastHitTime);

        return cv;
    }

}
