/*
 * Lists the states of a book invite with the code that Message.status stores, turns a stored code
 * back into a state with fromCode, and looks up a display label.
 */
package bravevex.lonicera.data.message;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 账本邀请的状态，code保存在Message表中
 */
public enum InviteStatus {
    NEW(0), ACCEPTED(1), INVLIAD(2);

    public final int code;

    InviteStatus(int code) {
        this.code = code;
    }

    /**
     * Inverse of code; any other value throws.
     */
    public static InviteStatus fromCode(int code) {
        for (InviteStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        throw new IllegalArgumentException("unknown value:" + code);
    }

    public String getLabel(Context context) {
        // The label is chosen by ordinal, which equals code for every constant here (0, 1, 2), so
        // the names array must follow the declaration order.
        return context.getResources().getStringArray(R.array.invite_status_names)[ordinal()];
    }
}
