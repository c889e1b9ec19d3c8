/*
 * Boots the app inside Robolectric to look at it rather than to assert anything. Unless they were
 * already given, three request URL properties are pointed at local servers started here. It then
 * picks the activity to launch and follows each activity that finishes at once to the one it
 * started, until one stays. settle drives the main looper between launches so that posted and
 * delayed work runs. print dumps the remaining window, and any dialog still showing, as an
 * indented tree, and the decor view is drawn into a PNG; results go only to standard output and
 * that file.
 */
package bravevex.lonicera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import bravevex.android.sdk.http.Task;
import bravevex.lonicera.activity.account.ActivityResultDispatcher;
import bravevex.lonicera.activity.image.PhotoListRequest;
import bravevex.lonicera.server.BackendServer;
import bravevex.lonicera.server.IconSearchServer;
import bravevex.lonicera.server.UnsplashServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric as a launcher would: the Activity with MAIN/LAUNCHER in the manifest
 * (or -Dactivity=fully.qualified.Name), then prints the visible view tree and saves
 * target/screenshots/run.png. An activity that finishes at once (LaunchActivity) is followed to the
 * activity that it started, until one stays. Not a test (its name matches no surefire include); run it with
 *   mvn -B -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        // Each URL property is set only when it is absent, so a value passed with -D wins and no
        // server is started for it; the backend's start result is appended as the port, while the
        // other two servers return a whole URL.
        if (System.getProperty(Task.SERVER_URL_PROPERTY) == null) {
            // the stand-ins (stubs/server), so that the program's requests reach a server
            System.setProperty(Task.SERVER_URL_PROPERTY, "http://127.0.0.1:" + BackendServer.start(0));
        }
        if (System.getProperty(PhotoListRequest.URL_PROPERTY) == null) {
            System.setProperty(PhotoListRequest.URL_PROPERTY, UnsplashServer.start(0));
        }
        if (System.getProperty(ActivityResultDispatcher.ICON_SEARCH_URL_PROPERTY) == null) {
            System.setProperty(ActivityResultDispatcher.ICON_SEARCH_URL_PROPERTY, IconSearchServer.start(0));
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent intent;
        // With an empty default, the isEmpty check below is the only test of whether -Dactivity
        // was given.
        String name = System.getProperty("activity", "");
        if (!name.isEmpty()) {
            intent = new Intent().setClassName(context, name);
        } else {
            // Restricting the query to the app's own package keeps launcher activities of other
            // packages out of the result.
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
            if (found.isEmpty()) {
                throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest; pass -Dactivity=...");
            }
            // When several activities match, the first result is taken; its class name is also
            // copied into name so that Class.forName below loads the same activity.
            intent.setClassName(context, found.get(0).activityInfo.name);
            name = found.get(0).activityInfo.name;
        }
        // asSubclass throws ClassCastException if the named class is not an Activity, before
        // anything is launched.
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        System.out.println("== " + context.getApplicationContext().getClass().getName() + " / " + name);

        // setup() moves the activity through create, start and resume to visible; settle then lets
        // delayed work run, so a splash screen gets the chance to finish.
        Activity activity = settle(Robolectric.buildActivity(cls, intent).setup().get());
        Intent next;
        // The loop stops at the first activity that is not finishing, or at a finishing one that
        // started nothing; getNextStartedActivity removes the intent it returns, so each start is
        // followed once.
        while (activity.isFinishing() && (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("== " + activity.getClass().getName() + " started " + next.getComponent().getClassName());
            cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = settle(Robolectric.buildActivity(cls, next).setup().get());
        }
        // The decor view, not just the content view, serves for both the dump and the screenshot,
        // so the whole window is captured.
        View root = activity.getWindow().getDecorView();
        print(root, 0);
        // Only the most recent dialog is checked, and it is printed only while it is still
        // showing.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog over it");
            print(dialog.getWindow().getDecorView(), 0);
        }

        File png = new File("target/screenshots/run.png");
        // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
        // below throws instead.
        png.getParentFile().mkdirs();
        // Width and height come from the last layout pass, and createBitmap throws if either is
        // zero, so the window must have been laid out by then.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // For the lossless PNG format the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /** Runs the main looper until the activity finishes (a splash screen's timer) or a few seconds pass. */
    static Activity settle(Activity activity) throws InterruptedException {
        // The cap is five seconds of wall time; a splash that finishes after about 2 s ends the
        // loop on the first pass that sees isFinishing, within about 50 ms of it.
        long end = System.currentTimeMillis() + 5000;
        do {
            // Idling runs the tasks already due on the main looper; the sleep between idles gives
            // background threads time to post their results before the next pass.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        } while (!activity.isFinishing() && System.currentTimeMillis() < end);
        // One more idle after the loop runs whatever the finish or the last sleep left queued.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Prints one line per visible view, indented two spaces per level, then recurses into the
     * children of a ViewGroup; a view that is not VISIBLE is skipped together with its whole
     * subtree.
     */
    private static void print(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for
                // an id that has no resource entry, so the raw id is printed in hex instead.
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                line.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        // Empty texts are left off, so only views with a label show one.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v.getContentDescription() != null) {
            line.append(" [").append(v.getContentDescription()).append(']');
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), depth + 1);
            }
        }
    }
}
