/*
 * A single-value enum of group kinds with a stored code.
 */
package bravevex.lonicera.model;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 分组的种类
 */
public enum GroupType {
    ACCOUNT(1);

    public final int code;

    GroupType(int code) {
        this.code = code;
    }

    public static GroupType fromCode(int code) {
        for (GroupType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        // Any unmatched code maps to ACCOUNT instead of throwing.
        return ACCOUNT;
    }

    public String label(Context context) {
        // Returns the ACCOUNT string whatever the constant is.
        return context.getString(R.string.ACCOUNT);
    }
}
