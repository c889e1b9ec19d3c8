/*
 * Stores assistant messages in the AsstMessage table, one row per ChatMessage, and maps those rows
 * to and from ChatMessage objects. Every public call first runs CREATE TABLE IF NOT EXISTS, so no
 * separate setup step is needed. Saving replaces any row with the same id, which lets a streamed
 * reply be written many times as one row.
 */
package bravevex.lonicera.ai.asst;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 助手消息表 AsstMessage，在账本数据库中
 */
public class AsstMessageDao {

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS AsstMessage(" +
                "id integer primary key," +
                "sessionId integer," +
                "role integer," +
                "status integer," +
                "contentType text," +
                "content text," +
                "time integer," +
                "transactionIds text)");
    }

    /**
     * Columns are looked up by name. The transactionIds column fills the transactionIdsText field.
     */
    private static ChatMessage read(Cursor cursor) {
        ChatMessage message = new ChatMessage();
        message.id = cursor.getLong(cursor.getColumnIndex("id"));
        message.sessionId = cursor.getLong(cursor.getColumnIndex("sessionId"));
        message.role = ChatMessage.Role.fromValue(cursor.getInt(cursor.getColumnIndex("role")));
        message.status = ChatMessage.Status.fromValue(cursor.getInt(cursor.getColumnIndex("status")));
        message.contentType = cursor.getString(cursor.getColumnIndex("contentType"));
        message.content = cursor.getString(cursor.getColumnIndex("content"));
        message.time = cursor.getLong(cursor.getColumnIndex("time"));
        message.transactionIdsText = cursor.getString(cursor.getColumnIndex("transactionIds"));
        return message;
    }

    /**
     * Ensures the table exists, reads every column of the matching rows in the given order, and
     * closes the cursor even if reading fails.
     */
    private static List<ChatMessage> query(SQLiteDatabase db, String selection, String[] args, String order, String limit) {
        createTable(db);
        List<ChatMessage> messages = new ArrayList<>();
        Cursor cursor = db.query("AsstMessage", null, selection, args, null, null, order, limit);
        try {
            while (cursor.moveToNext()) {
                messages.add(read(cursor));
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    /**
     * 会话的消息，按时间从早到晚
     */
    public static List<ChatMessage> loadMessages(SQLiteDatabase db, long sessionId) {
        // Id is the tiebreaker when two messages have the same time.
        return query(db, "sessionId=?", new String[]{String.valueOf(sessionId)}, "time asc, id asc", null);
    }

    /**
     * Returns 0 when the count row cannot be read.
     */
    public static int countMessages(SQLiteDatabase db, long sessionId) {
        createTable(db);
        Cursor cursor = db.rawQuery("select count(*) from AsstMessage where sessionId=?", new String[]{String.valueOf(sessionId)});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 助手回复之前、同一会话中最近的一条用户消息，没有时返回 null
     */
    public static ChatMessage findUserMessage(SQLiteDatabase db, ChatMessage reply) {
        // Keeps only user messages at or before the reply's time and leaves out the reply's own
        // id. It sorts newest first and takes one row. For example, with a question at 1000,
        // another at 1001 and a reply at 1002, it returns the one at 1001.
        List<ChatMessage> messages = query(db, "sessionId=? and role=? and time<=? and id<>?",
                new String[]{String.valueOf(reply.sessionId), String.valueOf(ChatMessage.Role.USER.value),
                        String.valueOf(reply.time), String.valueOf(reply.id)}, "time desc, id desc", "1");
        return messages.isEmpty() ? null : messages.get(0);
    }

    public static void save(SQLiteDatabase db, ChatMessage message) {
        createTable(db);
        ContentValues values = new ContentValues();
        values.put("id", message.id);
        values.put("sessionId", message.sessionId);
        values.put("role", message.role.value);
        values.put("status", message.status.value);
        values.put("contentType", message.contentType);
        values.put("content", message.content);
        values.put("time", message.time);
        values.put("transactionIds", message.transactionIdsText);
        // CONFLICT_REPLACE makes this an insert-or-update keyed on id.
        db.insertWithOnConflict("AsstMessage", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void remove(SQLiteDatabase db, ChatMessage message) {
        createTable(db);
        db.delete("AsstMessage", "id=?", new String[]{String.valueOf(message.id)});
    }

    /**
     * Package-private, so AsstSessionDao can remove a deleted session's messages.
     */
    static void deleteBySession(SQLiteDatabase db, long sessionId) {
        createTable(db);
        db.delete("AsstMessage", "sessionId=?", new String[]{String.valueOf(sessionId)});
    }

    /**
     * Removes every message row but leaves the table in place.
     */
    public static void clear(SQLiteDatabase db) {
        createTable(db);
        db.delete("AsstMessage", null, null);
    }
}
