/*
 * Turns an accept notice into an unread inbox message in the book's message session, then
 * acknowledges the packet and shows a notification. A packet whose id is already stored is only
 * acknowledged again, so redelivery neither duplicates the message nor repeats the notification.
 * The session is looked up by the member's book id or created with a fresh id, and its summary and
 * the message are written together in one transaction.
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
 * 账本成员动作：接受邀请
 */
public class BookMemberAcceptHandler extends BookMemberHandler {

    public BookMemberAcceptHandler(LoniceraApplication application) {
        super(application);
    }

    @Override
    public String getAction() {
        return "action.book.member.accept";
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
        // Uses the member's userId as sender, where the remove, delete and role-update handlers
        // use operatorId.
        msg.senderId = member.userId;
        // Tagged with the currently selected account book; member.bookId only chooses the session.
        msg.bookId = application.getSyncSettings().getCurrentAccountBookId();
        msg.time = packet.getTime();
        msg.read = false;
        msg.action = getAction();
        msg.content = message;

        session.lastAction = msg.action;
        session.lastContent = msg.content;
        session.lastTime = msg.time;
        session.unreadCount = session.unreadCount + 1;

        // A throw from either write skips setTransactionSuccessful, so endTransaction rolls both
        // back, and the exception then skips the reply and the notification.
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
