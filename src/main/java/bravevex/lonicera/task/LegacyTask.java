/*
 * Imports a logged-in user's legacy server data into a new local account book. run checks network
 * and login, then skips the import if any local book already holds a legacy chunk; a true answer
 * from HasLegacyRequest also skips it. Otherwise the user's data is downloaded synchronously, and
 * non-empty data becomes a new book built from the default template, filled by
 * WorkDatabaseRefresher and saved as a LEGACY chunk. Each path ends in notifyFailed or in
 * notifySuccess followed by executeNext, and once the progress dialog is shown it is hidden on
 * every later exit.
 */
package bravevex.lonicera.task;

import android.text.TextUtils;

import java.util.Currency;
import java.util.List;
import java.util.Locale;

import bravevex.android.sdk.http.BravevexResponse;
import bravevex.android.sdk.http.Transport;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.assets.AccountBookTemplate;
import bravevex.lonicera.assets.AccountBookTemplateManager;
import bravevex.lonicera.bean.AccountBookData;
import bravevex.lonicera.db.accountbook.AccountBook;
import bravevex.lonicera.db.accountbook.AccountBookDao;
import bravevex.lonicera.db.accountbook.AccountBookType;
import bravevex.lonicera.db.chunk.AccountBookChunk;
import bravevex.lonicera.db.chunk.AccountBookChunkDao;
import bravevex.lonicera.db.work.WorkBackupUtils;
import bravevex.lonicera.db.work.WorkDatabaseRefresher;
import bravevex.lonicera.request.chunk.HasLegacyRequest;
import bravevex.lonicera.data.request.user.UserDataRequest;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.utils.ExclusiveTask;

public class LegacyTask extends ExclusiveTask {
    private LoniceraApplication app;
    private BaseActivity activity;

    private long userId;
    private String token;

    public LegacyTask(BaseActivity activity) {
        super(activity);
        // Construction throws off the main thread; the activity is kept for toasts and the
        // progress dialog.
        if (!isMainThread()) {
            throw new RuntimeException("SyncTask must create in main thread.");
        }
        this.activity = activity;
        this.app = (LoniceraApplication) activity.getApplication();
    }

    public LegacyTask(LoniceraApplication app) {
        super(app);
        // This constructor leaves activity null, and that null is passed as is to the toast and
        // dialog helpers.
        if (!isMainThread()) {
            throw new RuntimeException("SyncTask must create in main thread.");
        }
        this.app = app;
    }

    @Override
    public String description() {
        return context.getString(R.string.init_legacy_description);
    }

    @Override
    public void run() {
        // Network and login failures toast and fail before the progress dialog is shown.
        if (!KeyboardUtils.isNetworkAvailable(app)) {
            toast(activity, R.string.app_no_network);
            notifyFailed(R.string.app_no_network);
            return;
        }

        if (!app.getPreferences().isLoggedIn()) {
            toast(activity, R.string.app_no_login);
            notifyFailed(R.string.app_no_login);
            return;
        }

        // User id and token are read once and shared by both server requests.
        userId = app.getPreferences().getUserId();
        token = app.getPreferences().getUserToken();

        // The local check runs before any network call: a LEGACY chunk in any existing book marks
        // a finished import, so the task succeeds without showing the dialog.
        if (hasLegacy()) {
            notifySuccess();
            executeNext();
            return;
        }

        showProgressDialog(activity, R.string.init_execute_legacy);

        HasLegacyRequest hasLegacyRequest = new HasLegacyRequest();
        hasLegacyRequest.setUserId(userId);
        hasLegacyRequest.setToken(token);
        BravevexResponse<Boolean> hasLegacyResp = Transport.sendSync(hasLegacyRequest);
        // A positive checkError value is treated as failure and passed to both notifyFailed and
        // the toast; zero or below continues.
        int error = hasLegacyResp.checkError();
        if (error > 0) {
            notifyFailed(error);
            toast(activity, error);
            hideProgressDialog(activity);
            return;
        }
        // data is a nullable Boolean; only an explicit true skips the import, and null counts as
        // false.
        if (hasLegacyResp.data != null && hasLegacyResp.data) {
            notifySuccess();
            hideProgressDialog(activity);
            executeNext();
            return;
        }

        UserDataRequest req = new UserDataRequest();
        req.setUserId(userId);
        req.setToken(token);
        req.setVersionCode(KeyboardUtils.getVersionCode(app));
        BravevexResponse<AccountBookData> resp = Transport.sendSync(req);
        error = resp.checkError();
        if (error > 0) {
            notifyFailed(error);
            toast(activity, error);
            hideProgressDialog(activity);
            return;
        }

        // Result code 201 and an empty payload both finish as success without creating a book.
        if (resp.resultCode == 201) {
            //没有数据
            notifySuccess();
            hideProgressDialog(activity);
            executeNext();
            return;
        }

        // Null data with no error also falls through to success without creating a book.
        if (resp.data != null) {
            if (resp.data.isEmpty()) {
                //没有数据
                notifySuccess();
                hideProgressDialog(activity);
                executeNext();
                return;
            }

            String baseCurrencyCode = resp.data.baseCurrencyCode;
            // Without a server currency, the default locale's currency is used, e.g. a device in
            // Locale.US gives "USD".
            if (TextUtils.isEmpty(baseCurrencyCode)) {
                baseCurrencyCode = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
            }

            AccountBookTemplate template = AccountBookTemplateManager.getDefaultAccountBookTemplates(app);
            // The new book takes the next id from the user database, the current user, the
            // localized legacy name, and the default template's type, cover, logo and description.
            AccountBook book = new AccountBook(
                    AccountBookDao.nextId(app.getUserDatabase()),
                    userId,
                    app.getString(R.string.accountbook_legacy),
                    AccountBookType.valueOf(template.type.value),
                    template.coverUri,
                    template.logoUri,
                    false,
                    baseCurrencyCode,
                    template.description
            );
            // The book row is added before its work database is refreshed with the downloaded
            // data. The LEGACY chunk is saved last from that database, and it is what hasLegacy
            // finds on later runs.
            AccountBookDao.add(app.getUserDatabase(), book);
            WorkDatabaseRefresher.refresh(app, app.getBookDatabase(book.id), resp.data);
            WorkBackupUtils.saveChunk(app, userId, book.id, AccountBookChunk.ContentType.LEGACY,
                    app.getChunkDatabase(book.id), app.getBookDatabase(book.id));
        }

        notifySuccess();
        hideProgressDialog(activity);
        executeNext();
    }

    /**
     * Returns true as soon as one book's chunk database contains a legacy chunk; a null or empty
     * book list, or no match at all, gives false.
     */
    private boolean hasLegacy() {
        boolean result = false;

        List<AccountBook> books = AccountBookDao.getAll(app.getUserDatabase());
        if (books == null || books.isEmpty()) {
            return result;
        }
        for (int i = 0; i < books.size(); i++) {
            AccountBook book = books.get(i);
            boolean legacy = AccountBookChunkDao.containsLegacy(app.getChunkDatabase(book.id));
            if (legacy) {
                return true;
            }
        }

        return result;
    }

}
