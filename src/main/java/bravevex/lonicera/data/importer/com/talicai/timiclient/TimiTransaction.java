/*
 * Holds one parsed row: signed amount, epoch-millisecond time, note, category text and type.
 */
package bravevex.lonicera.data.importer.com.talicai.timiclient;

public class TimiTransaction {

    public String  note;

    public double amount;

    public long datePosted;

    public String categoryName;

    public TimiTransactionType transactionType;

}
