/*
 * Synchronizes the logged-in user's account books with the server as an ExclusiveTask whose run
 * works through three phases in a fixed order, stopping at the first one that fails. It uploads
 * books created offline, then pulls the server's book list and reconciles the local book table and
 * cover and logo images, then for each online book commits local chunks, checks out new chunks
 * and, when needed, rebuilds the work database by replaying chunks into a temp file. Each phase
 * returns 0 on success or a string resource id to report. userId and token are read once per run
 * and used by every request, and checkoutMap carries checkout results to resetWorkFile within the
 * same run.
 */
package bravevex.lonicera.task;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.http.BravevexResponse;
import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.Transport;
import bravevex.android.sdk.sqlitediff.DiffUtils;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.db.UserDatabaseDirectory;
import bravevex.lonicera.db.accountbook.AccountBook;
import bravevex.lonicera.db.accountbook.AccountBookDao;
import bravevex.lonicera.db.chunk.AccountBookChunk;
import bravevex.lonicera.db.chunk.AccountBookChunkDao;
import bravevex.lonicera.db.work.WorkBackupUtils;
import bravevex.lonicera.db.work.WorkDataBaseHelper;
import bravevex.lonicera.files.AccountBookImageFileManager;
import bravevex.lonicera.request.accountbook.AddAccountBookRequest;
import bravevex.lonicera.request.accountbook.GetAccountBooksRequest;
import bravevex.lonicera.request.chunk.CheckoutRequest;
import bravevex.lonicera.request.chunk.CommitRequest;
import bravevex.lonicera.request.image.ImageRequestUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.utils.ExclusiveTask;
import bravevex.lonicera.util.FileUtils;

/**
 * 同步工作，负责将增量数据进行同步
 */
public class SyncTask extends ExclusiveTask {
    /**
     * Used for databases, preferences and as the context for toasts, so it is set by both
     * constructors.
     */
    private LoniceraApplication app;
    /**
     * Null when built from the application constructor, which turns the progress-dialog calls into
     * no-ops while toasts still show.
     */
    private BaseActivity activity;
    /**
     * Created during construction, so it is bound to the creating thread's Looper; the main-thread
     * check in the constructors makes every posted dialog and toast call run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Read from preferences at the start of run and sent with every request in that run.
     */
    private long userId;
    private String token;

    /**
     * 记录本次同步中从服务端下载过增量数据的账本
     */
    private Map<String, Boolean> checkoutMap = new HashMap<>();

    /**
     * 为true时不显示进度框和提示
     */
    private boolean slient;

    /**
     * Builds a task with no activity, so only toasts give feedback; throws when not called on the
     * main thread.
     */
    public SyncTask(LoniceraApplication app) {
        super(app);
        if (!isMainThread()) {
            throw new RuntimeException("SyncTask must create in main thread.");
        }
        this.app = app;
    }

    public SyncTask(BaseActivity activity) {
        super(activity);
        if (!isMainThread()) {
            throw new RuntimeException("SyncTask must create in main thread.");
        }
        this.activity = activity;
        // The application is taken from the activity so database and preference access works the
        // same as with the other constructor.
        this.app = (LoniceraApplication) activity.getApplication();
    }

    /**
     * 是否要显示进度框和提示
     *
     * @param slient true：不要显示；false：显示
     */
    public void setSlient(boolean slient) {
        this.slient = slient;
    }

