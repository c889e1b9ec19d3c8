/*
 * Runs as one step of a background chain: for a signed-in user it moves each changed guest book,
 * file and row, under a new id and removes every guest row, then reports completion and starts the
 * next step whether or not the merge worked.
 */
package bravevex.lonicera.restore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.config.AccountBookDatabaseHelper;
import bravevex.lonicera.data.dao.BudgetDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.db.UserDatabaseDirectory;
import bravevex.lonicera.util.BackgroundTask;

/**
 * 把未登录时创建的账本（用户 id 0 下）移到已登录的用户下，然后执行下一个步骤。
 * 未改动过（没有交易和预算）的默认账本不移动，与其它未登录账本一起从未登录用户的账本列表中删除。
 */
public class CloudRestoreStep extends BackgroundTask {
    private static final long GUEST_USER_ID = 0;

    public CloudRestoreStep(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return context.getString(R.string.init_unlogin_description);
    }

    @Override
    public void run() {
        LoniceraApplication app = LoniceraApplication.from(context);
        try {
            long userId = app.getPreferences().getUserId();
            // An id of 0 or below means nobody is signed in, so there is no target user.
            if (userId > 0) {
                mergeGuestBooks(app, userId);
            }
        } catch (Exception e) {
            // Merge errors are only printed, so the chain still goes on to the next step.
            e.printStackTrace();
        }
        notifyComplete();
        runNext();
    }

    private void mergeGuestBooks(LoniceraApplication app, long userId) {
        AccountBookDatabaseHelper guestHelper = new AccountBookDatabaseHelper(UserDatabaseDirectory.getAccountBookFile(app, GUEST_USER_ID));
        SQLiteDatabase guestDb = guestHelper.getWritableDatabase();
        try {
            List<AccountBook> guestBooks = AccountBookDao.listAll(guestDb);
            if (guestBooks == null || guestBooks.isEmpty()) {
                return;
            }
            SQLiteDatabase userDb = app.getUserDatabase();
            String defaultName = app.getString(R.string.accountbook_default);
            // The user's one book, when it is an untouched default one made before this step (at
            // login), gives way to the moved books.
            List<AccountBook> userBooks = AccountBookDao.listAll(userDb);
            // For example, a single user book with the default name and no transactions or budgets
            // goes into replaced; with two books, or that book renamed, replaced is null and no
            // user book is removed.
            AccountBook replaced = userBooks != null && userBooks.size() == 1 && defaultName.equals(userBooks.get(0).name)
                    && isUntouched(app, userId, userBooks.get(0).id) ? userBooks.get(0) : null;
            for (AccountBook book : guestBooks) {
                String oldId = book.id;
                // Each guest row is deleted first, whether its book is then skipped or moved.
                AccountBookDao.deleteById(guestDb, oldId);
                if (defaultName.equals(book.name) && isUntouched(app, GUEST_USER_ID, oldId)) {
                    continue;
                }
                // The new id comes from the user's database, and the book's files are copied from
                // the old guest id to it before its row is inserted.
                book.id = AccountBookDao.generateId(userDb);
                book.userId = userId;
                UserDatabaseDirectory.copyAccountBook(app, GUEST_USER_ID, userId, oldId, book.id);
                AccountBookDao.insert(userDb, book);
                // The user's untouched default is removed only once a guest book has really been
                // moved, so skipping every guest default leaves it in place.
                if (replaced != null) {
                    AccountBookDao.deleteById(userDb, replaced.id);
                }
            }
        } finally {
            // Closed on every exit; the user's database belongs to the application and stays open.
            guestDb.close();
        }
    }

    /**
     * A book is untouched when its database is missing or holds no transactions and no budgets.
     */
    private boolean isUntouched(LoniceraApplication app, long userId, String bookId) {
        if (UserDatabaseDirectory.isEmptyAccountBookWorkFile(app, userId, bookId)) {
            return true;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(UserDatabaseDirectory.getAccountBookWorkFile(app, userId, bookId).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try {
            // One transaction or one budget is enough to count as changed.
            return TransactionDao.countAll(db) == 0 && BudgetDao.count(db) == 0;
        } finally {
            db.close();
        }
    }
}
