/*
 * Keeps shared book members in a table whose bookId and userId columns serve only for lookup and
 * counting; each member is rebuilt from its content JSON. Every method ensures the table first.
 * Writes replace the row with the same id. Reads go by book and user or by book alone, and deletes
 * go by id or by book.
 */
package bravevex.lonicera.data.member;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Stores the members of shared account books in the AccountBookMember table of the member
 * database. Each row keeps the member as JSON. The table is created on first use.
 */
public class AccountBookMemberDao {

    private static void ensureTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS AccountBookMember(" +
                "id           text primary key," +
                "bookId       text," +
                "userId       long," +
                "content      text" +
                ");");
    }

    /**
     * Only the content column is parsed. A row whose JSON fails to parse is logged and left out,
     * so the list can be shorter than the row count. A null cursor gives an empty list.
     */
    private static List<AccountBookMember> readAll(Cursor cursor) {
        List<AccountBookMember> result = new ArrayList<>();
        if (cursor == null) {
            return result;
        }
        while (cursor.moveToNext()) {
            try {
                result.add(AccountBookMember.fromJson(cursor.getString(cursor.getColumnIndex("content"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return result;
    }

    public static void insert(SQLiteDatabase db, AccountBookMember member) {
        ensureTable(db);
        ContentValues values = new ContentValues();
        values.put("id", member.id);
        values.put("bookId", member.bookId);
        values.put("userId", member.userId);
        try {
            // A JSON failure is rethrown unchecked, so the caller sees a RuntimeException and no
            // row is written.
            values.put("content", member.toJson().toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // The primary key is the member id, so writing a member whose id is already stored
        // replaces the whole row.
        db.insertWithOnConflict("AccountBookMember", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void insertAll(SQLiteDatabase db, List<AccountBookMember> members) {
        // A null list is treated as empty. Members are written one at a time, each replacing any
        // row with its id.
        for (int i = 0; members != null && i < members.size(); i++) {
            insert(db, members.get(i));
        }
    }

    public static void update(SQLiteDatabase db, AccountBookMember member) {
        // An update is the same replace-by-id write as insert.
        insert(db, member);
    }

    public static AccountBookMember getMember(SQLiteDatabase db, String bookId, long userId) {
        ensureTable(db);
        // Rows are keyed by id rather than by book and user, so more than one row can match. The
        // first row the query returns is used, and the result is null when no row matches or none
        // parses.
        List<AccountBookMember> list = readAll(db.query("AccountBookMember", null, "bookId=? and userId=?",
                new String[]{bookId, String.valueOf(userId)}, null, null, null));
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<AccountBookMember> listByAccountBook(SQLiteDatabase db, String bookId) {
        ensureTable(db);
        return readAll(db.query("AccountBookMember", null, "bookId=?", new String[]{bookId}, null, null, null));
    }

    public static int countByAccountBook(SQLiteDatabase db, String bookId) {
        ensureTable(db);
        // Counts rows, including any whose content would fail to parse in readAll.
        Cursor cursor = db.rawQuery("select count(*) from AccountBookMember where bookId=?", new String[]{bookId});
        if (cursor == null) {
            return 0;
        }
        int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * Removes one member by its id.
     */
    public static void delete(SQLiteDatabase db, String id) {
        ensureTable(db);
        db.delete("AccountBookMember", "id=?", new String[]{id});
    }

    public static void deleteByAccountBook(SQLiteDatabase db, String bookId) {
        ensureTable(db);
        db.delete("AccountBookMember", "bookId=?", new String[]{bookId});
    }
}
