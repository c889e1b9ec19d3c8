/*
 * A gender stored as code 1 or 2, with a reverse lookup that throws on any other code and a
 * localized label.
 */
package bravevex.lonicera.model;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 性别，code从1开始
 */
public enum Gender {
    MALE(1), FEMALE(2);

    public final int code;

    Gender(int code) {
        this.code = code;
    }

    /**
     * Inverse of code; any other value throws.
     */
    public static Gender fromCode(int code) {
        switch (code) {
            case 1:
                return MALE;
            case 2:
                return FEMALE;
            default:
                throw new IllegalArgumentException("unknown value:" + code);
        }
    }

    public String getLabel(Context context) {
        // Anything other than MALE gets the female label, which covers the only other constant.
        return context.getString(this == MALE ? R.string.gender_male : R.string.gender_female);
    }
}
