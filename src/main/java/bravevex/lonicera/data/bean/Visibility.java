/*
 * Maps the two visibility states to their stored int codes, 0 for visible and 1 for invisible.
 * valueOf turns a stored code back into a state and throws IllegalArgumentException for any other
 * value.
 */
package bravevex.lonicera.data.bean;

/**
 * 可见性
 */
public enum Visibility {
    /**
     * 可见
     */
    VISIBLE(0),
    /**
     * 冻结（不可见）
     */
    INVISIBLE(1);

    /**
     * 枚举值对应的整型值
     */
    public final int nativeInt;

    Visibility(int nativeInt) {
        this.nativeInt = nativeInt;
    }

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
