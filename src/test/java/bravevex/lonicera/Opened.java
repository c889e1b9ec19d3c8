package bravevex.lonicera;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The screen that another one started, kept as its controller, so that a test can bring it back
 * to the front when the screen opened over it finishes.
 */
public final class Opened {
    private Opened() {
    }

    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getName() + ", started " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        Screens.settle(controller.get());
        return controller;
    }

    /** The screen comes back to the front, as when the one opened over it finishes. */
    public static <T extends Activity> T back(ActivityController<T> controller) {
        return Screens.settle(controller.pause().resume().get());
    }
}
