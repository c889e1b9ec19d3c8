/*
 * Stores a member-quit notice as an unread inbox message in that book's session, acknowledges the
 * packet and raises a notification. A packet id already present in the message table is
 * acknowledged without storing or notifying again, so redelivery adds nothing. When the book has
 * no session yet, one of type BOOK is created with the next session id; session and message are
 * then saved in a single transaction.
 */
package bravevex.lonicera.service.action;

import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.message.MessageBus;
import bravevex.android.sdk.message.Packet;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.data.member.AccountBookMember;
import bravevex.lonicera.data.message.Message;
import bravevex.lonicera.data.message.MessageDao;
import bravevex.lonicera.data.message.MessageManager;
import bravevex.lonicera.data.message.Session;

/**
 * 账本成员动作：退出
 */
public class BookMemberQuitHandler extends BookMemberHandler {

    public BookMemberQuitHandler(LoniceraApplication application) {
        super(application);
    }

    @Override
    public String getAction() {
        return "action.book.member.quit";
    }

    @Override
    public void handleMember(MessageBus bus, Packet packet, String message, AccountBookMember member) {
        SQLiteDatabase database = application.getCacheDatabase();
        if (MessageDao.findById(database, packet.getId()) != null) {
            replyOk(bus, packet);
            return;
        }

        Session session = MessageManager.findSessionByBookId(database, member.bookId);
        if (session == null) {
            session = new Session();
            session.id = MessageManager.nextSessionId(database);
            session.type = Message.MessageType.BOOK;
            session.bookId = member.bookId;
            session.inviteId = -1L;
        }

        Message msg = new Message();
        msg.id = packet.getId();
        msg.sessionId = session.id;
        msg.sessionType = session.type;
        msg.box = Message.MessageBox.INBOX;
        // The sender is the member's userId, as in the accept handler.
        msg.senderId = member.userId;
        // The stored book id is the user's current account book, not the member's book, which only
        // selects the session.
        msg.bookId = application.getSyncSettings().getCurrentAccountBookId();
        msg.time = packet.getTime();
        msg.read = false;
        msg.action = getAction();
        msg.content = message;

        session.lastAction = msg.action;
        session.lastContent = msg.content;
        session.lastTime = msg.time;
        session.unreadCount = session.unreadCount + 1;

        // Both writes commit or neither does: a throw skips setTransactionSuccessful, and the
        // exception also skips replyOk and the notification.
        database.beginTransaction();
        try {
            MessageManager.saveSession(database, session);
            MessageDao.insert(database, msg);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        replyOk(bus, packet);

        showNotification(session.id, getAction(), member);
    }

}
