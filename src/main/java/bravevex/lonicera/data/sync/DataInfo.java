/*
 * Identifies what a change-log entry points at: an id, the owning book id, and a key naming a
 * table or rows.
 */
package bravevex.lonicera.data.sync;

import java.io.Serializable;

/**
 * 变更日志指向的数据：账本中的一行（key 为表名），或一条提交（key 为它改过的行 "表名:id,表名:id"）
 */
public class DataInfo implements Serializable {
    public String id;
    public String bookId;
    public String key;

    public DataInfo(String id, String bookId, String key) {
        this.id = id;
        this.bookId = bookId;
        this.key = key;
    }
}
