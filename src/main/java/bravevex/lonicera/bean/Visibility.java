/*
 * Two visibility states with stored codes 0 and 1. valueOf decodes a code and throws
 * IllegalArgumentException for any other value.
 */
package bravevex.lonicera.bean;

/**
 * 可见性
 *
 */
public enum Visibility {
    VISIBLE(0), INVISIBLE(1);

    public final int nativeInt;

    Visibility(int nativeInt) {
        this.nativeInt = nativeInt;
    }

    /**
     * 获取枚举对象
     */
    public static Visibility valueOf(int nativeInt) {
        switch (nativeInt) {
            case 0:
                return VISIBLE;
            case 1:
                return INVISIBLE;
            default:
                throw new IllegalArgumentException("unknown value:" + nativeInt);
        }
    }

}
