/*
 * Shows short toasts. The resource-id variant is always centered, and the text variants funnel
 * into showToastGravity with a given gravity, offset and duration.
 */
package bravevex.lonicera.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, int resId) {
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToast(Context context, String text) {
        // Text toasts default to the center with no offset and LENGTH_SHORT.
        showToastPosition(context, text, Gravity.CENTER, 0, 0);
    }

    public static void showToastPosition(Context context, String text,
                                         int gravity, int offsetX, int offsetY) {
        showToastGravity(context, text, Toast.LENGTH_SHORT, gravity,
                offsetX, offsetY);
    }

    public static void showToastGravity(Context context, String text,
                                        int duration, int gravity, int offsetX, int offsetY) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(gravity, offsetX, offsetY);
        toast.show();
    }
}
