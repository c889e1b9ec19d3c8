/*
 * Holds one parsed row: signed amount, epoch-millisecond date, note, optional category name and
 * type.
 */
package bravevex.lonicera.data.importer.com.sevendosoft.tools.everydayaccount;

public class EverydayTransaction {

    public String  note;

    public double amount;

    public long datePosted;

    public String categoryName;

    public EverydayTransactionType transactionType;
}
