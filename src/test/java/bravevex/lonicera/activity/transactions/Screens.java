package bravevex.lonicera.activity.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.PlatformAuth;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.startup.AppInitializer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the screens as a user would: starts what the program starts and taps what shows a text. */
final class Screens {
    /** The screens started here, to move them through their lifecycle. */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    private Screens() {
    }

    /** The first run's book, with the privacy consent given, and Main on screen. */
    static MainActivity main() {
        LoniceraApplication app = LoniceraApplication.getInstance();
        AppInitializer.initialize(app);
        app.getPreferences().setPrivateUserAgreed(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        CONTROLLERS.clear();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** Signs a user in with a valid membership, as the sync service stores it for the real check. */
    static void premium() throws Exception {
        AppSettings settings = LoniceraApplication.getInstance().getPreferences();
        settings.getStore().put("user_id", 7L);
        settings.getStore().put("user_token", "token");
        settings.getUserSession().savePlatformAuth(new PlatformAuth(new JSONObject(
                "{id:1,userId:7,platform:1,isValid:true,isPermanent:true,expired:0,createTime:0,updateTime:0}")));
    }

    /** Lets posted work, animations and background tasks finish. */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** What the given activity started last, checked to be the given screen. */
    static Intent started(Activity from, Class<? extends Activity> cls) {
        settle();
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The activity that the given one started last, started the way Android would. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return next(started(from, cls), cls);
    }

    /** Starts the screen that the intent names, the way Android would. */
    static <T extends Activity> T next(Intent intent, Class<T> cls) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** Goes back from a screen that finished to the one under it, as Android would. */
    static void back(Activity finished, Activity under) {
        CONTROLLERS.get(under).pause();
        CONTROLLERS.remove(finished).pause().stop().destroy();
        CONTROLLERS.get(under).resume();
        settle();
    }

    /** The page that the pager shows: its fragment's view. */
    static View page(ViewPager pager) {
        FragmentManager fragments = ((FragmentActivity) pager.getContext()).getSupportFragmentManager();
        return fragments.findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem()).getView();
    }

    /** The dialog on top. */
    static View dialog() {
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog.getWindow().getDecorView();
    }

    /** The popup menu on top. */
    static View popup() {
        settle();
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Stores a transaction of today with no account or category, its base amount filled in as
     * the ledger does for the book's currency.
     */
    static Transaction transaction(TransactionType type, double amount, String note) {
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        Transaction t = new Transaction();
        t.id = TransactionDao.newTransactionId(db);
        t.type = type;
        t.amount = amount;
        t.accountAmount = amount;
        t.note = note;
        t.currencyCode = "USD";
        t.included = true;
        t.createTime = (int) (System.currentTimeMillis() / 1000);
        t.datePosted = t.createTime;
        TransactionDao.insertWithItems(db, t);
        return t;
    }

    /** The latest dialog showing the given view. */
    static View dialogWith(int id) {
        settle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                return shown.get(i).getWindow().getDecorView();
            }
        }
        throw new AssertionError("no dialog shows " + id);
    }

    static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text shown under root: the nearest view that takes the click. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no \"" + text + "\" on screen", view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }
}
