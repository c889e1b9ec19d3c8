/*
 * Chooses which screen shows by default; each constant carries a fixed integer code.
 */
package bravevex.lonicera.data.bean;

/**
 * 默认显示数据界面类型
 *
 */
public enum MainDefaultShowType {
    OVERVIEW(1),     // 账本总览
    UPDATE(2);     // 更新数据

    public final int nativeInt;

    MainDefaultShowType(int nativeInt) {
        this.nativeInt = nativeInt;
    }

    /**
     * Maps the integer back to its constant; any code other than 1 or 2 gives null.
     */
    public static MainDefaultShowType valueOf(int nativeInt) {
        switch (nativeInt) {
            case 1:
                return MainDefaultShowType.OVERVIEW;
            case 2:
                return MainDefaultShowType.UPDATE;
        }

        return null;
    }
}
