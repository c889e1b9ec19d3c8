/*
 * Small replacement for the locale helper of the simonvt picker backport, which no Maven
 * repository serves: the locale that the context's resources are shown in.
 */
package net.simonvt.datepicker;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class LocaleUtils {

    public static Locale getLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }
}
