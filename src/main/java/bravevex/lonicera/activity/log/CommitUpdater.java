/*
 * Saves the roles of one change-log commit into its book's sync database after a permission check.
 * The caller sets an optional callback and then calls execute, which runs synchronously on the
 * caller's thread and reports whether the save happened. The activity supplies the user database,
 * the user id and the permission check.
 */
package bravevex.lonicera.activity.log;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.member.MemberRole;
import bravevex.lonicera.data.sync.ChangeTracker;
import bravevex.lonicera.data.sync.DataInfo;
import bravevex.lonicera.data.sync.SyncRecordStore;

/**
 * Saves the roles of a change log commit, for managers of its book only.
 */
public class CommitUpdater {
    private final BaseActivity activity;
    private final DataInfo dataInfo;
    private final ChangeTracker.Commit commit;
    private Callback callback;

    public CommitUpdater(BaseActivity activity, DataInfo dataInfo, ChangeTracker.Commit commit) {
        this.activity = activity;
        this.dataInfo = dataInfo;
        this.commit = commit;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Reports false, after the permission message, when the user is no manager of the book.
     */
    public void execute() {
        // The book is looked up in the user database by dataInfo.bookId and must allow at least
        // the MANAGER role.
        boolean allowed = activity.checkAccountBookPermission(AccountBookDao.findById(activity.getUserDatabase(), dataInfo.bookId),
                MemberRole.MANAGER, true);
        if (allowed) {
            // The sync database is chosen by the current user's id and the book id, and the roles
            // are stored under the commit record's id.
            SyncRecordStore.saveLogRoles(LoniceraApplication.getInstance().getSyncDatabase(activity.getPreferenceManager().getUserId(), dataInfo.bookId),
                    commit.record.id, commit.getRoles());
        }
        // The callback runs whether or not the save happened; with no callback set, the result is
        // dropped.
        if (callback != null) {
            callback.onResult(allowed);
        }
    }

    public interface Callback {
        void onResult(boolean result);
    }
}