    @Override
    public void run() {
        try {
            if (!KeyboardUtils.isNetworkAvailable(app)) {
                toast(R.string.app_no_network);
                notifyFailed(R.string.app_no_network);
                return;
            }
            if (!app.getPreferences().isLoggedIn()) {
                toast(R.string.app_no_login);
                notifyFailed(R.string.app_no_login);
                return;
            }
            // Credentials are captured only after the login check, so later phases never see stale
            // values from a previous run.
            userId = app.getPreferences().getUserId();
            token = app.getPreferences().getUserToken();
            // Cleared so that a book checked out in an earlier run does not force a work-file
            // rebuild in this one.
            checkoutMap.clear();

            showProgressDialog(R.string.sync_running);

            // Offline books must be uploaded before the server list is fetched; otherwise
            // getOnlineAccountBooks could delete a just-uploaded book that the fetched list did
            // not yet contain.
            int errorMessageId = commitOffineAccountBooks();
            if (errorMessageId > 0) {
                hideProgressDialog();
                toast(errorMessageId);
                notifyFailed(errorMessageId);
                return;
            }
            errorMessageId = getOnlineAccountBooks();
            if (errorMessageId > 0) {
                hideProgressDialog();
                toast(errorMessageId);
                notifyFailed(errorMessageId);
                return;
            }

            errorMessageId = syncAccountBookChunks();
            if (errorMessageId > 0) {
                hideProgressDialog();
                toast(errorMessageId);
                notifyFailed(errorMessageId);
                return;
            }

            hideProgressDialog();
            toast(R.string.sync_success);

            // executeNext is reached only when all three phases succeed; every failure path
            // returns or falls into the catch without it.
            notifySuccess();

            executeNext();
        } catch (Exception e) {
            e.printStackTrace();
            hideProgressDialog();
            toast(R.string.sync_failed);
            notifyFailed(R.string.sync_failed);
        }
    }

    private int syncAccountBookChunks() {
        // Read after getOnlineAccountBooks has updated the table, so this list includes books
        // uploaded or downloaded earlier in the same run.
        List<AccountBook> accountBooks = AccountBookDao.getOnlineBooks(app.getUserDatabase());
        if (accountBooks == null || accountBooks.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < accountBooks.size(); i++) {
            AccountBook book = accountBooks.get(i);
            int messageId = syncChunk(book);
            // The first failing book stops the loop; books after it are left for the next run.
            if (messageId > 0) {
                return messageId;
            }
        }
        return 0;
    }

    private int syncChunk(AccountBook book) {
        // Commit comes first so local edits reach the server before pulling, and checkout must
        // precede resetWorkFile because it fills checkoutMap, which resetWorkFile reads.
        int messageId = commit(book);
        if (messageId > 0) {
            return messageId;
        }
        messageId = checkout(book);
        if (messageId > 0) {
            return messageId;
        }
        messageId = resetWorkFile(book);
        if (messageId > 0) {
            return messageId;
        }
        return 0;
    }

