package bravevex.lonicera.data.importer.com.ea.view;

/**
 * 记录EA账本中的记录数据
 */
public class EATransaction {
    /**
     * Positive for income, negative for expense.
     */
    public double amount;//金额
    /**
     * Epoch milliseconds; 0 if the date did not parse.
     */
    public long datePosted;//入账时间戳
    public String note; //备注
    public EATransactionType transactionType;//记录类型
    public String tag;//标签
}
