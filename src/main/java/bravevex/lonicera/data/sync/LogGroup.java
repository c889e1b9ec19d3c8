package bravevex.lonicera.data.sync;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;

/**
 * 一条同步记录在变更日志中的条目，带上保存过的可见角色
 */
public class LogGroup {
    public final List<ChangeTracker.Commit> entries = new ArrayList<>();

    /**
     * A record that decodes to no change gives no entry. A record is read once a role was saved
     * for it, and the user's own records are read.
     */
    public LogGroup(SyncOptions record) {
        LoniceraApplication app = LoniceraApplication.getInstance();
        long userId = app.getPreferences().getUserId();
        ChangeTracker.Commit commit = new ChangeTracker.Commit(record,
                SyncRecordStore.getLogRoles(app.getSyncDatabase(userId, record.roleId), record.id));
        record.read = record.snapshotId == userId || commit.hasSavedRole;
        if (!commit.entries.isEmpty()) {
            entries.add(commit);
        }
    }
}