    /**
     * 重置工作版本文件
     *
     * @param book 账本
     * @return >0 时表示有错误
     */
    private int resetWorkFile(AccountBook book) {
        SQLiteDatabase chunkDB = app.getChunkDatabase(book.id);
        boolean checkouted = checkoutMap.containsKey(book.id);
        // For example, a book not checked out this run with 5 local chunks and an empty work file
        // is rebuilt, while one with 0 chunks is skipped.
        int count = AccountBookChunkDao.getCount(chunkDB);
        boolean empty = UserDatabaseDirectory.isEmptyAccountBookWorkFile(app, userId, book.id);
        //从服务端下载过（checkouted = true）
        //或者没有下载过，但本地有增量数据而工作数据库是空的时，开始重置
        if (!checkouted && (count <= 0 || !empty)) {
            return 0;
        }

        //重置之前，先保存当前工作数据的增量
        SQLiteDatabase workDB = app.getBookDatabase(book.id);
        // Without this, edits made since the last chunk was saved would be lost when the work file
        // is overwritten by the replay below.
        WorkBackupUtils.saveChunk(app, userId, book.id,
                AccountBookChunk.ContentType.NORMAL, chunkDB, workDB);
        // The transaction is marked successful only after the rebuilt file has been copied and
        // backed up; on any early return or exception, the finally block ends it unsuccessful.
        workDB.beginTransaction();

        SQLiteDatabase targetWorkDB = null;
        try {
            List<AccountBookChunk> chunks = AccountBookChunkDao.getAccountBookChunks(chunkDB, userId, book.id);
            if (chunks == null || chunks.isEmpty()) {
                // With no chunks the work file is left untouched, and the transaction ends without
                // being marked successful.
                return 0;
            }
            File sourceFile = new File(workDB.getPath());
            File newWorkFile = new File(sourceFile.getParentFile(), sourceFile.getName()
                    + "-temp-" + System.currentTimeMillis());
            newWorkFile.delete();

            targetWorkDB = SQLiteDatabase.openOrCreateDatabase(newWorkFile, null);
            // maxVersion is the schema version of the current work database (at least 1), so the
            // loop stops at the first chunk whose version is above it. Every chunk after that one
            // is skipped, even a lower-versioned one, so this relies on the list coming back in
            // ascending version order.
            int maxVersion = Math.max(1, workDB.getVersion());
            // init and legacy make only the first INIT chunk and the first LEGACY chunk get
            // applied; for example, with INIT v1, NORMAL v1, INIT v2, the INIT v2 chunk is
            // skipped.
            boolean init = false;
            boolean legacy = false;
            List<Integer> usedVersions = new ArrayList<>();
            // Records the version the temp file was last opened at, so the check after the loop
            // knows whether it still has to be raised to maxVersion.
            int chunkMaxVersion = 0;
            for (int i = 0; i < chunks.size(); i++) {
                AccountBookChunk chunk = chunks.get(i);
                if (chunk.version > maxVersion) {
                    break;
                }
                if (init && chunk.contentType == AccountBookChunk.ContentType.INIT) {
                    continue;
                }
                if (legacy && chunk.contentType == AccountBookChunk.ContentType.LEGACY) {
                    continue;
                }

                // When a chunk of a version not seen yet arrives, the temp file is closed and
                // reopened through WorkDataBaseHelper at that version before the chunk is applied;
                // for example, chunks v1, v1, v2 open it at 1 and then at 2.
                if (!usedVersions.contains(chunk.version)) {
                    if (targetWorkDB != null) {
                        targetWorkDB.close();
                    }
                    chunkMaxVersion = chunk.version;
                    WorkDataBaseHelper helper = new WorkDataBaseHelper(newWorkFile, chunk.version);
                    targetWorkDB = helper.getWritableDatabase();
                    usedVersions.add(chunk.version);
                }

                if (chunk.contentType == AccountBookChunk.ContentType.LEGACY) {
                    legacy = true;
                }
                if (chunk.contentType == AccountBookChunk.ContentType.INIT) {
                    init = true;
                }
                DiffUtils.applyChange(targetWorkDB, chunk.data);
            }
            // This runs when no chunk was applied or every applied chunk had a version below
            // maxVersion.
            if (chunkMaxVersion < maxVersion) {
                //最大版本文件，只用于创建空的版本文件，因为数据本身不包括空的版本
                if (targetWorkDB != null) {
                    targetWorkDB.close();
                }
                // Continuing the example, with maxVersion 3 and chunkMaxVersion 2, the file is
                // reopened once more at version 3 so the rebuilt file matches the current schema
                // version.
                WorkDataBaseHelper helper = new WorkDataBaseHelper(newWorkFile, maxVersion);
                targetWorkDB = helper.getWritableDatabase();
            }
            if (targetWorkDB != null) {
                targetWorkDB.close();
            }

            //重置工作文件
            FileUtils.copyFile(newWorkFile, sourceFile);
            WorkBackupUtils.deleteDatabase(newWorkFile);
            //重置后，再备份一次工作文件
            WorkBackupUtils.backup(sourceFile);

            workDB.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during replay or copy is reported as a sync failure for this book, which
            // stops syncAccountBookChunks.
            return R.string.sync_failed;
        } finally {
            workDB.endTransaction();
            if (targetWorkDB != null) {
                targetWorkDB.close();
            }
        }

        return 0;
    }

