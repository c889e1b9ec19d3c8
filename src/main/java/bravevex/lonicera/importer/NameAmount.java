/*
 * Immutable pair of an optional currency code and a parsed amount, both set once in the
 * constructor.
 */
package bravevex.lonicera.importer;

/**
 * 解析出的金额：币种代码（可为空）和数值
 */
public class NameAmount {
    public final String currencyCode;
    public final double amount;

    public NameAmount(String currencyCode, double amount) {
        this.currencyCode = currencyCode;
        this.amount = amount;
    }
}
