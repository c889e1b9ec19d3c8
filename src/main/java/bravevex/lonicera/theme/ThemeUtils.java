/*
 * Resolves a resource id to its variant for a given ThemeMode on demand, for code that sets colors
 * after inflation, and applies it to a TextView's text color. Unlike the other resolvers, it does
 * not use ThemeResourceCache.
 */
package bravevex.lonicera.theme;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

public class ThemeUtils {

    public static int getThemedResourceId(Context context, int resId, ThemeMode mode) {
        if (mode == ThemeMode.DEFAULT) {
            return resId;
        }
        if (resId == 0) {
            return 0;
        }
        try {
            String resourceName = context.getResources().getResourceName(resId);
            String resourceTypeName = context.getResources().getResourceTypeName(resId);
            String resourcePackageName = context.getResources().getResourcePackageName(resId);
            int themedResId = context.getResources().getIdentifier(resourceName + mode.getSuffix(), resourceTypeName, resourcePackageName);
            // Falls back to the original id when no variant exists; for example, NIGHT without
            // colorPrimary_night keeps colorPrimary. The result is therefore 0 only when resId was
            // 0.
            return themedResId != 0 ? themedResId : resId;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return resId;
    }

    public static void applyTextColor(View view, Context context, int resId, ThemeMode mode) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            int themedResId = getThemedResourceId(context, resId, mode);
            textView.setTextColor(context.getResources().getColor(themedResId));
        }
    }

}
