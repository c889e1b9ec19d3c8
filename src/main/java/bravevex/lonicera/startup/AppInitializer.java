package bravevex.lonicera.startup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.assets.AccountBookTemplateManager;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.dao.AccountBookInitializer;
import bravevex.lonicera.settings.ReminderSettings;

/**
 * Gives the current user an account book to start with: when the user has none, the default book
 * is created, its database gets the initial data, and it becomes the current book. Calling it again
 * changes nothing.
 */
public class AppInitializer {

    public static synchronized void initialize(Context context) {
        LoniceraApplication app = LoniceraApplication.from(context);
        SQLiteDatabase userDb = app.getUserDatabase();
        if (AccountBookDao.count(userDb) > 0) {
            return;
        }

        AccountBookTemplateManager.prepareTemplate(app);
        AccountBookInitializer.createDefaultAccountBook(app, userDb, app.getPreferences().getUserId());
        List<AccountBook> accountBooks = AccountBookDao.listAll(userDb);
        if (accountBooks == null || accountBooks.isEmpty()) {
            return;
        }
        AccountBook accountBook = accountBooks.get(0);
        ReminderSettings settings = app.getSyncSettings();
        settings.setCurrentAccountBookId(accountBook.id);
    }

    /**
     * The same, off the main thread.
     */
    public static void initializeLater(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                initialize(context);
            }
        }).start();
    }
}
