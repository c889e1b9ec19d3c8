/*
 * Opens the app-wide Prefs store named "lonicera" at version 9 through the PrefsOpenHelper base,
 * as one lazily created instance. AppPrefsManager takes its Prefs from here.
 */
package bravevex.lonicera.prefs;

import android.content.Context;

import bravevex.android.sdk.prefs.Prefs;
import bravevex.android.sdk.prefs.PrefsOpenHelper;

/**
 * 程序配置文件打开工具
 */
public class AppPrefsOpenHelper extends PrefsOpenHelper {

    private static final String LONICEERA_PREFS_NAME = "lonicera";

    /**
     * Raising this number makes onUpgrade clear every stored setting, including the saved user and
     * passcode.
     */
    private static final int LONICEERA_PREFS_VERSION = 9;

    private static AppPrefsOpenHelper instance;

    public static synchronized AppPrefsOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefsOpenHelper(context);
        }
        return instance;
    }

    private AppPrefsOpenHelper(Context context) {
        super(context, LONICEERA_PREFS_NAME, LONICEERA_PREFS_VERSION);
    }


    /**
     * Nothing is seeded; each getter in AppPrefsManager supplies its own default.
     */
    @Override
    public void onCreate(Prefs prefs) {

    }

    @Override
    public void onUpgrade(Prefs prefs, int oldVersion, int newVersion) {
        // Any version increase wipes the store instead of migrating keys; an old version equal to
        // or above the new one leaves it as is.
        if (newVersion > oldVersion) {
            prefs.clear();
        }
    }

}
