/*
 * Links one transaction to one tag by id, with nTagName as a display field. The JSON constructor
 * takes the link's own id separately and reads only the two linked ids.
 */
package bravevex.lonicera.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收支标签关联表
 *
 */
public class TransactionTag {

    /**
     * @param jo 除id之外的数据
     */
    public TransactionTag(long id, JSONObject jo) throws JSONException {
        this.id = id;
        this.transactionId = jo.getLong("transactionId");
        this.tagId = jo.getLong("tagId");
    }

    public TransactionTag() {
    }

    public long id;
    /**
     * 收支ID
     */
    public long transactionId;
    /**
     * 标签ID
     */
    public long tagId;
    /**
     * 标签名
     */
    public String nTagName;
}
