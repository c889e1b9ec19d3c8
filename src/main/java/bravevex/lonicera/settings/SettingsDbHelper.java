/*
 * Supplies the single database-backed key-value store behind AppSettings, opened under the name
 * "lonicera" at store version 9.
 */
package bravevex.lonicera.settings;

import android.content.Context;

import bravevex.android.sdk.storage.KeyValueDbHelper;
import bravevex.android.sdk.storage.KeyValueStore;

public class SettingsDbHelper extends KeyValueDbHelper {
    private static SettingsDbHelper instance;

    private SettingsDbHelper(Context context) {
        // Raising the version passed here makes onUpgradeStore clear every stored setting on
        // existing installs.
        super(context, "lonicera", 9);
    }

    public static synchronized SettingsDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsDbHelper(context);
        }
        return instance;
    }

    /**
     * Nothing is seeded, because each AppSettings getter supplies its own default.
     */
    @Override
    public void onCreateStore(KeyValueStore store) {

    }

    @Override
    public void onUpgradeStore(KeyValueStore store, int currentVersion, int newVersion) {
        if (newVersion > currentVersion) {
            // On any version increase, every stored key is removed; no keys are carried over.
            store.clear();
        }
    }
}
