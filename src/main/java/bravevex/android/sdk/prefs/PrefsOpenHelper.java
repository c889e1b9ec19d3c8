package bravevex.android.sdk.prefs;

import android.content.Context;

/**
 * A helper class to manage prefs creation and version management.
 * You create a subclass implementing {@link #onCreate} and {@link #onUpgrade},
 * and this class takes care of opening the prefs, creating them if they are
 * new, and upgrading or downgrading them as necessary.
 */
public abstract class PrefsOpenHelper {
    private final Context mContext;
    private final String mName;
    private final int mNewVersion;

    private Prefs mPrefs = null;

    /**
     * Create a helper object to create, open, and/or manage prefs.
     *
     * @param context to use to open or create the prefs
     * @param name of the prefs
     * @param version number of the prefs (starting at 1); if the prefs
     * are older, {@link #onUpgrade} will be used to upgrade them
     */
    public PrefsOpenHelper(Context context, String name, int version) {
        // Version 0 is reserved: getPrefs treats a stored 0 as prefs never created.
        if (version < 1)
            throw new IllegalArgumentException("Version must be >= 1, was " + version);

        mContext = context;
        mName = name;
        mNewVersion = version;
    }

    public String getPrefsName() {
        return mName;
    }

    /**
     * Create and/or open the prefs. The first time this is called, the prefs
     * will be opened and {@link #onCreate}, {@link #onUpgrade} and/or
     * {@link #onDowngrade} will be called as needed.
     *
     * <p>Once opened, the prefs are cached, so you can call this
     * method every time you need them.</p>
     *
     * @return the prefs object
     */
    public synchronized Prefs getPrefs() {
        // Cached after the first successful open, so version checks run once per helper.
        if (mPrefs != null) {
            return mPrefs;
        }

        Prefs prefs = new Prefs(mContext, mName);
        final int version = prefs.getVersion();
        if (version != mNewVersion) {

            // New prefs get only onCreate; no upgrade steps follow.
            if (version == 0) {
                onCreate(prefs);
            } else if (version > mNewVersion) {
                // The default onDowngrade throws, so a newer stored version makes every getPrefs
                // call fail.
                onDowngrade(prefs, version, mNewVersion);
            } else if (version < mNewVersion) {
                onUpgrade(prefs, version, mNewVersion);
            }
            // The version is saved only after the callback returns. If the callback throws,
            // nothing is cached and the next call retries.
            prefs.setVersion(mNewVersion);
        }

        mPrefs = prefs;
        return mPrefs;
    }

    /**
     * Called when the prefs are created for the first time.
     *
     * @param prefs The prefs.
     */
    public abstract void onCreate(Prefs prefs);

    /**
     * Called when the prefs version rose, and allows you to upgrade
     * any older versions of data that already exist.
     *
     * @param prefs The prefs.
     * @param oldVersion The old prefs version.
     * @param newVersion The new prefs version.
     */
    public abstract void onUpgrade(Prefs prefs, int oldVersion, int newVersion);

    /**
     * Called when the prefs version fell. By default downgrading is not supported.
     *
     * @param prefs The prefs.
     * @param oldVersion The old prefs version.
     * @param newVersion The new prefs version.
     */
    public void onDowngrade(Prefs prefs, int oldVersion, int newVersion) {
        throw new IllegalArgumentException("Can't downgrade prefs from version " + oldVersion +
                " to " + newVersion);
    }
}
