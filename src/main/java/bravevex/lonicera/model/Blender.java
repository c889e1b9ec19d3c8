/*
 * Plain record of a counterparty with receivable, payable and settlement totals; nothing in this
 * class computes those figures.
 */
package bravevex.lonicera.model;

import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

import bravevex.lonicera.data.dao.BlenderDao;

/**
 * 往来对象（Blender表）：借还款和报销的对方，汇总其应收应付
 *
 */
public class Blender implements Serializable {

    /**
     * 往来对象列表的排序方式
     */
    public enum SortType {
        NONE, RECEIVABLE_DESC, RECEIVABLE_ASC, PAYABLE_DESC, PAYABLE_ASC
    }

    public long id;
    public String name;
    public long createTime;
    public int orderNumber;
    public Visibility visibility = Visibility.VISIBLE;
    //应收金额
    public double receivable;
    //应付金额
    public double payable;
    //结算金额：应收减应付
    public double settlementAmount;

    /**
     * Leaves id and createTime at 0 and name null for the caller to fill.
     */
    public Blender() {
    }

    /**
     * 新的往来对象，id从数据库中取一个未用的
     */
    public Blender(SQLiteDatabase database, String name) {
        this.id = BlenderDao.generateId(database);
        this.name = name;
        this.createTime = System.currentTimeMillis();
    }

    /**
     * Returns the name alone, so anything that prints the object shows just the name, or null when
     * it is unset.
     */
    @Override
    public String toString() {
        return name;
    }
}