    private int commit(AccountBook book) {
        SQLiteDatabase chunkDB = app.getChunkDatabase(book.id);
        SQLiteDatabase workDB = app.getBookDatabase(book.id);

        //提交前先保存当前工作数据的增量
        WorkBackupUtils.saveChunk(app, userId, book.id,
                AccountBookChunk.ContentType.NORMAL, chunkDB, workDB);

        List<AccountBookChunk> unSyncChunks = AccountBookChunkDao.getUnSyncChunks(chunkDB, userId, book.id);
        if (unSyncChunks == null || unSyncChunks.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < unSyncChunks.size(); i++) {
            AccountBookChunk chunk = unSyncChunks.get(i);
            CommitRequest request = new CommitRequest();
            request.setUserId(userId);
            request.setToken(token);
            request.setAccountBookChunk(chunk);
            BravevexResponse<AccountBookChunk> response = Transport.sendSync(request);
            // Loops until the server answers something other than 451, resending with a new id
            // each time; 452 skips the chunk, and any other code aborts the commit for this book.
            while (true) {
                int messageId = response.checkError();
                if (messageId > 0) {
                    return messageId;
                }
                if (response.resultCode == ResultCode.RC_OK) {
                    //服务端接收了本端提交的数据，更新本地数据
                    AccountBookChunkDao.update(chunkDB, response.data);
                    break;
                }
                if (response.resultCode == 452) {
                    //跳过该数据，继续提交下一个
                    break;
                }
                if (response.resultCode == 451) {
                    //id已经存在，重新获取一个id后再提交
                    chunk.id = AccountBookChunkDao.nextId(chunkDB);
                    request.setAccountBookChunk(chunk);
                    response = Transport.sendSync(request);
                    continue;
                }
                return R.string.sync_failed;
            }
        }

        return 0;
    }

    private int checkout(AccountBook book) {
        SQLiteDatabase chunkDB = app.getChunkDatabase(book.id);

        // Only chunks after the last sync time are requested, so each run pulls just what is new.
        long lastChunkTime = AccountBookChunkDao.getLastSyncTime(chunkDB, userId, book.id);
        CheckoutRequest request = new CheckoutRequest();
        request.setUserId(userId);
        request.setToken(token);
        request.setBookId(book.id);
        request.setStartTime(lastChunkTime);
        BravevexResponse<List<AccountBookChunk>> response = Transport.sendSync(request);
        int messageId = response.checkError();
        if (messageId > 0) {
            return messageId;
        }
        // RC_NO_CONTENT is accepted and leads to the empty-list return, leaving the book out of
        // checkoutMap.
        if (response.resultCode != ResultCode.RC_OK && response.resultCode != ResultCode.RC_NO_CONTENT) {
            return R.string.sync_failed;
        }
        List<AccountBookChunk> chunks = response.data;
        if (chunks == null || chunks.isEmpty()) {
            return 0;
        }
        // Set only when at least one chunk arrived; resetWorkFile uses this to decide whether the
        // work file must be rebuilt.
        checkoutMap.put(book.id, true);

        for (int i = 0; i < chunks.size(); i++) {
            AccountBookChunk chunk = chunks.get(i);
            if (chunk.contentType == AccountBookChunk.ContentType.NORMAL) {
                AccountBookChunkDao.addOrUpdate(chunkDB, chunk);
            } else {
                //INIT或LEGACY类型的数据，先删除本地同版本的同类数据再保存
                chunkDB.beginTransaction();
                try {
                    if (chunk.contentType == AccountBookChunk.ContentType.INIT) {
                        AccountBookChunkDao.deleteInit(chunkDB, chunk.version);
                    } else if (chunk.contentType == AccountBookChunk.ContentType.LEGACY) {
                        AccountBookChunkDao.deleteLegacy(chunkDB, chunk.version);
                    }
                    AccountBookChunkDao.addOrUpdate(chunkDB, chunk);
                    chunkDB.setTransactionSuccessful();
                } finally {
                    chunkDB.endTransaction();
                }
            }
        }

        return 0;
    }

