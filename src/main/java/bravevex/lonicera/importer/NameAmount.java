package bravevex.lonicera.importer;

/**
 * 解析出的金额：币种代码（可为空）和数值
 */
public class NameAmount {
    public final String name;
    public final double amount;

    public NameAmount(String name, double amount) {
        this.name = name;
        this.amount = amount;
    }
}
