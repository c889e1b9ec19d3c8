/*
 * Links one transaction to one tag by their server ids; the JSON constructor fills only those two
 * ids, and the app-only id and tag name stay at their defaults until set locally.
 */
package bravevex.lonicera.data.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签-交易关联Bean
 */
public class TransactionTag {

    @FromServer
    public long transactionId;
    @FromServer
    public long tagId;

    /***** 以下字段由APP使用 */
    public int id;

    public String nTagName;

    public TransactionTag() {
    }

    public TransactionTag(JSONObject json) throws JSONException {
        this.transactionId = json.getLong("transactionId");
        this.tagId = json.getLong("tagId");
    }

}
