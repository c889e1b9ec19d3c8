/*
 * One assistant session, stored by AsstSessionDao. Its type is stored as an int and gives the
 * default title. create builds a new session in memory, which the caller must save.
 */
package bravevex.lonicera.ai.asst;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

import bravevex.lonicera.R;
import bravevex.lonicera.util.IdGenerator;

/**
 * 助手的一个会话
 */
public class ChatSession implements Serializable {

    /**
     * 会话的用途：通用对话或记账
     */
    public enum Type {
        ALL(0), ADD_TRANSACTION(1);

        public final int value;

        Type(int value) {
            this.value = value;
        }

        /**
         * An unknown stored value is read as ALL.
         */
        public static Type fromValue(int value) {
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return ALL;
        }

        public String getName(Context context) {
            // ADD_TRANSACTION gets its own name, and every other type gets the chat name.
            return context.getString(this == ADD_TRANSACTION ? R.string.asst_session_add_transaction : R.string.asst_session_chat);
        }
    }

    public long id;
    public Type type = Type.ALL;
    public String title;
    /**
     * 创建时间(毫秒)
     */
    public long time;

    /**
     * 新会话，还没有保存；标题是会话用途的名称
     */
    public static ChatSession create(Context context, SQLiteDatabase db, Type type) {
        ChatSession session = new ChatSession();
        session.id = IdGenerator.nextId();
        session.type = type;
        session.title = type.getName(context);
        session.time = System.currentTimeMillis();
        return session;
    }
}