    /**
     * 将离线保存的账本数据提交到服务端
     *
     * @return >0时表示有错误发生
     */
    private int commitOffineAccountBooks() {
        List<AccountBook> offineBooks = AccountBookDao.getOfflineBooks(app.getUserDatabase());
        if (offineBooks == null || offineBooks.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < offineBooks.size(); i++) {
            AccountBook offineBook = offineBooks.get(i);
            try {
                // Both images are uploaded before the book itself, so the request carries the
                // server ids of the cover and logo; an upload failure aborts the phase with this
                // and any later offline books still offline.
                offineBook.coverId = ImageRequestUtils.upload(app, Uri.parse(offineBook.nCoverUri).getPath());
                offineBook.logoId = ImageRequestUtils.upload(app, Uri.parse(offineBook.nLogoUri).getPath());
            } catch (Exception e) {
                e.printStackTrace();
                return R.string.sync_failed;
            }
            AddAccountBookRequest request = new AddAccountBookRequest();
            request.setUserId(userId);
            request.setToken(token);
            request.setAccountBook(offineBook);
            BravevexResponse<Void> response = Transport.sendSync(request);
            while (true) {
                int messageId = response.checkError();
                if (messageId > 0) {
                    return messageId;
                }
                if (response.resultCode == ResultCode.RC_OK) {
                    // The book is stored as online only after the server accepts it, so a failed
                    // request leaves it offline to be tried again on the next run.
                    offineBook.nOnline = true;
                    AccountBookDao.update(app.getUserDatabase(), offineBook);
                    break;
                }
                // A 451 answer renames the book locally: its row, its files, its chunks' book id
                // and the current-book setting all move to the new id before the request is
                // resent, repeating until a non-451 answer.
                if (response.resultCode == 451) {
                    //如果客户端本地的id在服务端已经存在了，则需要重新获取id，并向服务端提交
                    String oldBookId = offineBook.id;
                    String newBookId = AccountBookDao.nextId(app.getUserDatabase());
                    offineBook.id = newBookId;
                    AccountBookDao.updateById(app.getUserDatabase(), offineBook, oldBookId);
                    //将旧账本的数据复制到新账本
                    UserDatabaseDirectory.copyAccountBook(app, userId, oldBookId, newBookId);
                    //更新新账本的增量数据
                    SQLiteDatabase chunkDB = app.getChunkDatabase(newBookId);
                    AccountBookChunkDao.updateBookId(chunkDB, newBookId);
                    if (oldBookId.equals(app.getSyncSettings().getCurrentAccountBookId())) {
                        app.getSyncSettings().setCurrentAccountBookId(newBookId);
                    }
                    request.setAccountBook(offineBook);
                    response = Transport.sendSync(request);
                    continue;
                }
                return R.string.sync_failed;
            }
        }
        return 0;
    }

