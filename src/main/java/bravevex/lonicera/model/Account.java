/*
 * Account record holding balances, display data and, for investment accounts, holdings and trading
 * parameters that drive trade-date calculations. The full constructor stamps creation,
 * modification and sync times in seconds, sets version 1, and places the account one past the
 * highest order number read through AccountDao. Trade-date helpers resolve dates through the
 * shared PriceRepository, stepping forward confirmDays trading days, and compare the result with
 * the current time. Icon keys are derived lazily from the name or account type and cached in
 * iconKey with a "system:" prefix that getIconResId strips. Equality and hashing use only id.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.bean.AccountType;

/**
 * 账户
 *
 */
public class Account implements Serializable {
    //编号
    public long id;
    //名称
    public String name;
    //账户类型
    public AccountType accountType;
    //期初余额
    public double initialBalance;
    public double totalIncome = 0;
    //可见性
    public Visibility visibility = Visibility.VISIBLE;
    public boolean hidden;
    //账户备注
    public String remark;
    //账户排序号
    public int sequence;
    public int groupId = -1;
    public int parentId = -1;
    public boolean archived = false;
    public boolean exclude;
    public String note = "";
    public boolean defaultAccount = false;

    public Account() {
    }

    public Account(SQLiteDatabase db, long id, String name, AccountType accountType, double initialBalance,
                   Visibility visibility, String remark) {
        this.id = id;
        this.name = name;
        this.accountType = accountType;
        this.initialBalance = initialBalance;
        this.totalIncome = 0;
        // Times are whole seconds cast to int, while modifiedAt keeps milliseconds from the same
        // clock.
        int now = (int) (System.currentTimeMillis() / 1000);
        this.createTime = now;
        this.modifyTime = now;
        this.version = 1;
        this.syncTime = now;
        this.visibility = visibility;
        this.remark = remark;
        // Needs a database that already holds the other accounts; the new account sorts one past
        // the current maximum, e.g. 7 when the highest is 6.
        this.sequence = AccountDao.maxOrderNumber(db) + 1;
        this.modifiedAt = System.currentTimeMillis();
        resolveIconKey();
    }

    /**
     * 获取默认的账户
     *
     * @param context android.content.Context
     * @return 默认的账户
     */
    public static Account createDefault(Context context) {
        Account account = new Account();
        // Id -1 marks a placeholder account that carries only a localized name.
        account.id = -1;
        account.name = context.getResources().getString(R.string.app_no_account);
        return account;
    }

    public int orderNum;
    public double income;
    public double expense;
    public double transferIn;
    public double transferOut;
    public int createTime;
    public int modifyTime;
    public int version;
    public int syncTime;
    public long modifiedAt;
    public boolean enabled;
    public boolean selected;
    public int color;
    //图标加载名称
    public String iconKey;
    public InstallmentSummary cardInfo;
    //当前余额（nRealBalance）
    public double balance;
    //流入（nFlowin）
    public double limit;
    //流出（nFlowout）
    public double interestRate;
    //交易数量（nNumTransactions）
    public int position;
    //按本位币计的当前余额（nBaseRealBalance）
    public double dueAmount;

    /**
     * 投资账户的类型与持仓；普通账户为 NONE，持仓为 0
     */
    public InvestType investType = InvestType.NONE;
    //持有数量
    public double holdingQuantity;
    //持有收益
    public double holdingProfit;
    //持仓成本
    public double cost;
    //成本价
    public double costPrice;
    //历史净值，按日期从早到晚
    public ArrayList<DateTime> netValues;
    //买入(申购)费率、卖出(赎回)费率
    public double buyFeeRate;
    public double sellFeeRate;
    //股票交易没有最低 5 元的手续费
    public boolean noMinFee;
    //基金申购赎回的确认天数(T+n)
    public int confirmDays = 1;
    //卖出时记一笔投资盈亏
    public boolean trackProfit = true;
    //股票的报价币种
    public String quoteCurrencyCode;
    //存款已全部取出
    public boolean closed;
    //存款取出时默认转入的账户
    public long linkedAccountId = -1;

    /**
     * 定期存款只能全部取出，其他账户可以部分取出
     */
    public boolean isAmountEditable() {
        return investType != InvestType.DEPOSIT;
    }

    /**
     * 非现金的分红方式：股票送股，其他红利再投资
     */
    public TradeType getDividendType() {
        // Stocks get DIV_SHARES; every other investType, NONE included, gets DIV_REINVEST, and
        // usesAmount is simply the inverse of isStock to match.
        return isStock() ? TradeType.DIV_SHARES : TradeType.DIV_REINVEST;
    }

    /**
     * 非现金分红按金额计(红利再投资)还是按股数计(送股)
     */
    public boolean usesAmount() {
        return !isStock();
    }

    /**
     * 某天的净值，没有时返回 null
     */
    public DateTime getNetValue(DateTime date) {
        if (netValues == null) {
            return null;
        }
        // Linear scan that matches on the date part only through compareDate; the first entry for
        // that day wins.
        for (DateTime netValue : netValues) {
            if (netValue.compareDate(date) == 0) {
                return netValue;
            }
        }
        return null;
    }

    /**
     * 按申购(赎回)时间成交的净值：收盘前取当个交易日的净值，收盘后或非交易日取下一个交易日的
     */
    public DateTime getSubscriptionNetValue(DateTime tradeTime) {
        return getNetValue(PriceRepository.getInstance().getTradeDay(tradeTime));
    }

