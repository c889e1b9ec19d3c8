package bravevex.lonicera.data.bean;

/**
 * 月账本预算详情信息
 */
public class MonthBudget {

    /**
     * 预算金额
     */
    public double amount;

    /**
     * 已使用金额
     */
    public double usedAmount;

    /**
     * 剩余金额
     */
    public double leftAmount;

    /**
     * 已使用金额比例
     */
    public double usedRatio;

}
