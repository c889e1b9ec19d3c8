package bravevex.lonicera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import androidx.viewpager.widget.ViewPager;

import bravevex.android.sdk.http.Task;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.android.sdk.http.TaskResult;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.model.PlatformAuth;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.startup.AppInitializer;
import bravevex.lonicera.util.RequestThrottle;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives the settings, security and reminder screens as the user does.
 */
public final class PrefsSteps {
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private PrefsSteps() {
    }

    public static LoniceraApplication app() {
        return LoniceraApplication.getInstance();
    }

    /** The first run's book, privacy agreed, no screen left in front by an earlier test. */
    public static void firstRun() {
        while (RequestThrottle.isHeld()) {
            RequestThrottle.release();
        }
        RequestThrottle.reset();
        AppInitializer.initialize(app());
        app().getPreferences().setPrivateUserAgreed(true);
    }

    /** Main, started after the first run. */
    public static ActivityController<MainActivity> main() {
        firstRun();
        screens.clear();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);
        settle();
        return main;
    }

    /** Main on its Me tab. */
    public static MainActivity me() {
        MainActivity main = main().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4, false);
        settle();
        return main;
    }

    /** A user signed in on this device (stored as the login screen stores it). */
    public static void logIn(long id, String email) {
        UserAccount account = new UserAccount();
        account.id = id;
        account.email = email;
        account.token = "token-" + id;
        app().getPreferences().saveUserInfo(account);
    }

    /** The signed-in user's membership, stored as the VIP order stores it. */
    public static void premium() throws Exception {
        long now = System.currentTimeMillis();
        app().getSyncSettings().savePlatformAuth(new PlatformAuth(new JSONObject()
                .put("id", 1).put("userId", app().getPreferences().getUserId()).put("platform", 1)
                .put("isValid", true).put("expired", now + 86400000L).put("isPermanent", false)
                .put("createTime", now).put("updateTime", now)));
    }

    /** Sets the default time zone so that it is now the given hour of the day there. */
    public static void localHour(int hour) {
        long now = System.currentTimeMillis();
        int utcHour = (int) (now / 3600000L % 24);
        int offset = hour - utcHour;
        if (offset > 14) {
            offset -= 24;
        } else if (offset < -12) {
            offset += 24;
        }
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /** The screen of this type opened here last (after a recreation, the new one). */
    public static <A extends Activity> A current(Class<A> type) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (type.isInstance(screens.get(i).get())) {
                return type.cast(screens.get(i).get());
            }
        }
        throw new AssertionError("not opened here: " + type);
    }

    /** The screen comes to the front again, as when the one opened over it closes. */
    public static void back(Activity activity) {
        for (ActivityController<?> screen : screens) {
            if (screen.get() == activity) {
                screen.pause().resume();
                settle();
                return;
            }
        }
        throw new AssertionError("not opened here: " + activity);
    }

    /** The user leaves the app: every screen opened here is paused and stopped. */
    public static void background() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<?> screen = screens.get(i);
            if (!screen.get().isDestroyed()) {
                screen.pause().stop();
            }
        }
        screens.clear();
        settle();
    }

    /** Sends a request off the main thread, as the app's background work does. */
    public static <T> TaskResult<T> send(Task<T> task) throws Exception {
        FutureTask<TaskResult<T>> future = new FutureTask<>(() -> TaskExecutor.execute(task));
        new Thread(future).start();
        return future.get(20, TimeUnit.SECONDS);
    }

    /** Runs the main looper, where the app's callbacks arrive, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    public static void settle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The activity that the given one started last, set up. */
    public static <A extends Activity> A next(Activity from, Class<A> type) {
        settle();
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<A> next = Robolectric.buildActivity(type, intent).setup();
        screens.add(next);
        settle();
        return next.get();
    }

    /** The name of the screen that the given one started last, or null. */
    public static String started(Activity from) {
        settle();
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The row of an option list (AbstractOptionActivity) with this name. */
    public static View option(Activity activity, int name) {
        ListView list = activity.findViewById(R.id.options_lv);
        String text = activity.getString(name);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.name_tv)).getText().toString().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no option " + text);
    }

    public static void click(View view) {
        view.performClick();
        settle();
    }

    /** The note shown under an option. */
    public static String note(Activity activity, int name) {
        return ((TextView) option(activity, name).findViewById(R.id.note_tv)).getText().toString();
    }

    /** Clicks the view that shows this text in the dialog in front (or the screen). */
    public static void choose(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(clickable(find(dialog.getWindow().getDecorView(), text)));
    }

    public static void clickText(Activity activity, String text) {
        click(clickable(find(activity.getWindow().getDecorView(), text)));
    }

    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (find(row, text) != null) {
                    return row;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View clickable(View view) {
        assertNotNull("text not shown", view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }
}
