package bravevex.lonicera.util;

import android.content.Context;

public class PermissionUtils {

    public static boolean canWrite(Context context) {
        return androidx.core.a.a.a_2.a(context).b();
    }

    public static boolean canRead(Context context) {
        return androidx.core.a.a.a_2.a(context).a();
    }

}
