/*
 * Plain data object for one message row. MessageDao maps it to and from the Message table, and
 * MessageManager groups messages into sessions by sessionId.
 */
package bravevex.lonicera.data.message;

/**
 * 消息：账本邀请和账本成员变动的通知，保存在缓存数据库的Message表中
 */
public class Message {

    /**
     * 消息（会话）类型
     */
    public enum MessageType {
        INVITE(1), BOOK(2);

        public final int code;

        MessageType(int code) {
            this.code = code;
        }

        public static MessageType fromCode(int code) {
            // Any code other than 1 is read as BOOK, so an unknown stored value does not throw.
            return code == INVITE.code ? INVITE : BOOK;
        }
    }

    /**
     * 收件箱或发件箱
     */
    public enum MessageBox {
        INBOX(1), OUTBOX(2);

        public final int code;

        MessageBox(int code) {
            this.code = code;
        }

        public static MessageBox fromCode(int code) {
            // Any code other than 2 is read as INBOX.
            return code == OUTBOX.code ? OUTBOX : INBOX;
        }
    }

    public long id;
    public long sessionId;
    public MessageType sessionType = MessageType.BOOK;
    public MessageBox box = MessageBox.INBOX;
    public long senderId;
    public String bookId;
    //消息时间（毫秒）
    public long time;
    //消息动作，例如 action.book.member.accept
    public String action;
    //消息内容（账本成员的JSON）
    public String content;
    public boolean read;
    //邀请的状态，见InviteStatus
    public int status;
    //邀请加入的账本
    public String inviteBookId;
}
