/*
 * Stores a role-change notice as an unread inbox message in the book's session, acknowledges the
 * packet and shows a notification naming the member's role. A packet id found already stored is
 * only acknowledged again, so a repeated delivery leaves one message and one notification.
 * Sessions are found by member.bookId or created with the next id, and the session and message are
 * saved in one transaction before the reply.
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
 * 账本成员动作：更新成员角色
 */
public class BookMemberUpdateRoleHandler extends BookMemberHandler {

    public BookMemberUpdateRoleHandler(LoniceraApplication application) {
        super(application);
    }

    @Override
    public String getAction() {
        return "action.book.member.update.role";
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
        // The sender is operatorId rather than the member's userId.
        msg.senderId = member.operatorId;
        // The current account book is stored on the message; member.bookId is used only to choose
        // the session.
        msg.bookId = application.getSyncSettings().getCurrentAccountBookId();
        msg.time = packet.getTime();
        msg.read = false;
        msg.action = getAction();
        msg.content = message;

        session.lastAction = msg.action;
        session.lastContent = msg.content;
        session.lastTime = msg.time;
        session.unreadCount = session.unreadCount + 1;

        // Any throw inside rolls back both writes, and because it propagates, replyOk and
        // showNotification are skipped.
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
