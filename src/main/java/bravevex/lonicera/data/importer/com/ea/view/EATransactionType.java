/*
 * Lists the two EA record kinds, each carrying the numeric code found in the file's type column.
 */
package bravevex.lonicera.data.importer.com.ea.view;

/**
 * EA账本记录类型；
 */
public enum EATransactionType {
    EXPENSE(1),//支出
    INCOME(2);//收入

    public final int nativeInt;

    EATransactionType(int i) {
        nativeInt = i;
    }

    /**
     * Maps code 1 or 2 to its constant and throws for any other value.
     */
    public static EATransactionType valueOf(int nativeInt) {
        switch (nativeInt) {
            case 1:
                return EXPENSE;
            case 2:
                return INCOME;
            default:
                throw new IllegalArgumentException("unknown value:" + nativeInt);
        }
    }
}
