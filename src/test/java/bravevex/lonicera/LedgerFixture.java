package bravevex.lonicera;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Platform;
import bravevex.lonicera.model.PlatformAuth;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.startup.AppInitializer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The default book of a first run, with transactions stored in it the way the add screen stores
 * them, and the program started on it (the main screen, privacy agreed).
 */
public class LedgerFixture {
    public final LoniceraApplication app = LoniceraApplication.getInstance();
    public final SQLiteDatabase db;
    public final AccountBook book;
    public final Category food;
    public final Category other;
    public final Category salary;
    /** The main screen once started, to take it through its lifecycle. */
    public ActivityController<MainActivity> main;

    public LedgerFixture() {
        this(false);
    }

    /** With premium, the user is a paying member first (see premium()). */
    public LedgerFixture(boolean premium) {
        if (premium) {
            premium();
        }
        AppInitializer.initialize(app);
        app.getPreferences().setPrivateUserAgreed(true);
        db = app.getDatabase();
        book = app.getCurrentAccountBook();
        List<Category> expense = CategoryDao.listTopLevelByType(db, TransactionType.EXPENSE);
        food = expense.get(0);
        other = expense.get(1);
        salary = CategoryDao.listTopLevelByType(db, TransactionType.INCOME).get(0);
    }

    /**
     * Makes the user a paying member the way the sync service does: signed in, with a valid
     * platform authorisation stored in the user's settings. Test code only.
     */
    private void premium() {
        UserAccount user = new UserAccount();
        user.id = 7;
        user.token = "token";
        app.getPreferences().saveUserInfo(user);
        try {
            app.getSyncSettings().savePlatformAuth(new PlatformAuth(new JSONObject()
                    .put("id", 1).put("userId", 7).put("platform", Platform.ANDROID.code)
                    .put("isValid", true).put("expired", 0).put("isPermanent", true)
                    .put("createTime", 0).put("updateTime", 0)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores a transaction of this book's currency, dated daysAgo days before now; an expense is
     * stored negative, as the add screen stores it.
     */
    public Transaction add(TransactionType type, Category category, double amount, int daysAgo) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, -daysAgo);
        Transaction t = new Transaction();
        t.id = TransactionDao.newTransactionId(db);
        t.type = type;
        t.accountId = AccountDao.findOrCreateByName(db, AccountType.CASH, "Cash", book.currencyCode).id;
        t.categoryId = category.id;
        t.amount = type == TransactionType.EXPENSE ? -amount : amount;
        t.currencyCode = book.currencyCode;
        t.baseCurrencyCode = book.currencyCode;
        t.accountCurrencyCode = book.currencyCode;
        t.baseRate = 1;
        t.accountRate = 1;
        t.datePosted = (int) (date.getTimeInMillis() / 1000);
        t.createTime = t.datePosted;
        TransactionDao.insertWithItems(db, t);
        return t;
    }

    public static LoniceraApplication app() {
        return LoniceraApplication.getInstance();
    }

    /** Starts the program's main screen; its start computes the book's figures again. */
    public MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = this.main.get();
        settle();
        return main;
    }

    /** Lets the panels' background loads finish and hands their results to the main thread. */
    public static void settle() {
        for (int i = 0; i < 6; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The class of the activity that the given one started last. */
    public static String nextName(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Starts the activity that the given one started last, as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getName() + ", started " + intent);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Clicks the row of the list (under its headers) that shows the text. */
    public static void clickRow(android.widget.AdapterView<?> list, String text) {
        int first = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
        for (int i = first; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            if (texts(row).contains(text)) {
                if (!row.performClick()) {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                }
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Clicks the view as a user would: after the 200 ms that a ThrottledClickListener waits. */
    public static void tap(View view) {
        try {
            Thread.sleep(210);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        view.performClick();
        settle();
    }

    /** Taps the visible TextView under root that shows the text: its nearest clickable view. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no text " + text);
        }
        while (!view.isClickable() && view != root && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        tap(view);
    }

    /** The visible TextView under root that shows the text, or null. */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first visible view of the type under root (depth first), or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the visible TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        collect(view, result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), result);
            }
        }
    }
}
