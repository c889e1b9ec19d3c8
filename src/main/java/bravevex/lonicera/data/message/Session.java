/*
 * Holds one message conversation: its type, book or latest invite id, unread count, and last
 * action, content and time.
 */
package bravevex.lonicera.data.message;

/**
 * 消息会话：一个账本的成员消息，或全部账本邀请
 */
public class Session {
    public long id;
    public Message.MessageType type = Message.MessageType.BOOK;
    public String bookId;
    //最近一条邀请消息的id，没有时为-1
    public long inviteId = -1;
    public int unreadCount;
    public String lastAction;
    public String lastContent;
    public long lastTime;
}
