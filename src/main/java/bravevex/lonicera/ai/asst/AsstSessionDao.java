/*
 * Stores assistant sessions in the AsstSession table and maps rows to ChatSession objects. Every
 * query is ordered newest first by time. Each call ensures the table exists first. Deleting a
 * session also deletes its messages through AsstMessageDao.
 */
package bravevex.lonicera.ai.asst;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 助手会话表 AsstSession，在账本数据库中
 */
public class AsstSessionDao {

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS AsstSession(" +
                "id integer primary key," +
                "type integer," +
                "title text," +
                "time integer)");
    }

    private static ChatSession read(Cursor cursor) {
        ChatSession session = new ChatSession();
        session.id = cursor.getLong(cursor.getColumnIndex("id"));
        session.type = ChatSession.Type.fromValue(cursor.getInt(cursor.getColumnIndex("type")));
        session.title = cursor.getString(cursor.getColumnIndex("title"));
        session.time = cursor.getLong(cursor.getColumnIndex("time"));
        return session;
    }

    private static List<ChatSession> query(SQLiteDatabase db, String selection, String[] args, String limit) {
        createTable(db);
        List<ChatSession> sessions = new ArrayList<>();
        // The time desc order is shared by every lookup, so the first row of a limited query is
        // the newest.
        Cursor cursor = db.query("AsstSession", null, selection, args, null, null, "time desc", limit);
        try {
            while (cursor.moveToNext()) {
                sessions.add(read(cursor));
            }
        } finally {
            cursor.close();
        }
        return sessions;
    }

    /**
     * 某种用途的会话，最新的在前；ALL 返回全部会话
     */
    public static List<ChatSession> getSessions(SQLiteDatabase db, ChatSession.Type type) {
        // ALL here means no filter, so every session is returned, including ADD_TRANSACTION ones.
        if (type == null || type == ChatSession.Type.ALL) {
            return query(db, null, null, null);
        }
        return query(db, "type=?", new String[]{String.valueOf(type.value)}, null);
    }

    /**
     * 某种用途最新的会话，没有时返回 null
     */
    public static ChatSession loadLatest(SQLiteDatabase db, ChatSession.Type type) {
        // Unlike getSessions, this always filters on type.value. Passing ALL matches only rows
        // stored with value 0, and a null type throws.
        List<ChatSession> sessions = query(db, "type=?", new String[]{String.valueOf(type.value)}, "1");
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    public static ChatSession find(SQLiteDatabase db, long id) {
        List<ChatSession> sessions = query(db, "id=?", new String[]{String.valueOf(id)}, null);
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    public static void save(SQLiteDatabase db, ChatSession session) {
        createTable(db);
        ContentValues values = new ContentValues();
        values.put("id", session.id);
        values.put("type", session.type.value);
        values.put("title", session.title);
        values.put("time", session.time);
        // Saving an existing id replaces its row.
        db.insertWithOnConflict("AsstSession", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 删除会话和它的消息
     */
    public static void delete(SQLiteDatabase db, long id) {
        createTable(db);
        // The session row is removed first and its messages after, as two separate deletes.
        db.delete("AsstSession", "id=?", new String[]{String.valueOf(id)});
        AsstMessageDao.deleteBySession(db, id);
    }

    public static void clear(SQLiteDatabase db) {
        createTable(db);
        // Only session rows are removed; AsstMessage rows are cleared by AsstMessageDao.clear.
        db.delete("AsstSession", null, null);
    }
}
