/*
 * Parses a member-action packet into an AccountBookMember and hands it, with the raw content, to
 * the subclass's handleMember; it also builds the notification that subclasses raise after storing
 * a message. Parsing or handling failures are printed and swallowed, so the packet gets no reply,
 * yet the dispatcher still counts it as handled because tryHandle returned true once the action
 * matched.
 */
package bravevex.lonicera.service.action;

import android.content.Intent;

import java.util.Random;

import bravevex.android.sdk.message.MessageBus;
import bravevex.android.sdk.message.Packet;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.message.BookMessageActivity;
import bravevex.lonicera.activity.message.InviteMessageActivity;
import bravevex.lonicera.data.member.AccountBookMember;
import bravevex.lonicera.util.NotificationHelper;

/**
 * 账本成员相关动作处理
 */
public abstract class BookMemberHandler extends BaseHandler {
    /**
     * Chosen once per process in the range 0 to 19999 and passed with every notification from all
     * member handlers, so they share one notification id.
     */
    private static final int notificationId = new Random().nextInt(20000);

    public BookMemberHandler(LoniceraApplication application) {
        super(application);
    }

    @Override
    public void process(MessageBus bus, Packet packet) {
        try {
            AccountBookMember member = AccountBookMember.fromJson(packet.getContent());
            // Content that parses to null ends handling without any reply.
            if (member == null)
                return;

            handleMember(bus, packet, packet.getContent(), member);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理账本成员动作
     *
     * @param bus     消息总线
     * @param packet  数据包
     * @param message 数据包的消息内容
     * @param member  账本成员信息
     */
    public abstract void handleMember(MessageBus bus, Packet packet, String message, AccountBookMember member);

    /**
     * 显示特定账户消息的通知
     *
     * @param sessionId    会话id
     * @param action       消息动作
     * @param bookMemebber 账本成员信息
     */
    protected void showNotification(long sessionId, String action, AccountBookMember bookMemebber) {
        // The action string picks the message format and which member fields fill it; an action
        // outside these six returns without showing anything.
        String message;
        if (action.equalsIgnoreCase("action.book.member.invite")) {
            message = application.getString(R.string.message_session_book_invite_desc, bookMemebber.getName(), bookMemebber.bookName);
        } else if (action.equalsIgnoreCase("action.book.member.accept")) {
            message = application.getString(R.string.message_session_book_accept_desc, bookMemebber.getNickName(), bookMemebber.bookName);
        } else if (action.equalsIgnoreCase("action.book.member.update.role")) {
            message = application.getString(R.string.message_session_book_update_role_desc, bookMemebber.getName(), bookMemebber.getNickName(), bookMemebber.role.getName(application));
        } else if (action.equalsIgnoreCase("action.book.member.remove")) {
            message = application.getString(R.string.message_session_book_remove_desc, bookMemebber.getName(), bookMemebber.getNickName(), bookMemebber.bookName);
        } else if (action.equalsIgnoreCase("action.book.member.quit")) {
            message = application.getString(R.string.message_session_book_quit_desc, bookMemebber.getNickName(), bookMemebber.bookName);
        } else if (action.equalsIgnoreCase("action.book.member.delete")) {
            message = application.getString(R.string.message_session_book_delete_desc, bookMemebber.bookName, bookMemebber.getNickName());
        } else {
            return;
        }

        String title;
        Intent intent;
        // Invites open the invite screen under a fixed title; every other action opens the book
        // message screen titled with the book name.
        if (action.equalsIgnoreCase("action.book.member.invite")) {
            title = application.getString(R.string.message_session_book_invite);
            intent = new Intent(application, InviteMessageActivity.class);
        } else {
            title = bookMemebber.bookName;
            intent = new Intent(application, BookMessageActivity.class);
        }
        // SINGLE_TOP reuses the target screen when it is already on top instead of stacking a
        // copy; NEW_TASK lets it start from the application context rather than from an activity.
        intent.putExtra("sessionId", sessionId);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationHelper.notifyWithIntent(application, message, title, message, intent, notificationId);
    }

}
