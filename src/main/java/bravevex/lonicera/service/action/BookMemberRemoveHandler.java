/*
 * Records a member-removal notice in the book's message session as an unread inbox message,
 * replies ok and notifies. Packet ids that are already stored are acknowledged again without a
 * second message or notification. If no session exists for member.bookId, a BOOK session is
 * created with a fresh id, and the session summary update and the message insert share one
 * transaction.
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
 * 账本成员动作：移除
 */
public class BookMemberRemoveHandler extends BookMemberHandler {

    public BookMemberRemoveHandler(LoniceraApplication application) {
        super(application);
    }

    @Override
    public String getAction() {
        return "action.book.member.remove";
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
        // The operatorId, not the member's userId, is recorded as sender.
        msg.senderId = member.operatorId;
        // Tags the message with the current account book; member.bookId only selects the session.
        msg.bookId = application.getSyncSettings().getCurrentAccountBookId();
        msg.time = packet.getTime();
        // New messages start unread, matching the unread count raised below.
        msg.read = false;
        msg.action = getAction();
        msg.content = message;

        session.lastAction = msg.action;
        session.lastContent = msg.content;
        session.lastTime = msg.time;
        session.unreadCount = session.unreadCount + 1;

        // A throw from saveSession or insert leaves the transaction unmarked, so both writes roll
        // back and neither reply nor notification is sent.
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
