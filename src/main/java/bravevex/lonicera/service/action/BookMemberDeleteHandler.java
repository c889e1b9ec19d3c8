/*
 * Records a book-deletion notice as an unread inbox message in the deleted book's message session,
 * then acknowledges the packet and shows a notification. A packet id that is already stored just
 * gets ok again, which keeps a redelivered packet from adding a second message or notification. A
 * missing session is created with the next session id, and the session summary and message are
 * committed in one transaction.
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
 * 账本成员动作：删除账本
 */
public class BookMemberDeleteHandler extends BookMemberHandler {

    public BookMemberDeleteHandler(LoniceraApplication application) {
        super(application);
    }

    @Override
    public String getAction() {
        return "action.book.member.delete";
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
        // The operatorId is recorded as sender, not the member's userId.
        msg.senderId = member.operatorId;
        // The message carries the currently selected account book, while member.bookId only picks
        // the session.
        msg.bookId = application.getSyncSettings().getCurrentAccountBookId();
        msg.time = packet.getTime();
        msg.read = false;
        msg.action = getAction();
        msg.content = message;

        session.lastAction = msg.action;
        session.lastContent = msg.content;
        session.lastTime = msg.time;
        // Adds one unread message on top of whatever count the stored session already had.
        session.unreadCount = session.unreadCount + 1;

        // If either write throws, endTransaction rolls both back and the exception skips the reply
        // and notification.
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
