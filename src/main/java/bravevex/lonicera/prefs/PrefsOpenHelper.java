/*
 * Versioned wrapper around a Prefs store, modelled on SQLiteOpenHelper. getPrefs opens the store
 * once, compares its stored version with the constructor's version, runs onCreate, onUpgrade or
 * onDowngrade, then writes the new version and caches the store.
 */
package bravevex.lonicera.prefs;

import android.content.Context;

/**
 * 相当于数据库的OpenHelper
 */
public abstract class PrefsOpenHelper {

    private final Context mContext;
    private final String mName;
    private Prefs mPrefs = null;
    private final int mNewVersion;

    public PrefsOpenHelper(Context context, String name, int version) {
        // Versions start at 1 because a stored version of 0 marks a store that was never set up.
        if (version < 1)
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        mContext = context;
        mName = name;
        mNewVersion = version;
    }

    /**
     * 获得Prefs的文件名称
     */
    public String getPrefsName() {
        return mName;
    }

    /**
     * 返回配置进程
     */
    public synchronized Prefs getPrefs() {
        // Synchronized with the cache check so two threads cannot both run the version hooks for
        // the same helper.
        if (mPrefs != null) {
            return mPrefs;
        }
        Prefs prefs = new Prefs(mContext, mName);
        int version = prefs.getVersion();
        // For example, stored 3 with helper 8 calls onUpgrade(prefs, 3, 8) and then stores 8.
        // Stored 0 calls onCreate. Stored 9 calls onDowngrade, which by default throws before the
        // version is written or the store cached.
        if (version != mNewVersion) {
            if (version == 0) {
                onCreate(prefs);
            } else {
                if (version > mNewVersion) {
                    onDowngrade(prefs, version, mNewVersion);
                } else if (version < mNewVersion) {
                    onUpgrade(prefs, version, mNewVersion);
                }
            }
            prefs.setVersion(mNewVersion);
        }
        mPrefs = prefs;
        return mPrefs;
    }

    /**
     * 当配置进程第一次创建时调用。这里你应该初始化所有的数据。
     */
    public abstract void onCreate(Prefs prefs);

    /**
     * 在配置进程被升级到一个新的版本号后调用
     */
    public abstract void onUpgrade(Prefs prefs, int oldVersion, int newVersion);

    /**
     * 当数据库被降级时调用。默认的实现是抛一个异常
     */
    public void onDowngrade(Prefs prefs, int oldVersion, int newVersion) {
        throw new IllegalArgumentException("Can't downgrade prefs from version " + oldVersion + " to " + newVersion);
    }

}
