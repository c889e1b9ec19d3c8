/*
 * Plain holder for one parsed row, with only public fields and no checks. Which of account, or
 * accountOut and accountIn, is filled, and whether tags is set, is left to whatever code fills the
 * record.
 */
package bravevex.lonicera.importer;

import bravevex.lonicera.model.TransactionType;

/**
 * 从表格中解析出的一条交易记录
 */
public class ImportRecord2 {
    public TransactionType type;
    public double amount;
    /**
     * 币种代码，为空时使用账本的币种
     */
    public String currencyCode;
    /**
     * 交易时间（毫秒）
     */
    public long date;
    public String note;
    public String category;
    public String parentCategory;
    public String account;
    public String accountOut;
    public String accountIn;
    /**
     * 只有转入一方或只有转出一方的转账
     */
    public boolean transferIn;
    public boolean transferOut;
    public String project;
    public String merchant;
    public String[] tags;
}
