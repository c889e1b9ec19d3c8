/*
 * Keeps at most one remark per source type and reference id in the Remark table, and the table's
 * composite primary key enforces that. saveRemark writes or removes a remark and getRemark reads
 * it back. Both create the table first, so other DAOs can read remarks on a fresh database.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.model.RemarkSource;

/**
 * 备注表 Remark，在账本数据库中：每个来源的每个对象一条备注
 */
public class RemarkDao {

    private static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Remark(" +
                "source integer," +
                "refId text," +
                "remark text," +
                "updateTime integer," +
                "primary key(source, refId))");
    }

    /**
     * 保存备注；空备注删除原有的备注
     */
    public static void saveRemark(LoniceraApplication app, SQLiteDatabase db, RemarkSource.Type source, String refId, String remark) {
        createTable(db);
        if (remark == null || remark.isEmpty()) {
            // Removes the row for this source and refId; when no row exists, the delete does
            // nothing.
            db.delete("Remark", "source=? and refId=?", new String[]{String.valueOf(source.code), refId});
            return;
        }
        ContentValues values = new ContentValues();
        values.put("source", source.code);
        values.put("refId", refId);
        values.put("remark", remark);
        values.put("updateTime", System.currentTimeMillis());
        // The (source, refId) key lets CONFLICT_REPLACE overwrite an earlier remark, and
        // updateTime is reset to the current millis on every save.
        db.insertWithOnConflict("Remark", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 读取备注，没有时返回 null
     */
    public static String getRemark(SQLiteDatabase db, RemarkSource.Type source, String refId) {
        createTable(db);
        Cursor cursor = db.query("Remark", new String[]{"remark"}, "source=? and refId=?",
                new String[]{String.valueOf(source.code), refId}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
