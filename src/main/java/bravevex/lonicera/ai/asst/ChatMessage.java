/*
 * One assistant chat message, stored by AsstMessageDao. Role and status are stored as ints. The
 * ids of transactions it recorded are kept as comma-separated text, which transactionIds parses
 * back into numbers.
 */
package bravevex.lonicera.ai.asst;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 会话中的一条消息
 */
public class ChatMessage implements Serializable {

    public enum Role {
        USER(0), ASSISTANT(1);

        public final int value;

        Role(int value) {
            this.value = value;
        }

        public static Role fromValue(int value) {
            // Any stored value other than ASSISTANT's 1 is read as USER.
            return value == ASSISTANT.value ? ASSISTANT : USER;
        }
    }

    public enum Status {
        PROCESSING(0), COMPLETED(1), FAILED(2);

        public final int value;

        Status(int value) {
            this.value = value;
        }

        public static Status fromValue(int value) {
            for (Status status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            // An unknown stored status is read as FAILED.
            return FAILED;
        }
    }

    public long id;
    public long sessionId;
    public Role role = Role.USER;
    public Status status = Status.COMPLETED;
    /**
     * 内容的类型，例如 "text"
     */
    public String contentType = "text";
    public String content;
    public long time;
    /**
     * 这条消息记下的交易，id 以逗号分隔
     */
    public String transactionIdsText;

    /**
     * Returns an empty list for null or empty text. Each part is trimmed, and parts that are not
     * numbers are skipped. For example, "12, x,34" gives [12, 34] and "5,,6" gives [5, 6].
     */
    public List<Long> transactionIds() {
        List<Long> ids = new ArrayList<>();
        if (TextUtils.isEmpty(transactionIdsText)) {
            return ids;
        }
        for (String part : transactionIdsText.split(",")) {
            try {
                ids.add(Long.parseLong(part.trim()));
            } catch (NumberFormatException ignore) {
            }
        }
        return ids;
    }
}
