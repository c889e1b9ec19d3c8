package bravevex.lonicera.util;

import bravevex.lonicera.model.Account;

/**
 * 投资成本：按持仓的平均成本价计算
 */
public class FeeCalculator {

    /**
     * 卖出 quantity 份的成本
     */
    public static double calculateCost(Account account, long timeMillis, double quantity) {
        return DecimalUtils.roundScale(account.costPrice * quantity, 2);
    }
}
