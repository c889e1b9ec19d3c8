package bravevex.lonicera.data.importer.com.mymoney;

/**
 * 记录MyMoney中的记录数据
 */
public class MymoneyTransaction {
    public MymoneyTransactionType transactionType;//记录类型
    public long datePosted;//入账时间戳
    public String categoryName;//类别名称
    /**
     * Signed by type; balance changes keep the file's sign.
     */
    public double amount;//金额
    /**
     * For transfers, accountName1 is the source and accountName2 the target.
     */
    public String accountName1;//账户
    public String accountName2;//账户
    public String merchant;  //商家
    public String projectName; //项目
    public String note; //备注
}
