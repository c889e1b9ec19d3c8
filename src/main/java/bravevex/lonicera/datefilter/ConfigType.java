/*
 * Maps report kinds to the integer codes stored under configType in report JSON; fromValue throws
 * IllegalArgumentException for any code other than 1.
 */
package bravevex.lonicera.datefilter;

public enum ConfigType {
    //流水统计
    TRANSACTION(1);


    public final int value;

    ConfigType(int value) {
        this.value = value;
    }

    public static ConfigType fromValue(int value) {
        switch (value) {
            case 1:
                return TRANSACTION;
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }
}
