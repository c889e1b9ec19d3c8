/*
 * Holds a single record key used to look up transactions.
 */
package bravevex.lonicera.model;

/**
 * 按存取记录的键查找它生成的交易
 */
public class TransactionQuery {
    public SavingsPlan.RecordKey key;
}
