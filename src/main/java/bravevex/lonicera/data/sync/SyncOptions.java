/*
 * Holds one sync record as a serializable object whose fields match the SyncRecord table's
 * columns, with a nested priority stored by its int code. The read flag is filled in for the
 * change log and is never stored.
 */
package bravevex.lonicera.data.sync;

import java.io.Serializable;

/**
 * 同步记录：一批行变更（JSON），按角色（账本）保存在工作数据库中
 */
public class SyncOptions implements Serializable {

    /**
     * 通知同步的优先级
     */
    public enum NotifyPriority {
        INIT(1), NORMAL(2);

        public final int code;

        NotifyPriority(int code) {
            this.code = code;
        }

        public static NotifyPriority fromCode(int code) {
            // Any code other than 1 reads as NORMAL, including unknown codes.
            return code == INIT.code ? INIT : NORMAL;
        }
    }

    public long id;
    //快照（用户）id
    public long snapshotId;
    //角色（账本）id
    public String roleId;
    //生成记录时的数据库版本
    public int schemaVersion;
    public NotifyPriority priority = NotifyPriority.NORMAL;
    //编码后的行变更
    public String valuesJson;
    public String remark;
    public long updateTime;
    //是否已同步到服务器
    public boolean synced;
    public boolean valid = true;
    //变更日志中是否已读，不保存
    public boolean read;
}
