/*
 * Investment account kinds, each of which picks localized action, quantity and type names and the
 * TradeType for a buy or a sell. Each switch names only some constants and sends the rest to its
 * default branch. As a result, NONE, STOCK and DEPOSIT share the stock wording in getActionName
 * and the stock trade types in getTradeType.
 */
package bravevex.lonicera.model;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 投资账户的类型，普通账户为 NONE
 */
public enum InvestType {
    NONE, STOCK, FUND, FINANCIAL, DEPOSIT;

    /**
     * 买入或卖出的动作名称，例如股票的"买入"、基金的"申购"、理财的"存入"
     */
    public String getActionName(Context context, boolean isBuy) {
        switch (this) {
            case FUND:
                return context.getString(isBuy ? R.string.invest_subscribe : R.string.invest_redeem);
            case FINANCIAL:
                return context.getString(isBuy ? R.string.invest_deposit : R.string.invest_withdraw);
            default:
                return context.getString(isBuy ? R.string.invest_buy : R.string.invest_sell);
        }
    }

    /**
     * 持有数量的单位名称，例如股票的"股数"、基金的"份额"
     */
    public String getQuantityName(Context context) {
        // Only STOCK uses the shares label; every other kind uses units.
        return context.getString(this == STOCK ? R.string.invest_shares : R.string.invest_units);
    }

    public String getName(Context context) {
        switch (this) {
            case STOCK:
                return context.getString(R.string.invest_type_stock);
            case FUND:
                return context.getString(R.string.invest_type_fund);
            case FINANCIAL:
                return context.getString(R.string.invest_type_financial);
            case DEPOSIT:
                return context.getString(R.string.invest_type_deposit);
            default:
                // NONE falls to the general invest label here.
                return context.getString(R.string.app_invest);
        }
    }

    /**
     * 买入或卖出对应的交易种类
     */
    public TradeType getTradeType(boolean isBuy) {
        // Example: FUND with isBuy false gives FUND_REDEEM, and DEPOSIT with isBuy true gives
        // STOCK_BUY through the default branch.
        switch (this) {
            case FUND:
                return isBuy ? TradeType.FUND_SUB : TradeType.FUND_REDEEM;
            case FINANCIAL:
                return isBuy ? TradeType.FIN_IN : TradeType.FIN_OUT;
            default:
                return isBuy ? TradeType.STOCK_BUY : TradeType.STOCK_SELL;
        }
    }
}
