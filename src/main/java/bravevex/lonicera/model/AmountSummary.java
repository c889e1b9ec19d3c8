package bravevex.lonicera.model;

/**
 * 交易列表汇总金额
 */
public class AmountSummary {

    /**
     * 总金额
     */
    public double sum;

    /**
     * 平均金额
     */
    public double average;

    /**
     * 总笔数
     */
    public int count;

}
