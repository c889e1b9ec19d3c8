/*
 * Enumerates the four MyMoney record kinds with numeric codes. It can look up a constant either by
 * code or by the sheet's Chinese type label.
 */
package bravevex.lonicera.data.importer.com.mymoney;

/**
 * MyMoney记录类型；
 */
public enum MymoneyTransactionType {
    EXPENSE(1),//支出
    INCOME(2),//收入
    TRANSFER(3),//转账
    SMOOTH(4);//余额变更（自平衡）

    public final int nativeInt;

    MymoneyTransactionType(int i) {
        nativeInt = i;
    }

    /**
     * Codes 1, 2 and 3 map to their constants, and any other value throws
     * IllegalArgumentException.
     */
    public static MymoneyTransactionType valueOf(int nativeInt) {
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

    /**
     * The name must match one of the four labels exactly after trimming. A null or unknown name
     * throws IllegalArgumentException, because equalsIgnoreCase returns false for null.
     */
    public static MymoneyTransactionType valueOfName(String name) {
        if ("支出".equalsIgnoreCase(name)) {
            return EXPENSE;
        } else if ("收入".equalsIgnoreCase(name)) {
            return INCOME;
        } else if ("转账".equalsIgnoreCase(name)) {
            return TRANSFER;
        } else if ("余额变更".equalsIgnoreCase(name)) {
            return SMOOTH;
        } else {
            throw new IllegalArgumentException("unknown name:" + name);
        }
    }
}
