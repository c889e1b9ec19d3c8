/*
 * One parsed CSV row; ZZMTranslator divides its three times by 1000 to get seconds.
 */
package bravevex.lonicera.data.importer.cn.zzm.account;

/**
 * ZZM 中的交易实体，一个实体表示一行数据
 *
 */
public class ZZMTransaction {
    public long createTime;
    public long updateTime;
    public long datePosted;
    public double amount;
    public String typeName;
    public String accountName;
    public String note;
    public boolean delete;
}
