/*
 * Singleton helper for the prefs named lonicera.personalized at version 1. Its create and upgrade
 * hooks do nothing, so stored values are left as they are.
 */
package bravevex.lonicera.prefs;

import android.content.Context;

import bravevex.android.sdk.prefs.Prefs;
import bravevex.android.sdk.prefs.PrefsOpenHelper;

public class PersonalizedPrefsHelper extends PrefsOpenHelper {

    private static final String LONICEERA_PREFS_NAME = "lonicera.personalized";
    private static final int LONICEERA_PREFS_VERSION = 1;
    private static PersonalizedPrefsHelper instance = null;

    /**
     * Synchronized lazy creation makes concurrent callers share one instance; only the context
     * from the first call is kept.
     */
    public static synchronized PersonalizedPrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PersonalizedPrefsHelper(context);
        }
        return instance;
    }

    private PersonalizedPrefsHelper(Context context) {
        super(context, LONICEERA_PREFS_NAME, LONICEERA_PREFS_VERSION);
    }

    @Override
    public void onCreate(Prefs prefs) {
        // 数据库的初始化

    }

    @Override
    public void onUpgrade(Prefs prefs, int oldVersion, int newVersion) {
        // 数据库的升级
    }

}
