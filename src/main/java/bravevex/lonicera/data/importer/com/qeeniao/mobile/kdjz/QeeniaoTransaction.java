/*
 * Holds one parsed spreadsheet row; datePosted is in milliseconds, and amount carries the sign set
 * by the parser's rules.
 */
package bravevex.lonicera.data.importer.com.qeeniao.mobile.kdjz;

public class QeeniaoTransaction {

	public long datePosted;

	public String accountName;

	public QeeniaoAccountType accountType;

	public QeeniaoTransactionType transactionType;

	public double amount;

	public String projectName;
	public String categoryName;

	public String note;

}
