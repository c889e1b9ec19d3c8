/*
 * Called by AttrItem when its visible row is hidden, if the item was made clearable.
 */
package bravevex.lonicera.activity.transactions.add;

import bravevex.lonicera.model.Transaction;

/**
 * 信息项清除器接口，清除流水中对应的信息
 */
public interface ValueClearer {

    void clear(Transaction transaction);
}
