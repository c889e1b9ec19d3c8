package bravevex.lonicera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.startup.AppInitializer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives the screens as a user does: the first run's book, Main on a tab, the screen that a click
 * started, laid out so that lists build their rows.
 */
public final class Screens {
    private Screens() {
    }

    /** The first run's default book, privacy agreed, Main opened on the given tab. */
    public static ActivityController<MainActivity> main(int tab) {
        AppInitializer.initialize(LoniceraApplication.getInstance());
        LoniceraApplication.getInstance().getPreferences().setPrivateUserAgreed(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("initFragment", tab)).setup();
        settle(main.get());
        return main;
    }

    /** Main comes back to the front, as when the screen opened over it finishes. */
    public static MainActivity back(ActivityController<MainActivity> main) {
        return settle(main.pause().resume().get());
    }

    /** Runs the main looper (background loads post their results to it) and lays the screen out. */
    public static <T extends Activity> T settle(T activity) {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        layout(activity.getWindow().getDecorView());
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Builds and starts the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getName() + ", started " + intent);
        }
        return settle(Robolectric.buildActivity(expected, intent).setup().get());
    }

    /** Hands the result that the finished activity set back to the one that started it. */
    public static void returnResult(Activity to, Activity finished) {
        Shadows.shadowOf(to).receiveResult(finished.getIntent(),
                Shadows.shadowOf(finished).getResultCode(), Shadows.shadowOf(finished).getResultIntent());
        settle(to);
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        layout(dialog.getWindow().getDecorView());
        return dialog;
    }

    /** The title bar's action icons, in the order that the screen added them. */
    public static View titleAction(Activity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.expand_action_ll)).getChildAt(index);
    }

    /** A logged-in user, before the first run's book is made for them. */
    public static void login() {
        bravevex.lonicera.model.UserAccount user = new bravevex.lonicera.model.UserAccount();
        user.id = 7;
        user.token = "token";
        LoniceraApplication.getInstance().getPreferences().saveUserInfo(user);
    }

    /** Test code only: the logged-in user's platform auth made valid, as a paid purchase leaves it. */
    public static void premium() {
        bravevex.lonicera.settings.AppSettings settings = LoniceraApplication.getInstance().getPreferences();
        try {
            settings.getUserSession().savePlatformAuth(new bravevex.lonicera.model.PlatformAuth(new org.json.JSONObject(
                    "{id:1,userId:7,platform:1,isValid:true,expired:0,isPermanent:true,createTime:0,updateTime:0}")));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The row of a list under root that shows the given text. */
    public static View row(View root, CharSequence text) {
        View view = withText(root, text);
        while (view != null && !(view.getParent() instanceof android.widget.AdapterView)
                && !(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)
                && !(view.getParent() instanceof bravevex.lonicera.widget.LinearView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    /** Clicks the view that shows the text, or the nearest of its parents that takes clicks. */
    public static void click(View root, CharSequence text) {
        View view = withText(root, text);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new AssertionError("nothing to click shows " + text);
        }
        view.performClick();
    }

    /** The row of the list that shows the text, scrolled to as a user does; null if none. */
    public static View listRow(androidx.recyclerview.widget.RecyclerView list, CharSequence text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            layout(list.getRootView());
            View row = row(list, text);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /** The first view under root that shows the given text. */
    public static View withText(View root, CharSequence text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof android.widget.TextView && text.toString().equals(((android.widget.TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
