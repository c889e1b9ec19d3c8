/*
 * Records a book invitation as a new unread message in the invite session, keeping only the latest
 * invite per book, then acknowledges the packet and notifies. A packet id already stored is just
 * acknowledged again. The invite session is found without any book id, so a newly created one has
 * a null bookId; the invited book goes on the message as inviteBookId with status NEW.
 */
package bravevex.lonicera.service.action;

import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.message.MessageBus;
import bravevex.android.sdk.message.Packet;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.data.member.AccountBookMember;
import bravevex.lonicera.data.message.InviteStatus;
import bravevex.lonicera.data.message.Message;
import bravevex.lonicera.data.message.MessageDao;
import bravevex.lonicera.data.message.MessageManager;
import bravevex.lonicera.data.message.Session;

/**
 * 账本成员动作：邀请
 */
public class BookMemberInviteHandler extends BookMemberHandler {

    public BookMemberInviteHandler(LoniceraApplication application) {
        super(application);
    }

    @Override
    public String getAction() {
        return "action.book.member.invite";
    }

    @Override
    public void handleMember(MessageBus bus, Packet packet, String message, AccountBookMember member) {
        SQLiteDatabase database = application.getCacheDatabase();
        if (MessageDao.findById(database, packet.getId()) != null) {
            replyOk(bus, packet);
            return;
        }

        // An earlier invite for the same book is deleted before the new one is stored; this
        // deletion runs outside the transaction below, so it stays even if the later writes fail.
        Message oldMsg = MessageDao.findInviteByBookId(database, member.bookId);
        if (oldMsg != null) {
            MessageDao.deleteById(database, oldMsg.id);
        }

        Session session = MessageManager.findInviteSession(database);
        if (session == null) {
            session = new Session();
            session.id = MessageManager.nextSessionId(database);
            session.type = Message.MessageType.INVITE;
            session.inviteId = -1;
            session.bookId = null;
        }

        Message msg = new Message();
        msg.id = packet.getId();
        msg.sessionId = session.id;
        msg.sessionType = session.type;
        msg.box = Message.MessageBox.INBOX;
        msg.senderId = member.operatorId;
        msg.bookId = application.getSyncSettings().getCurrentAccountBookId();
        // Unlike the other member handlers, the time comes from the member's createTime rather
        // than the packet time.
        msg.time = member.createTime;
        msg.read = false;
        msg.action = getAction();
        msg.content = message;
        msg.status = InviteStatus.NEW.code;
        msg.inviteBookId = member.bookId;

        session.lastAction = msg.action;
        session.lastContent = msg.content;
        session.lastTime = msg.time;
        session.unreadCount = session.unreadCount + 1;

        database.beginTransaction();
        try {
            MessageManager.saveSession(database, session);
            MessageDao.insert(database, msg);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // Reached only after the transaction has committed, because a failed write throws out of
        // the method before this call.
        MessageManager.refreshSession(database, session.id);

        replyOk(bus, packet);

        showNotification(session.id, getAction(), member);
    }

}
