package bravevex.lonicera.restore;

import android.content.Context;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.dao.SyncManager;
import bravevex.lonicera.db.UserDatabaseDirectory;
import bravevex.lonicera.util.BackgroundTask;

/**
 * 同步步骤的本地部分：逐个账本把待处理的同步记录写入账本数据库和备份数据库；
 * 账本的工作数据库文件不存在或为空时，先从备份数据库恢复。完成后通知监听者并执行下一个步骤。
 */
public class LocalRestoreStep extends BackgroundTask {

    public LocalRestoreStep(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return context.getString(R.string.app_sync);
    }

    @Override
    public void run() {
        LoniceraApplication app = LoniceraApplication.from(context);
        try {
            long userId = app.getPreferences().getUserId();
            List<AccountBook> accountBooks = AccountBookDao.listAll(app.getUserDatabase());
            for (int i = 0; accountBooks != null && i < accountBooks.size(); i++) {
                String bookId = accountBooks.get(i).id;
                // Checked before the book's database is opened, which creates the file.
                if (UserDatabaseDirectory.isEmptyAccountBookWorkFile(app, userId, bookId)) {
                    SyncManager.restoreFromBackup(app, app.getDatabaseByName(bookId), userId, bookId);
                }
                SyncManager.flushPendingRecords(app, userId, bookId);
                notifyProgress((i + 1) * 100 / accountBooks.size());
            }
        } catch (Exception e) {
            // A failed book ends the step; the listener is still told it is complete.
            e.printStackTrace();
        }
        notifyComplete();
        runNext();
    }
}
