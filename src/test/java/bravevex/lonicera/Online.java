package bravevex.lonicera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import bravevex.android.sdk.http.Task;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.android.sdk.http.TaskResult;
import bravevex.lonicera.activity.accountbook.AccountBookAddActivity;
import bravevex.lonicera.activity.accountbook.AccountBookListActivity;
import bravevex.lonicera.activity.accountbook.ChooseTemplateActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.activity.main.MeFragment;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.net.account.SignupRequest;
import bravevex.lonicera.network.user.EmailLoginRequest;
import bravevex.lonicera.server.BackendServer;
import bravevex.lonicera.startup.AppInitializer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the online tests share: the in-process server, a signed-up user, and driving the screens. */
public final class Online {
    private Online() {
    }

    public static void startServer() throws Exception {
        System.setProperty(Task.SERVER_URL_PROPERTY, "http://127.0.0.1:" + BackendServer.start(0));
        AppInitializer.initialize(LoniceraApplication.getInstance());
    }

    public static void stopServer() {
        BackendServer.stop();
        System.clearProperty(Task.SERVER_URL_PROPERTY);
    }

    /** A user signed up on the server (not on this device). */
    public static UserAccount signUp(String email, String password) throws Exception {
        SignupRequest request = new SignupRequest();
        request.setEmail(email);
        request.setPassword(password);
        request.setDeviceId("other-device");
        TaskResult<UserAccount> result = send(request);
        assertEquals(200, result.code);
        return result.content;
    }

    /** A new book added from the book list while signed in: it goes online and becomes the current one. */
    public static AccountBook addOnlineBook(String name) throws Exception {
        AccountBookListActivity list = Robolectric.buildActivity(AccountBookListActivity.class).setup().get();
        Online.titleAction(list);
        ChooseTemplateActivity choose = Online.next(list, ChooseTemplateActivity.class);
        ((ListView) choose.findViewById(R.id.template_lv)).performItemClick(null, 0, 0);
        AccountBookAddActivity add = Online.next(choose, AccountBookAddActivity.class);
        Online.type(add, R.id.name_et, name);
        Online.type(add, R.id.description_et, "shared");
        Online.titleAction(add);
        Online.waitUntil(add::isFinishing);
        for (AccountBook book : AccountBookDao.listAll(LoniceraApplication.getInstance().getUserDatabase())) {
            if (book.name.equals(name)) {
                LoniceraApplication.getInstance().getSyncSettings().setCurrentAccountBookId(book.id);
                return book;
            }
        }
        throw new AssertionError("no book " + name);
    }

    /** Signs in on this device, as the login screen stores a login. */
    public static UserAccount logIn(String email, String password) throws Exception {
        EmailLoginRequest request = new EmailLoginRequest();
        request.setEmail(email);
        request.setPassword(password);
        request.setDeviceId("this-device");
        UserAccount account = send(request).content;
        LoniceraApplication.getInstance().getPreferences().saveUserInfo(account);
        AppInitializer.initialize(LoniceraApplication.getInstance());
        return account;
    }

    /** Clicks a view in the row of a list at the given position. */
    public static void item(Activity activity, int listId, int position, int viewId) {
        ListView list = activity.findViewById(listId);
        list.getAdapter().getView(position, null, list).findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the row of an option list (AbstractOptionActivity) that is named so. */
    public static void option(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.options_lv);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.name_tv)).getText().toString().startsWith(name)) {
                row(activity, i);
                return;
            }
        }
        throw new AssertionError("no option " + name);
    }

    /** Clicks the row of an option list at the given position. */
    public static void row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.options_lv);
        list.getAdapter().getView(position, null, list).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the last icon that the screen added to its title bar. */
    public static void titleAction(Activity activity) {
        ViewGroup actions = activity.findViewById(R.id.expand_action_ll);
        titleAction(activity, actions.getChildCount() - 1);
    }

    /** Clicks the icon that the screen added to its title bar at the given position. */
    public static void titleAction(Activity activity, int position) {
        ViewGroup actions = activity.findViewById(R.id.expand_action_ll);
        actions.getChildAt(position).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the edit dialog in front and clicks its done button. */
    public static void enter(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.content_et)).setText(text);
        dialog(R.id.done_tv);
    }

    /** Clicks the row of the list dialog in front at the given position. */
    public static void dialogRow(int position) {
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_lv);
        rows.getAdapter().getView(position, null, rows).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks a view of the dialog in front. */
    public static Dialog dialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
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
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The activity that the given one started, already set up. */
    public static <A extends Activity> A next(Activity from, Class<A> type) {
        ShadowLooper.idleMainLooper();
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The Me tab of the main screen, opened. */
    public static View me(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(main).clearNextStartedActivities();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MeFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no Me tab");
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
