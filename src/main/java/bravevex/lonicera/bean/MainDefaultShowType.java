/*
 * Maps the two default main-screen modes to integer codes for storage and back again.
 */
package bravevex.lonicera.bean;

public enum MainDefaultShowType {

    OVERVIEW(1), UPDATE(2);

    public final int nativeInt;

    MainDefaultShowType(int v) {
        nativeInt = v;
    }

    /**
     * Searches linearly and returns null for an unknown code rather than throwing.
     */
    public static MainDefaultShowType valueOf(int nativeInt) {
        for (MainDefaultShowType t : MainDefaultShowType.values()) {
            if (t.nativeInt == nativeInt) {
                return t;
            }
        }
        return null;
    }

}
