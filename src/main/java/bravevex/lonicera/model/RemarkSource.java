/*
 * Only a private constructor exists, so callers use the nested Type enum and its fixed integer
 * codes.
 */
package bravevex.lonicera.model;

/**
 * 备注的来源：备注按来源和对象编号保存
 */
public final class RemarkSource {

    private RemarkSource() {
    }

    public enum Type {
        SAVINGS_PLAN(1), GROUP(2), CURRENCY(3), FUND_RECORD(4);

        public final int code;

        Type(int code) {
            this.code = code;
        }
    }
}