    /**
     * 从服务端拉取用户所有账本的信息，并更新本地缓存
     *
     * @return >0时表示有错误发生
     */
    private int getOnlineAccountBooks() {
        GetAccountBooksRequest request = new GetAccountBooksRequest();
        request.setUserId(userId);
        request.setToken(token);
        BravevexResponse<List<AccountBook>> response = Transport.sendSync(request);
        int messageId = response.checkError();
        if (messageId > 0) {
            return messageId;
        }
        if (response.resultCode != ResultCode.RC_OK && response.resultCode != ResultCode.RC_NO_CONTENT) {
            return R.string.sync_failed;
        }

        List<AccountBook> onlineBooks = response.data;
        //在本地删除已经不在使用的账本
        SQLiteDatabase accountBookDB = app.getUserDatabase();
        // Only locally online books are candidates for deletion, so books still offline are never
        // removed here.
        List<AccountBook> localOnlineBooks = AccountBookDao.getOnlineBooks(accountBookDB);
        if (localOnlineBooks != null && !localOnlineBooks.isEmpty()) {
            for (int i = 0; i < localOnlineBooks.size(); i++) {
                AccountBook localOnlineBook = localOnlineBooks.get(i);
                // An empty or missing server list deletes every locally online book.
                if (onlineBooks == null || onlineBooks.isEmpty()) {
                    deleteLocalBook(localOnlineBook);
                } else if (!onlineBooks.contains(localOnlineBook)) {
                    deleteLocalBook(localOnlineBook);
                }
            }
        }

        if (onlineBooks == null || onlineBooks.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < onlineBooks.size(); i++) {
            AccountBook onlineBook = onlineBooks.get(i);
            // Marked online before saving so the stored row is picked up by getOnlineBooks in
            // syncAccountBookChunks.
            onlineBook.nOnline = true;
            AccountBook localBook = AccountBookDao.find(app.getUserDatabase(), onlineBook.id);
            if (localBook != null) {
                // An image is downloaded again only when its server id changed; otherwise the
                // local file URI is carried over so the upsert does not drop it.
                if (!TextUtils.equals(localBook.coverId, onlineBook.coverId)) {
                    try {
                        onlineBook.nCoverUri = ImageRequestUtils.download(app, onlineBook.coverId, AccountBookImageFileManager.getImageDir(app));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A download failure aborts the whole phase; books already saved earlier
                        // in the loop keep their updates.
                        return R.string.sync_failed;
                    }
                } else {
                    onlineBook.nCoverUri = localBook.nCoverUri;
                }
                if (!TextUtils.equals(localBook.logoId, onlineBook.logoId)) {
                    try {
                        onlineBook.nLogoUri = ImageRequestUtils.download(app, onlineBook.logoId, AccountBookImageFileManager.getImageDir(app));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return R.string.sync_failed;
                    }
                } else {
                    onlineBook.nLogoUri = localBook.nLogoUri;
                }
            } else {
                //如果账本不存在，就是新增的
                try {
                    onlineBook.nCoverUri = ImageRequestUtils.download(app, onlineBook.coverId, AccountBookImageFileManager.getImageDir(app));
                    onlineBook.nLogoUri = ImageRequestUtils.download(app, onlineBook.logoId, AccountBookImageFileManager.getImageDir(app));
                } catch (Exception e) {
                    e.printStackTrace();
                    return R.string.sync_failed;
                }
            }

            // Saved before the old images are deleted, so the old files are removed only once the
            // record points at the new ones.
            AccountBookDao.addOrUpdate(app.getUserDatabase(), onlineBook);

            if (localBook != null) {
                //如果服务器的id已经换成另一个了，则删除用户当前未使用的老id对应的图片
                if (!TextUtils.equals(localBook.coverId, onlineBook.coverId)
                        && !TextUtils.isEmpty(localBook.nCoverUri)
                        && AccountBookImageFileManager.contains(app, Uri.parse(localBook.nCoverUri).getPath())) {
                    try {
                        FileUtils.deleteFile(Uri.parse(localBook.nCoverUri).getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (!TextUtils.equals(localBook.logoId, onlineBook.logoId)
                        && !TextUtils.isEmpty(localBook.nLogoUri)
                        && AccountBookImageFileManager.contains(app, Uri.parse(localBook.nLogoUri).getPath())) {
                    try {
                        FileUtils.deleteFile(Uri.parse(localBook.nLogoUri).getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return 0;
    }

    private void deleteLocalBook(AccountBook localBook) {
        // The row is removed first, then the image files that live in the app's image directory,
        // then the book's database files.
        AccountBookDao.delete(app.getUserDatabase(), localBook.id);
        if (localBook.nCoverUri != null) {
            try {
                if (AccountBookImageFileManager.contains(app, Uri.parse(localBook.nCoverUri).getPath())) {
                    FileUtils.deleteFile(Uri.parse(localBook.nCoverUri).getPath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (localBook.nLogoUri != null) {
            try {
                if (AccountBookImageFileManager.contains(app, Uri.parse(localBook.nLogoUri).getPath())) {
                    FileUtils.deleteFile(Uri.parse(localBook.nLogoUri).getPath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Both databases are closed before the book's directory is deleted so no open connection
        // is left on the removed files.
        app.closeChunkDatabase(localBook.id);
        app.closeWorkDatabase(localBook.id);
        UserDatabaseDirectory.deleteAccountBook(app, app.getPreferences().getUserId(), localBook.id);
    }


    /**
     * Posted to the main-thread handler and skipped when silent, when there is no activity, or
     * when the activity is finishing by the time the post runs.
     */
    private void showProgressDialog(final int messageId) {
        if (!slient) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    activity.showLoadingDialogRes(messageId);
                }
            });
        }
    }

    private void hideProgressDialog() {
        if (!slient) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    activity.dismissLoadingDialog();
                }
            });
        }
    }

    /**
     * Uses the application context, so toasts appear even when the task was built without an
     * activity, unless it is silent.
     */
    public void toast(final int messageId) {
        if (!slient) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app, messageId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public String description() {
        // Uses the context inherited from ExclusiveTask to look up the task's display name.
        return context.getString(R.string.sync_description);
    }
}
