/*
 * Plain holder pairing a transaction id with its main transaction, that transaction's parent, and
 * a title.
 */
package bravevex.lonicera.model;

public class RecordRef {

    /**
     * 主交易id
     */
    public long refId;

    /**
     * 主交易的父交易id
     */
    public long parentId;

    /**
     * 交易id
     */
    public long recordId;

    public String title;
}
