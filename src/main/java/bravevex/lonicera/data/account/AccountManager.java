package bravevex.lonicera.data.account;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.settings.AppSettings;

/**
 * Builds the current user's AccountInfo. The membership flags (enabled, vip, themeEnabled) always
 * come from AppSettings.isPremium(); the other flags come from the user's settings, or from the
 * info last pushed for the book with updateAccount.
 */
public class AccountManager {

    private static final Map<String, AccountInfo> pushedInfos = new HashMap<>();

    private static AccountInfo build(Context context, String bookId) {
        AppSettings settings = AppSettings.getInstance(context);
        AccountInfo pushed;
        synchronized (pushedInfos) {
            pushed = bookId == null ? null : pushedInfos.get(bookId);
        }
        AccountInfo info = new AccountInfo();
        if (pushed != null) {
            info.guest = pushed.guest;
            info.visibleBalance = pushed.visibleBalance;
            info.recordHandlingCharge = pushed.recordHandlingCharge;
        } else {
            info.guest = !settings.isLoggedIn();
            info.visibleBalance = !settings.isAccountHideAssets();
            info.recordHandlingCharge = settings.getUserSession().getHandlingChargeMode();
        }
        boolean premium = settings.isPremium();
        info.enabled = premium;
        info.vip = premium;
        info.themeEnabled = premium;
        return info;
    }

    private static String currentBookId() {
        AccountBook book = LoniceraApplication.getInstance().getCurrentAccountBook();
        return book == null ? null : book.id;
    }

    public static AccountInfo getAccountInfo(AccountBook book) {
        return build(LoniceraApplication.getInstance(), book == null ? null : book.id);
    }

    public static AccountInfo getAccountInfo(String bookId) {
        return build(LoniceraApplication.getInstance(), bookId);
    }

    public static AccountInfo getAccountInfo(Context context) {
        return build(context.getApplicationContext(), currentBookId());
    }

    /**
     * The info for the current book; the settings database is the one the caller reads its
     * settings from.
     */
    public static AccountInfo getAccountInfo(SQLiteDatabase settingsDb) {
        return build(LoniceraApplication.getInstance(), currentBookId());
    }

    /**
     * Keeps the info pushed by the server for the book. Its membership flags are not used.
     */
    public static void updateAccount(AccountBook book, AccountInfo info) {
        if (book == null || info == null) {
            return;
        }
        synchronized (pushedInfos) {
            pushedInfos.put(book.id, info);
        }
    }
}
