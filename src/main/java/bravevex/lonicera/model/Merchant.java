/*
 * A mutable merchant record with three ways to build one: an explicit id, an id drawn from the
 * database through MerchantDao.generateId, or a name with a given create time. The first two stamp
 * create and update time with the current millis. createNoMerchant builds a placeholder entry with
 * id -1 and a localized name.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

import bravevex.lonicera.R;
import bravevex.lonicera.data.dao.MerchantDao;

/**
 * 交易商户
 *
 */
public class Merchant implements Serializable {
    //编号
    public long merchantId;
    //商户名称
    public String name;
    //是否已归档（停用）
    public boolean archived;
    public long createTime;
    public long updateTime;
    public long syncTime;
    public long modifyTime;
    //交易数量，用于排序
    public int sortOrder;
    //界面上的标记（已删除或已选中），不保存
    public boolean deleted;

    public Merchant() {
    }

    public Merchant(long merchantId, String name) {
        this.merchantId = merchantId;
        this.name = name;
        this.createTime = System.currentTimeMillis();
        this.updateTime = this.createTime;
    }

    /**
     * 新商户，id从数据库中取一个未用的
     */
    public Merchant(SQLiteDatabase database, String name) {
        this(MerchantDao.generateId(database), name);
    }

    public Merchant(String name, long createTime) {
        // merchantId stays 0 on this path.
        this.name = name;
        this.createTime = createTime;
        this.updateTime = createTime;
    }

    /**
     * “无商户”选项，id为-1
     */
    public static Merchant createNoMerchant(Context context) {
        return new Merchant(-1, context.getString(R.string.trans_no_merchant));
    }

    @Override
    public String toString() {
        // Returns the name for display, which is null when none was set.
        return name;
    }
}
