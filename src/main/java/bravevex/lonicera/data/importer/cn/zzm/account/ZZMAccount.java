/*
 * Plain holder for an account's name, amount, and create and update times.
 */
package bravevex.lonicera.data.importer.cn.zzm.account;

/**
 * ZZM 中的账户实体
 *
 */
public class ZZMAccount {
    public long createTime;
    public long updateTime;
    public String name;
    public double amount;
}
