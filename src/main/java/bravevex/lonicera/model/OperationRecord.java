/*
 * Links an owner record to a referenced one under a HandlingChargeType operation. The
 * four-argument constructor takes its serialId from TransactionLinkDao.nextUnusedId(db) and stamps
 * the current time, while the empty one leaves every field for the caller to set.
 */
package bravevex.lonicera.model;

import android.database.sqlite.SQLiteDatabase;

import bravevex.lonicera.data.dao.TransactionLinkDao;

public class OperationRecord {

    public long serialId;

    public long ownerId;

    public long refId;

    public HandlingChargeType operation;

    /**
     * 该关联操作的创建时间
     */
    public long timestamp;

    public OperationRecord() {
    }

    public OperationRecord(SQLiteDatabase db, long ownerId, long refId, HandlingChargeType operation) {
        this.serialId = TransactionLinkDao.nextUnusedId(db);
        this.ownerId = ownerId;
        this.refId = refId;
        this.operation = operation;
        this.timestamp = System.currentTimeMillis();
    }

}
