/*
 * Maps sheet names and stored integer codes to three transaction kinds. valueOfName sends the
 * transfer sheet and two other known sheet names to TRANSFER. valueOf(int) accepts only 1 to 3.
 * Both methods throw IllegalArgumentException on anything else.
 */
package bravevex.lonicera.data.importer.com.wacai365;

public enum WacaiTransactionType {
    EXPENSE(1),
    INCOME(2),
    TRANSFER(3);

    public final int nativeInt;

    WacaiTransactionType(int nativeInt) {
        this.nativeInt = nativeInt;
    }

    public static WacaiTransactionType valueOf(int nativeInt) {
        switch (nativeInt) {
            case 1:
                return EXPENSE;
            case 2:
                return INCOME;
            case 3:
                return TRANSFER;
            default:
                throw new IllegalArgumentException("unknown value:" + nativeInt);
        }
    }


    public static WacaiTransactionType valueOfName(String name) {
        if ("支出".equalsIgnoreCase(name)) {
            return EXPENSE;
        }
        if ("收入".equalsIgnoreCase(name)) {
            return INCOME;
        }
        if ("转账".equalsIgnoreCase(name) || "收款还款".equalsIgnoreCase(name) || "借入借出".equalsIgnoreCase(name)) {
            return TRANSFER;
        }
        throw new IllegalArgumentException("unknown name:" + name);
    }
}
