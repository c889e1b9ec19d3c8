package bravevex.lonicera.prefs;

import android.content.Context;

import bravevex.android.sdk.prefs.Prefs;
import bravevex.android.sdk.prefs.PrefsOpenHelper;

/**
 * Singleton helper for the prefs named lonicera at version 8; moving up from an older stored
 * version wipes every stored value rather than migrating it.
 */
public class PrefsHelper extends PrefsOpenHelper {

    private static final String LONICEERA_PREFS_NAME = "lonicera";
    private static final int LONICEERA_PREFS_VERSION = 8;
    private static PrefsHelper instance = null;

    /**
     * Synchronized lazy creation makes concurrent callers share one instance; only the context
     * from the first call is kept.
     */
    public static synchronized PrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsHelper(context);
        }
        return instance;
    }

    private PrefsHelper(Context context) {
        super(context, LONICEERA_PREFS_NAME, LONICEERA_PREFS_VERSION);
    }

    @Override
    public void onCreate(Prefs prefs) {
        // 数据库的初始化
    }

    @Override
    public void onUpgrade(Prefs prefs, int oldVersion, int newVersion) {
        // 数据库的升级
        if (newVersion > oldVersion) {// 发现版本升级，直接清空原数据
            // Clearing avoids per-version migration code, but every key is lost; for example,
            // going from 7 to 8 drops all stored preferences.
            prefs.clear();
        }
    }

}
