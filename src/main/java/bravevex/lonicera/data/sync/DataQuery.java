package bravevex.lonicera.data.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.db.init.sqlcoding.SqlStatement;

/**
 * 在账本数据库中查找变更日志指向的、仍然存在的数据行
 */
public class DataQuery {

    /**
     * The rows named in keys ("Table:id,Table:id") that still exist in the book's database, of the
     * given table (null for any) and row id (below 0 for any), at most limit of them (below 0 for
     * all). Rows of tables without a screen are skipped.
     */
    public static List<DataInfo> query(SQLiteDatabase db, String bookId, String tableName, long rowId, String keys, int limit) {
        List<DataInfo> result = new ArrayList<>();
        if (TextUtils.isEmpty(keys)) {
            return result;
        }
        for (String key : keys.split(",")) {
            int colon = key.indexOf(':');
            String table = key.substring(0, colon);
            String id = key.substring(colon + 1);
            if (!SqlStatement.TRACKED_TABLES.contains(table) || (tableName != null && !tableName.equals(table))
                    || (rowId >= 0 && !String.valueOf(rowId).equals(id))) {
                continue;
            }
            if (limit >= 0 && result.size() >= limit) {
                break;
            }
            Cursor cursor = db.rawQuery("select id from " + table + " where id=?", new String[]{id});
            if (cursor.moveToNext()) {
                result.add(new DataInfo(id, bookId, table));
            }
            cursor.close();
        }
        return result;
    }
}
