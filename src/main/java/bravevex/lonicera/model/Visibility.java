/*
 * Maps visibility to the integer codes 0 and 1 and back. fromCode throws IllegalArgumentException
 * for any other code.
 */
package bravevex.lonicera.model;

/**
 * 可见性
 */
public enum Visibility {
    VISIBLE(0), INVISIBLE(1);

    Visibility(int code) {
        this.code = code;
    }

    public final int code;

    public static Visibility fromCode(int code) {
        switch (code) {
            case 0:
                return VISIBLE;
            case 1:
                return INVISIBLE;
        }
        throw new IllegalArgumentException("unknown value:" + code);
    }
}
