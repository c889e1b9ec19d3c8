/*
 * Mutable holder for one parsed row; for transfers, accountName1 is the outgoing account and
 * accountName2 the incoming one.
 */
package bravevex.lonicera.data.importer.com.wacai365;

public class WacaiTransaction {

    public WacaiTransactionType transactionType;

    public String categoryName;

    public String projectName;

    public long datePosted;

    public String accountName1;

    public String accountName2;

    public double amount;

    public String merchant;

    public String note;
}
