/*
 * Callback that receives an attribute item together with the transaction it edits.
 */
package bravevex.lonicera.activity.transactions.add;

import bravevex.lonicera.model.Transaction;

/**
 * 信息项的点击事件监听接口
 */
public interface AttrClickListener {

    void onAttrClick(AttrItem attrItem, Transaction transaction);
}
