/*
 * Lists the fixed auto-lock delays, each holding its length in seconds. fromSeconds maps a stored
 * second count back to a constant, toMillis converts it for timing, and describe builds a
 * localized label: a seconds string up to 30 and a minutes string from 60 up.
 */
package bravevex.lonicera.activity.security;

import android.content.Context;

import bravevex.lonicera.R;

public enum LockTime {
    S3(3),
    S15(15),
    S30(30),
    S60(60),
    S300(300);

    public final int seconds;

    LockTime(int seconds) {
        this.seconds = seconds;
    }

    public static LockTime fromSeconds(int seconds) {
        switch (seconds) {
            case 3: {
                return S3;
            }
            case 15: {
                return S15;
            }
            case 30: {
                return S30;
            }
            case 60: {
                return S60;
            }
            case 300: {
                return S300;
            }
            default: {
                // Any count outside the five constants, such as 0 or 10, throws instead of falling
                // back to a default.
                throw new IllegalArgumentException("unknown value:" + seconds);
            }
        }
    }

    public long toMillis() {
        return seconds * 1000L;
    }

    public String describe(Context context) {
        switch (seconds) {
            case 3:
            case 15:
            case 30: {
                return context.getString(R.string.time_a_few_seconds, seconds);
            }
            case 60:
            case 300: {
                // Divides by 60 for the minutes string, so 60 becomes 1 and 300 becomes 5.
                return context.getString(R.string.time_a_few_minutes, seconds / 60);
            }
            default: {
                throw new IllegalArgumentException("unknown value:" + seconds);
            }
        }
    }

}
