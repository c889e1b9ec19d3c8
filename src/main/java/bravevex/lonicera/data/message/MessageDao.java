/*
 * Maps Message objects to rows of the Message table and back: read turns one row into a Message,
 * and readAll and readFirst collect rows and close the cursor. Writes and lookups cover single
 * messages, the latest invite for a book, a session's messages newest first, and the unread count.
 * Only markSessionRead and deleteBySession call MessageManager.refreshSession afterwards. After
 * insert, updateStatus or deleteById, the Session row's unread count and last message stay as they
 * were until refreshSession runs.
 */
package bravevex.lonicera.data.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores messages in the Message table of the cache database. The table is created on first use.
 */
public class MessageDao {

    /**
     * Package-private, so other classes in this package can make sure the table exists. isRead and
     * status default to 0, so a row written without them counts as unread with status code 0.
     */
    static void ensureTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Message(" +
                "id            long primary key," +
                "sessionId     long," +
                "sessionType   integer," +
                "box           integer," +
                "senderId      long," +
                "bookId        text," +
                "time          long," +
                "action        text," +
                "content       text," +
                "isRead        integer default 0," +
                "status        integer default 0," +
                "inviteBookId  text" +
                ");");
    }

    private static Message read(Cursor cursor) {
        Message message = new Message();
        message.id = cursor.getLong(cursor.getColumnIndex("id"));
        message.sessionId = cursor.getLong(cursor.getColumnIndex("sessionId"));
        message.sessionType = Message.MessageType.fromCode(cursor.getInt(cursor.getColumnIndex("sessionType")));
        message.box = Message.MessageBox.fromCode(cursor.getInt(cursor.getColumnIndex("box")));
        message.senderId = cursor.getLong(cursor.getColumnIndex("senderId"));
        message.bookId = cursor.getString(cursor.getColumnIndex("bookId"));
        message.time = cursor.getLong(cursor.getColumnIndex("time"));
        message.action = cursor.getString(cursor.getColumnIndex("action"));
        message.content = cursor.getString(cursor.getColumnIndex("content"));
        // Only 1 counts as read; insert writes either 1 or 0.
        message.read = cursor.getInt(cursor.getColumnIndex("isRead")) == 1;
        message.status = cursor.getInt(cursor.getColumnIndex("status"));
        message.inviteBookId = cursor.getString(cursor.getColumnIndex("inviteBookId"));
        return message;
    }

    private static List<Message> readAll(Cursor cursor) {
        List<Message> result = new ArrayList<>();
        if (cursor == null) {
            return result;
        }
        while (cursor.moveToNext()) {
            result.add(read(cursor));
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the first row in the query's order, or null when there is none.
     */
    private static Message readFirst(Cursor cursor) {
        List<Message> list = readAll(cursor);
        return list.isEmpty() ? null : list.get(0);
    }

    public static void insert(SQLiteDatabase db, Message message) {
        ensureTable(db);
        ContentValues values = new ContentValues();
        values.put("id", message.id);
        values.put("sessionId", message.sessionId);
        values.put("sessionType", message.sessionType.code);
        values.put("box", message.box.code);
        values.put("senderId", message.senderId);
        values.put("bookId", message.bookId);
        values.put("time", message.time);
        values.put("action", message.action);
        values.put("content", message.content);
        values.put("isRead", message.read ? 1 : 0);
        values.put("status", message.status);
        values.put("inviteBookId", message.inviteBookId);
        // A plain insert. A message whose id already exists breaks the primary key, and
        // SQLiteDatabase.insert then returns -1 instead of throwing, so the old row is kept.
        db.insert("Message", null, values);
    }

    public static Message findById(SQLiteDatabase db, long id) {
        ensureTable(db);
        return readFirst(db.query("Message", null, "id=?", new String[]{String.valueOf(id)}, null, null, null));
    }

    /**
     * The latest invite to the given book.
     */
    public static Message findInviteByBookId(SQLiteDatabase db, String bookId) {
        ensureTable(db);
        // Matches only INVITE messages with this inviteBookId. Ordering by time descending makes
        // the first row the latest.
        return readFirst(db.query("Message", null, "sessionType=? and inviteBookId=?",
                new String[]{String.valueOf(Message.MessageType.INVITE.code), bookId}, null, null, "time desc"));
    }

    /**
     * A session's messages, newest first.
     */
    public static List<Message> listBySession(SQLiteDatabase db, long sessionId) {
        ensureTable(db);
        // MessageManager.refreshSession relies on this newest-first order to take a session's last
        // message from index 0.
        return readAll(db.query("Message", null, "sessionId=?", new String[]{String.valueOf(sessionId)}, null, null, "time desc"));
    }

    public static int countUnread(SQLiteDatabase db) {
        ensureTable(db);
        // Counts unread messages across all sessions.
        Cursor cursor = db.rawQuery("select count(*) from Message where isRead=0", null);
        if (cursor == null) {
            return 0;
        }
        int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    public static void updateStatus(SQLiteDatabase db, long id, int status) {
        ensureTable(db);
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Changes only the status column, leaving isRead and the session summary as they were.
        db.update("Message", values, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Marks every message of the session and the session itself read or unread.
     */
    public static void markSessionRead(SQLiteDatabase db, long sessionId, boolean read) {
        ensureTable(db);
        ContentValues values = new ContentValues();
        values.put("isRead", read ? 1 : 0);
        db.update("Message", values, "sessionId=?", new String[]{String.valueOf(sessionId)});
        // Recounts the session after the flags change, so its unreadCount becomes 0 when marked
        // read, or the number of its messages when marked unread.
        MessageManager.refreshSession(db, sessionId);
    }

    public static void deleteById(SQLiteDatabase db, long id) {
        ensureTable(db);
        db.delete("Message", "id=?", new String[]{String.valueOf(id)});
    }

    public static void deleteBySession(SQLiteDatabase db, long sessionId) {
        ensureTable(db);
        db.delete("Message", "sessionId=?", new String[]{String.valueOf(sessionId)});
        // The Session row stays. refreshSession sets its unreadCount to 0 and keeps its last
        // action, content and time, because it overwrites those only when messages remain.
        MessageManager.refreshSession(db, sessionId);
    }
}
