/*
 * A serializable merchant record with timestamps, a deleted flag and UI fields for selection and
 * transaction count.
 */
package bravevex.lonicera.bean;

import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

import bravevex.lonicera.db.work.MerchantDao;

public class Merchant implements Serializable {
    private static final long serialVersionUID = 2887638022860991918L;

    public long id;

    public String name;

    public long createTime;

    public long accessTime;
    
    public long updateTime;

    public boolean deleted;

    public boolean mSelected;
    public int nTransactionCount;

    public Merchant() {

    }

    /**
     * Takes the next id from MerchantDao, so the database must be open.
     */
    public Merchant(SQLiteDatabase db, String name) {
        this(MerchantDao.nextId(db), name);
    }

    public Merchant(long id, String name) {
        this.id = id;
        this.name = name;
        this.deleted = false;
        // Creation, update and access times all start at the same current instant.
        this.createTime = System.currentTimeMillis();
        this.updateTime = this.createTime;
        this.accessTime = this.createTime;
    }
}
