/*
 * Moves account books created while logged out, stored under user id -1, into the logged-in user's
 * account. Each kept book gets a new id from the current book database and the current user as
 * owner, and is added there. Its data is then copied from -1 to the user by UserDatabaseDirectory,
 * and its chunk records are re-pointed to the new id and user. Afterwards every -1 book row is
 * deleted, skipped ones included, and the task reports success and runs the next task.
 */
package bravevex.lonicera.task;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.db.UserDatabaseDirectory;
import bravevex.lonicera.db.accountbook.AccountBook;
import bravevex.lonicera.db.accountbook.AccountBookDao;
import bravevex.lonicera.db.chunk.AccountBookChunkDao;
import bravevex.lonicera.db.work.AccountDao;
import bravevex.lonicera.db.work.BillDao;
import bravevex.lonicera.db.work.BudgetDao;
import bravevex.lonicera.db.work.TransactionDao;
import bravevex.lonicera.utils.ExclusiveTask;

public class MergeTask extends ExclusiveTask {
    private LoniceraApplication app;
    private BaseActivity activity;
    private long userId;

    public MergeTask(BaseActivity activity) {
        super(activity);
        if (!isMainThread()) {
            throw new RuntimeException("SyncTask must create in main thread.");
        }
        this.activity = activity;
        this.app = (LoniceraApplication) activity.getApplication();
    }

    public MergeTask(LoniceraApplication app) {
        super(app);
        if (!isMainThread()) {
            throw new RuntimeException("SyncTask must create in main thread.");
        }
        this.app = app;
    }

    @Override
    public String description() {
        return context.getString(R.string.init_unlogin_description);
    }

    /**
     * The default book is recognized only by its localized name, so any book named like it
     * qualifies.
     */
    private boolean isDefaultAccountBook(AccountBook book) {
        return app.getString(R.string.accountbook_default).equals(book.name);
    }

    private boolean isWorkDatabaseEmpty(AccountBook book) {
        // Opens the book's -1 work database, counts transactions, accounts, budgets and bills,
        // then closes it; returns true only when all four counts are zero.
        SQLiteDatabase database = app.getWorkDatabase(-1L, book.id);
        int transactionCount = TransactionDao.getCount(database);
        int accountCount = AccountDao.getCount(database);
        int budgetCount = BudgetDao.getCount(database);
        int billCount = BillDao.getCount(database);
        database.close();
        return !(transactionCount > 0 || accountCount > 0 || budgetCount > 0 || billCount > 0);
    }

    @Override
    public void run() {
        userId = app.getAppPrefsManager().getUserId();

        // books created without login are stored under user id -1
        List<AccountBook> unloginBooks = AccountBookDao.getAll(app.getAccountBookDatabase(-1L));
        // An empty logged-out list finishes before the progress dialog is shown.
        if (unloginBooks == null || unloginBooks.isEmpty()) {
            notifySuccess();
            executeNext();
            return;
        }

        showProgressDialog(activity, R.string.init_execute_unlogin);

        SQLiteDatabase currentBookDB = app.getAccountBookDatabase();
        for (int i = 0; i < unloginBooks.size(); i++) {
            AccountBook unloginBook = unloginBooks.get(i);
            // A book is skipped only when it is both default-named and empty; a default book with
            // one bill is still merged.
            if (isDefaultAccountBook(unloginBook) && isWorkDatabaseEmpty(unloginBook)) {
                continue;
            }

            // The old id is kept before overwriting, because the copy needs both the old and the
            // new id.
            String oldBookId = unloginBook.id;
            String newBookId = AccountBookDao.nextId(currentBookDB);
            unloginBook.id = newBookId;
            unloginBook.userId = userId;
            AccountBookDao.add(currentBookDB, unloginBook);
            UserDatabaseDirectory.copyAccountBook(app, -1L, userId, oldBookId, newBookId);
            AccountBookChunkDao.updateBookId(app.getChunkDatabase(newBookId), newBookId);
            AccountBookChunkDao.updateUserId(app.getChunkDatabase(newBookId), userId);
            app.closeAccountBookDatabase(-1L);
            app.closeAccountBookAllOpenDatabases(-1L, oldBookId);
        }

        // Runs even when every book was skipped, so the unused default book's row is removed as
        // well.
        AccountBookDao.deleteAll(app.getAccountBookDatabase(-1L));

        notifySuccess();
        hideProgressDialog(activity);
        executeNext();
    }

}