    /**
     * 确认日期：成交的交易日后第 confirmDays 个交易日；还没到时返回 null
     */
    public DateTime getConfirmDate(DateTime tradeTime) {
        PriceRepository prices = PriceRepository.getInstance();
        DateTime date = prices.getTradeDay(tradeTime);
        // Each pass moves to the next trading day, so confirmDays 2 gives the second trading day
        // after the trade day, and confirmDays 0 leaves the trade day itself.
        for (int i = 0; i < confirmDays; i++) {
            date = prices.nextTradeDay(date);
        }
        // A date after today means confirmation has not happened yet, so null is returned.
        if (date.compareDate(new DateTime(System.currentTimeMillis(), false)) > 0) {
            return null;
        }
        return date;
    }

    /**
     * 收盘后或非交易日的申购按下一个交易日成交，给出说明；否则返回 null
     */
    public String getTradeDayNote(DateTime tradeTime) {
        DateTime tradeDay = PriceRepository.getInstance().getTradeDay(tradeTime);
        // When the resolved trade day is on the same date as the trade time, no note is needed.
        // Otherwise the note names the shifted day, formatted with "-" separators.
        if (tradeDay.compareDate(tradeTime) == 0) {
            return null;
        }
        return LoniceraApplication.getInstance().getString(R.string.trade_day_note, tradeDay.format("-", true));
    }

    /**
     * 未确认的交易的备注：预计确认的日期
     */
    public String getUnconfirmedRemark(DateTime tradeTime) {
        PriceRepository prices = PriceRepository.getInstance();
        DateTime date = prices.getTradeDay(tradeTime);
        // Same stepping as getConfirmDate but without the future check, so the remark shows the
        // expected date even before it arrives.
        for (int i = 0; i < confirmDays; i++) {
            date = prices.nextTradeDay(date);
        }
        return LoniceraApplication.getInstance().getString(R.string.unconfirmed_remark, date.format("-", true));
    }

    /**
     * 有申购费率的账户(基金)
     */
    public boolean hasFeeRate() {
        return isFund();
    }

    /**
     * 证券账户(股票)
     */
    public boolean isSecurity() {
        return isStock();
    }

    public boolean isStock() {
        return investType == InvestType.STOCK;
    }

    public boolean isFund() {
        return investType == InvestType.FUND;
    }

    public boolean isFinancialProduct() {
        return investType == InvestType.FINANCIAL;
    }

    /**
     * 按净值计算持仓(基金)
     */
    public boolean isNetValueType() {
        return isFund();
    }

    /**
     * 按成本价计算持仓(股票)
     */
    public boolean isCostPriceType() {
        return isStock();
    }

    /**
     * 保存前补全图标和余额：新账户还没有交易，当前余额就是期初余额
     */
    public void prepareForSave() {
        resolveIconKey();
        // Balance is reset to initialBalance only while position is 0; once position is non-zero,
        // the stored balance is kept.
        if (position == 0) {
            balance = initialBalance;
        }
        modifyTime = (int) (System.currentTimeMillis() / 1000);
    }

    public int getIconResId() {
        resolveIconKey();
        // 去掉 "system:" 前缀得到资源名
        return LoniceraApplication.getInstance().getResources().getIdentifier(iconKey.substring(7), "drawable", "bravevex.lonicera");
    }

    public void resolveIconKey() {
        // An iconKey that is already set is kept, so resolution happens once per object unless the
        // key is cleared.
        if (!TextUtils.isEmpty(iconKey)) {
            return;
        }
        AccountIcons.AccountIcon accountIcon = null;
        // Both card words and the name are lower-cased, so the match ignores case.
        String creditCardStr = LoniceraApplication.getInstance().getResources().getString(R.string.app_credit_card).toLowerCase();
        String debitCardStr = LoniceraApplication.getInstance().getResources().getString(R.string.app_debit_card).toLowerCase();
        if (!TextUtils.isEmpty(name)) {
            String lowercaseName = name.toLowerCase();
            // The card word is removed before the lookup, so the icon is chosen by the rest of the
            // name.
            if (lowercaseName.contains(creditCardStr)) {
                lowercaseName = lowercaseName.replaceAll(creditCardStr, "");
                accountIcon = AccountIcons.findByName(lowercaseName);
            } else if (lowercaseName.contains(debitCardStr)) {
                lowercaseName = lowercaseName.replaceAll(debitCardStr, "");
                accountIcon = AccountIcons.findByName(lowercaseName);
            }
        }
        // Fallback order is stripped name, full name, the account type's localized name, then the
        // default icon. The final step ensures iconKey is never left empty.
        if (accountIcon == null) {
            accountIcon = AccountIcons.findByName(name);
        }
        if (accountIcon == null && accountType != null) {
            accountIcon = AccountIcons.findByName(accountType.getName(LoniceraApplication.getInstance()));
        }
        if (accountIcon == null) {
            accountIcon = AccountIcons.getDefault();
        }
        iconKey = "system:" + accountIcon.iconName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Account other = (Account) o;
        return id == other.id;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by xoring its high and low halves, which keeps hashing
        // consistent with equals comparing only id.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }


    @Override
    public String toString() {
        return name;
    }
}
