package bravevex.lonicera.restore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import bravevex.android.sdk.http.BravevexResponse;
import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.android.sdk.http.Transport;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.dao.SyncManager;
import bravevex.lonicera.data.sync.SyncOptions;
import bravevex.lonicera.data.sync.SyncRecordStore;
import bravevex.lonicera.db.UserDatabaseDirectory;
import bravevex.lonicera.db.chunk.AccountBookChunk;
import bravevex.lonicera.net.request.AccountBookListRequest;
import bravevex.lonicera.request.chunk.CheckoutRequest;
import bravevex.lonicera.request.chunk.CommitRequest;
import bravevex.lonicera.util.BackgroundTask;
import bravevex.lonicera.util.IdGenerator;

/**
 * 同步步骤：已登录时先交换消息，取回服务端上用户的账本；联网账本把本地的变更记成同步记录，
 * 取回其他成员和本用户其它设备的同步记录并提交自己的；然后逐个账本把待处理的同步记录写入账本数据库和备份数据库。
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
            boolean online = app.getPreferences().isLoggedIn();
            if (online) {
                app.getSyncService().exchangeMessages();
                addOnlineBooks(app);
            }
            List<AccountBook> accountBooks = AccountBookDao.listAll(app.getUserDatabase());
            for (int i = 0; accountBooks != null && i < accountBooks.size(); i++) {
                String bookId = accountBooks.get(i).id;
                // Checked before the book's database is opened, which creates the file.
                if (UserDatabaseDirectory.isEmptyAccountBookWorkFile(app, userId, bookId)) {
                    SyncManager.restoreFromBackup(app, app.getBookDatabase(bookId), userId, bookId);
                }
                if (online && accountBooks.get(i).online) {
                    exchangeRecords(app, userId, bookId);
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

    /**
     * Adds the user's online books that this device does not have yet, e.g. a book joined by
     * invitation.
     */
    private void addOnlineBooks(LoniceraApplication app) {
        AccountBookListRequest request = new AccountBookListRequest();
        request.setUserId(app.getPreferences().getUserId());
        request.setToken(app.getPreferences().getUserToken());
        List<AccountBook> books = TaskExecutor.execute(request).content;
        for (int i = 0; books != null && i < books.size(); i++) {
            if (AccountBookDao.findById(app.getUserDatabase(), books.get(i).id) == null) {
                AccountBookDao.insert(app.getUserDatabase(), books.get(i));
            }
        }
    }

    /**
     * Records the book's local changes, takes the records that reached the server since the last
     * exchange (the other members' and those the user sent from another device), then sends this
     * user's records.
     */
    private void exchangeRecords(LoniceraApplication app, long userId, String bookId) {
        SyncManager.saveRecordsFromWorkDb(app, userId, bookId, SyncOptions.NotifyPriority.NORMAL);
        SQLiteDatabase syncDb = app.getSyncDatabase(userId, bookId);
        String token = app.getPreferences().getUserToken();

        CheckoutRequest checkout = new CheckoutRequest();
        checkout.setUserId(userId);
        checkout.setToken(token);
        checkout.setBookId(bookId);
        // Starts after the last record that this device sent or took, so the chunks that it holds
        // don't come again; the user's chunks sent from another device do.
        checkout.setStartTime(SyncRecordStore.getLastServerTime(syncDb, bookId));
        BravevexResponse<List<AccountBookChunk>> received = Transport.sendSync(checkout);
        for (int i = 0; received.resultCode == ResultCode.RC_OK && received.data != null && i < received.data.size(); i++) {
            AccountBookChunk chunk = received.data.get(i);
            SyncOptions record = new SyncOptions();
            record.id = SyncRecordStore.nextId(syncDb);
            record.snapshotId = chunk.userId;
            record.roleId = bookId;
            record.schemaVersion = chunk.version;
            record.valuesJson = chunk.data;
            record.remark = chunk.id;
            record.updateTime = chunk.createTime;
            record.synced = true;
            SyncRecordStore.insert(syncDb, record);
        }

        List<SyncOptions> records = SyncRecordStore.getUnsynced(syncDb, userId, bookId);
        for (int i = 0; i < records.size(); i++) {
            AccountBookChunk chunk = new AccountBookChunk();
            chunk.id = userId + "-" + records.get(i).id;
            chunk.bookId = bookId;
            chunk.version = records.get(i).schemaVersion;
            chunk.contentType = AccountBookChunk.ContentType.NORMAL;
            chunk.data = records.get(i).valuesJson;
            CommitRequest commit = new CommitRequest();
            commit.setUserId(userId);
            commit.setToken(token);
            commit.setAccountBookChunk(chunk);
            BravevexResponse<AccountBookChunk> sent = Transport.sendSync(commit);
            // 451: the id is taken (e.g. by the user's other device); send again under a new id.
            while (sent.resultCode == 451) {
                chunk.id = userId + "-" + IdGenerator.generate();
                commit.setAccountBookChunk(chunk);
                sent = Transport.sendSync(commit);
            }
            if (sent.resultCode == ResultCode.RC_OK && sent.data != null) {
                SyncRecordStore.markSynced(syncDb, records.get(i).id, sent.data.createTime);
            }
        }
    }
}
