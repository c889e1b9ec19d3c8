/*
 * Hands out the key-value settings store for a user id. The first request for an id creates one
 * database helper and keeps it in a static map for the rest of the process; later calls for the
 * same id reuse that helper.
 */
package bravevex.lonicera.settings;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import bravevex.android.sdk.storage.KeyValueDbHelper;
import bravevex.android.sdk.storage.KeyValueStore;
import bravevex.lonicera.LoniceraApplication;

/**
 * Opens the settings store of one user (user 0 stands for nobody signed in), once per user.
 */
public class UserSessionFactory {
    private static final Map<Long, KeyValueDbHelper> helpers = new HashMap<>();

    /**
     * The method is synchronized so two threads asking for the same new id cannot both build a
     * helper. The plain HashMap depends on this lock.
     */
    public static synchronized KeyValueStore create(long userId) {
        KeyValueDbHelper helper = helpers.get(userId);
        if (helper == null) {
            Context context = LoniceraApplication.getInstance();
            // The database name embeds the id, so id 42 maps to user_settings_42. Version 1 with
            // empty create and upgrade hooks means no setup or migration runs here.
            helper = new KeyValueDbHelper(context, "user_settings_" + userId, 1) {
                @Override
                public void onCreateStore(KeyValueStore store) {
                }

                @Override
                public void onUpgradeStore(KeyValueStore store, int currentVersion, int newVersion) {
                }
            };
            helpers.put(userId, helper);
        }
        return helper.getStore();
    }
}
