package bravevex.lonicera.model;

/**
 * 手续费类型
 *
 */
public enum HandlingChargeType {
    HANDING_CHARGE(1);

    public final int code;

    HandlingChargeType(int code) {
        this.code = code;
    }

    /**
     * Only code 1 exists; any other code throws IllegalArgumentException.
     */
    public static HandlingChargeType fromCode(int code) {
        switch (code) {
            case 1:
                return HANDING_CHARGE;
            default:
                throw new IllegalArgumentException("unknown value:" + code);
        }

    }


}
