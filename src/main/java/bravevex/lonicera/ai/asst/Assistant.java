/*
 * Runs one assistant exchange at a time for a session. The user's message is stored, and then the
 * model is called on a background executor. Each streamed token is appended to a reply message
 * that is saved and reported as the text grows. When the model finishes, the reply gets the final
 * text. In a bookkeeping session, any returned transactions are inserted and their ids are written
 * into the reply. Every step after the model call is posted to the main looper, where the
 * processing flag, the messages and the listener are handled.
 */
package bravevex.lonicera.ai.asst;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.util.IdGenerator;
import bravevex.lonicera.util.StringUtils;

/**
 * 智能助理：保存用户消息，把它交给模型，边接收边保存回复；记账会话中记下模型给出的交易，
 * 交易 id 记在回复消息中
 */
public class Assistant {

    public interface ReplyListener {
        /**
         * replyToken 是回复到目前为止的文本，回复开始前和结束后为 null
         */
        void onReply(ChatMessage message, String replyToken);
    }

    private final BaseActivity activity;
    private final ChatSession session;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Optional. With no listener set, notifyReply does nothing.
     */
    private ReplyListener replyListener;
    /**
     * Set when a message is sent and cleared on completion or failure. While it is set,
     * sendMessage ignores further messages.
     */
    private boolean processing;

    public Assistant(BaseActivity activity, ChatSession session) {
        this.activity = activity;
        this.session = session;
    }

    public void setReplyListener(ReplyListener replyListener) {
        this.replyListener = replyListener;
    }

    public boolean isProcessing() {
        return processing;
    }

    /**
     * Returns without storing anything if a reply is still running or the content is null or
     * blank. For example, "   " is dropped.
     */
    public void sendMessage(final String content, String contentType) {
        if (processing || content == null || content.trim().isEmpty()) {
            return;
        }
        final SQLiteDatabase db = activity.getBackupDatabase();
        final ChatMessage question = createMessage(ChatMessage.Role.USER, contentType, content);
        AsstMessageDao.save(db, question);
        // The reply starts with an empty string, so appending tokens never turns a null into text.
        // It is first written to the database when the first token arrives.
        final ChatMessage reply = createMessage(ChatMessage.Role.ASSISTANT, "text", "");
        reply.status = ChatMessage.Status.PROCESSING;
        processing = true;
        // The listener sees the stored question before any reply text, with a null token.
        notifyReply(question, null);

        TaskExecutor.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final ChatModel.Reply answer = ChatModel.reply(session.type, content, new ChatModel.Listener() {
                        @Override
                        public void onToken(final String text) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The reply keeps the same id on every save, so each save
                                    // replaces the row instead of adding one, while the status
                                    // stays PROCESSING.
                                    reply.content += text;
                                    AsstMessageDao.save(db, reply);
                                    notifyReply(reply, reply.content);
                                }
                            });
                        }
                    });
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // complete runs on the main looper, where the token updates are also
                            // applied.
                            complete(db, reply, answer);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any partial reply saved from tokens is deleted. The question stays
                            // stored, marked FAILED, and the listener is told through the
                            // question.
                            AsstMessageDao.remove(db, reply);
                            question.status = ChatMessage.Status.FAILED;
                            AsstMessageDao.save(db, question);
                            processing = false;
                            notifyReply(question, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * The streamed text is replaced by answer.text. Transaction ids are stored only in a
     * bookkeeping session that returned at least one transaction. In that case the views are
     * refreshed before the listener gets the final reply with a null token.
     */
    private void complete(SQLiteDatabase db, ChatMessage reply, ChatModel.Reply answer) {
        reply.content = answer.text;
        reply.status = ChatMessage.Status.COMPLETED;
        if (session.type == ChatSession.Type.ADD_TRANSACTION && !answer.transactions.isEmpty()) {
            reply.transactionIdsText = StringUtils.joinList(saveTransactions(db, answer.transactions), ",");
        }
        AsstMessageDao.save(db, reply);
        processing = false;
        if (reply.transactionIdsText != null) {
            activity.refreshAll(true);
        }
        notifyReply(reply, null);
    }

    /**
     * 同批量识别：每笔交易取一个未用过的新 id，在一个数据库事务中插入；模型不知道账本的币种，记为账本币种
     */
    private List<Long> saveTransactions(SQLiteDatabase db, List<Transaction> transactions) {
        List<Long> ids = new ArrayList<>();
        for (Transaction t : transactions) {
            // A new id is drawn until it is neither used earlier in this batch nor already stored
            // in the database. This keeps the inserted rows from colliding.
            long id = IdGenerator.nextId();
            while (ids.contains(id) || TransactionDao.getById(db, id) != null) {
                id = IdGenerator.nextId();
            }
            t.id = id;
            // Every transaction gets the activity's current currency code.
            t.currencyCode = activity.getCurrentCurrencyCode();
            ids.add(id);
        }
        // All transactions are inserted in one database transaction. If the insert throws,
        // endTransaction runs without success being set, so none of the rows are kept.
        db.beginTransaction();
        try {
            TransactionDao.insertAll(db, transactions);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ids;
    }

    /**
     * The time of the last message this assistant created. It keeps the message times strictly
     * increasing.
     */
    private long lastMessageTime;

    /**
     * Builds an unsaved message for this session with a new id. For example, if the last time was
     * 1000 and the clock reads 1000, the message gets 1001; if the clock reads 1500, it gets 1500.
     */
    private ChatMessage createMessage(ChatMessage.Role role, String contentType, String content) {
        ChatMessage message = new ChatMessage();
        message.id = IdGenerator.nextId();
        message.sessionId = session.id;
        message.role = role;
        message.contentType = contentType;
        message.content = content;
        // A reply made in the same millisecond as the question still sorts after it.
        message.time = lastMessageTime = Math.max(System.currentTimeMillis(), lastMessageTime + 1);
        return message;
    }

    private void notifyReply(ChatMessage message, String replyToken) {
        if (replyListener != null) {
            replyListener.onReply(message, replyToken);
        }
    }
}
