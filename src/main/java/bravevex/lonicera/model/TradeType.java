/*
 * Enumerates trade kinds with stored codes and localized names, says whether a kind raises or
 * lowers holdings, and finds or creates the category a trade is booked under. Category lookup goes
 * through CategoryDao by name, and the name comes from the current localized string, so the
 * category found depends on the app's language.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bravevex.lonicera.R;
import bravevex.lonicera.data.dao.CategoryDao;

/**
 * 投资和存款交易的种类；每种交易记在同名的分类下
 */
public enum TradeType {
    NONE(0, R.string.trade_none),
    STOCK_BUY(1, R.string.invest_buy),
    STOCK_SELL(2, R.string.invest_sell),
    FUND_SUB(3, R.string.invest_subscribe),
    FUND_REDEEM(4, R.string.invest_redeem),
    FIN_IN(5, R.string.invest_deposit),
    FIN_OUT(6, R.string.invest_withdraw),
    DIV_CASH(7, R.string.trade_div_cash),
    DIV_SHARES(8, R.string.trade_div_shares),
    DIV_REINVEST(9, R.string.trade_div_reinvest),
    INV_PROFIT(10, R.string.trade_inv_profit),
    INV_LOSS(11, R.string.trade_inv_loss),
    INV_FEE(12, R.string.trade_inv_fee),
    DEPOSIT_INT(13, R.string.trade_deposit_int),
    DEPOSIT_WD(14, R.string.trade_deposit_wd),
    TRANSFER_REIMBURSEMENT_LENDING(15, R.string.trade_reimbursement_lending),
    SAVINGS_IN(16, R.string.trade_savings_in),
    SAVINGS_OUT(17, R.string.trade_savings_out),
    WISH_OUT(18, R.string.trade_wish_out);

    public final int code;
    private final int nameRes;

    TradeType(int code, int nameRes) {
        this.code = code;
        this.nameRes = nameRes;
    }

    /**
     * An unknown code falls back to NONE instead of throwing.
     */
    public static TradeType fromCode(int code) {
        for (TradeType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return NONE;
    }

    public String getName(Context context) {
        return context.getString(nameRes);
    }

    /**
     * 买入增加持仓，卖出减少持仓；分红送股和红利再投也增加持仓
     */
    public boolean addsHoldings() {
        return this == STOCK_BUY || this == FUND_SUB || this == FIN_IN || this == DIV_SHARES || this == DIV_REINVEST;
    }

    /**
     * NONE, DIV_CASH, INV_PROFIT, INV_LOSS, INV_FEE, DEPOSIT_INT, DEPOSIT_WD,
     * TRANSFER_REIMBURSEMENT_LENDING, SAVINGS_IN, SAVINGS_OUT and WISH_OUT are in neither set, so
     * both methods return false for them.
     */
    public boolean removesHoldings() {
        return this == STOCK_SELL || this == FUND_REDEEM || this == FIN_OUT;
    }

    /**
     * 记这种交易的一级分类（按名称查找，没有时新建）
     */
    public Category getCategory(Context context, SQLiteDatabase db, TransactionType type) {
        // The name passed is the localized trade name, so the same trade in another language looks
        // up or creates a differently named category.
        return CategoryDao.getOrCreate(db, type, -1, getName(context));
    }

    /**
     * 投资买卖记在"投资账户种类的动作"分类下，如"基金 申购"
     */
    public Category getInvestCategory(Context context, SQLiteDatabase db, TransactionType type, InvestType investType) {
        // NONE has no investment-specific category and uses the plain lookup.
        if (this == NONE) {
            return getCategory(context, db, type);
        }
        // The category name is the investment type's name, a single space, then the trade's name.
        return CategoryDao.getOrCreate(db, type, -1, investType.getName(context) + " " + getName(context));
    }
}
