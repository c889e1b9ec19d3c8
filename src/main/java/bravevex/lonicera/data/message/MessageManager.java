/*
 * Stores message sessions, each a summary row holding its type, book, invite id, unread count and
 * the action, content and time of its last message. Sessions are saved whole by id, found by id,
 * by book or as the invite session, and listed by latest activity. refreshSession rebuilds a
 * session's summary from its messages in MessageDao. MessageDao calls it after marking or deleting
 * a session's messages.
 */
package bravevex.lonicera.data.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps message sessions in the Session table of the cache database. The table is created on
 * first use.
 */
public class MessageManager {

    private static void ensureTable(SQLiteDatabase db) {
        // inviteId defaults to -1 and unreadCount to 0 for rows written without them.
        db.execSQL("CREATE TABLE IF NOT EXISTS Session(" +
                "id           long primary key," +
                "type         integer," +
                "bookId       text," +
                "inviteId     long default -1," +
                "unreadCount  integer default 0," +
                "lastAction   text," +
                "lastContent  text," +
                "lastTime     long" +
                ");");
    }

    private static Session read(Cursor cursor) {
        Session session = new Session();
        session.id = cursor.getLong(cursor.getColumnIndex("id"));
        session.type = Message.MessageType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
        session.bookId = cursor.getString(cursor.getColumnIndex("bookId"));
        session.inviteId = cursor.getLong(cursor.getColumnIndex("inviteId"));
        session.unreadCount = cursor.getInt(cursor.getColumnIndex("unreadCount"));
        session.lastAction = cursor.getString(cursor.getColumnIndex("lastAction"));
        session.lastContent = cursor.getString(cursor.getColumnIndex("lastContent"));
        session.lastTime = cursor.getLong(cursor.getColumnIndex("lastTime"));
        return session;
    }

    private static List<Session> readAll(Cursor cursor) {
        List<Session> result = new ArrayList<>();
        if (cursor == null) {
            return result;
        }
        while (cursor.moveToNext()) {
            result.add(read(cursor));
        }
        cursor.close();
        return result;
    }

    private static Session readFirst(Cursor cursor) {
        List<Session> list = readAll(cursor);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * One more than the largest session id so far.
     */
    public static long nextSessionId(SQLiteDatabase db) {
        // Example: sessions 1, 2 and 5 give 6. When the cursor is null or has no row the result is
        // 1.
        ensureTable(db);
        Cursor cursor = db.rawQuery("select max(id) from Session", null);
        long id = 1;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                id = cursor.getLong(0) + 1;
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Inserts the session or replaces the stored one with the same id.
     */
    public static void saveSession(SQLiteDatabase db, Session session) {
        ensureTable(db);
        ContentValues values = new ContentValues();
        values.put("id", session.id);
        values.put("type", session.type.code);
        values.put("bookId", session.bookId);
        values.put("inviteId", session.inviteId);
        values.put("unreadCount", session.unreadCount);
        values.put("lastAction", session.lastAction);
        values.put("lastContent", session.lastContent);
        values.put("lastTime", session.lastTime);
        // CONFLICT_REPLACE drops the row with the same id and writes this one, so every column is
        // taken from the given session.
        db.insertWithOnConflict("Session", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static Session findSession(SQLiteDatabase db, long id) {
        ensureTable(db);
        return readFirst(db.query("Session", null, "id=?", new String[]{String.valueOf(id)}, null, null, null));
    }

    public static Session findSessionByBookId(SQLiteDatabase db, String bookId) {
        ensureTable(db);
        // Only BOOK sessions match. If several share the bookId, the first one the query returns
        // is used.
        return readFirst(db.query("Session", null, "type=? and bookId=?",
                new String[]{String.valueOf(Message.MessageType.BOOK.code), bookId}, null, null, null));
    }

    public static Session findInviteSession(SQLiteDatabase db) {
        ensureTable(db);
        // Returns the first INVITE session the query returns, or null when there is none.
        return readFirst(db.query("Session", null, "type=?",
                new String[]{String.valueOf(Message.MessageType.INVITE.code)}, null, null, null));
    }

    /**
     * Every session, latest activity first.
     */
    public static List<Session> getSessions(SQLiteDatabase db) {
        ensureTable(db);
        return readAll(db.query("Session", null, null, null, null, null, "lastTime desc"));
    }

    /**
     * Recounts the unread messages of a session and takes its last action, content and time from
     * its newest message.
     */
    public static void refreshSession(SQLiteDatabase db, long sessionId) {
        // A missing session is left alone; this method never creates one.
        Session session = findSession(db, sessionId);
        if (session == null) {
            return;
        }
        List<Message> messages = MessageDao.listBySession(db, sessionId);
        // Example: three messages with one unread give unreadCount 1. The last fields come from
        // index 0, the newest message, because listBySession sorts by time descending.
        session.unreadCount = 0;
        for (int i = 0; i < messages.size(); i++) {
            if (!messages.get(i).read) {
                session.unreadCount++;
            }
        }
        // With no messages left, the previous last action, content and time are kept.
        if (!messages.isEmpty()) {
            Message last = messages.get(0);
            session.lastAction = last.action;
            session.lastContent = last.content;
            session.lastTime = last.time;
        }
        saveSession(db, session);
    }
}
