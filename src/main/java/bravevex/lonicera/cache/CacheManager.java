/*
 * Wraps a DiskCache rooted in the app's cache directory as a store for strings and bytes keyed by
 * name, plus a per-user profile slot. Strings are stored as their bytes in the default charset and
 * read back the same way. The profile is saved as JSON under a key built from the current user id,
 * so each user id gets its own entry. Empty values are never written, and an empty or missing
 * entry reads back as null.
 */
package bravevex.lonicera.cache;

import android.text.TextUtils;

import bravevex.android.sdk.cache.DiskCache;
import bravevex.android.sdk.cache.Entry;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.bean.UserProfile;
import bravevex.lonicera.files.CacheFileManager;

import org.json.JSONObject;

public class CacheManager {

    private static final String KEY_USER_PROFILE = "user_profile";


    private LoniceraApplication app;
    private DiskCache cache;

    public CacheManager(LoniceraApplication app) {
        this.app = app;
        // The cache is initialized here in the constructor, before any put or get can run.
        this.cache = new DiskCache(CacheFileManager.getCacheDir(this.app));
        cache.initialize();
    }

    /**
     * 保存用户信息
     *
     * @param profile
     */
    public void setUserProfile(UserProfile profile) {
        if (profile != null) {
            try {
                // The key is the user id, an underscore and user_profile, so user 42 gets
                // 42_user_profile; a serialization failure is printed and nothing is stored.
                put(app.getAppPrefsManager().getUserId() + "_" + KEY_USER_PROFILE, profile.toJSONObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取当前登录用户信息
     *
     * @return
     */
    public UserProfile getUserProfile() {
        UserProfile user = null;
        // Uses the same key shape as setUserProfile, so a profile saved under one user id is not
        // found once the id changes; JSON that fails to parse yields null.
        String jsonBody = get(app.getAppPrefsManager().getUserId() + "_" + KEY_USER_PROFILE);
        if (!TextUtils.isEmpty(jsonBody)) {
            try {
                user = new UserProfile(new JSONObject(jsonBody));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return user;
    }

    public void put(String key, JSONObject jsonBody) {
        if (jsonBody != null) {
            put(key, jsonBody.toString());
        }
    }

    public void put(String key, String jsonBody) {
        if (!TextUtils.isEmpty(jsonBody)) {
            Entry entry = new Entry(key, jsonBody.getBytes());
            cache.put(key, entry);
        }
    }

    public String get(String key) {
        Entry entry = cache.get(key);
        if (entry != null) {
            byte[] jsonBody = entry.getBody();
            if (jsonBody != null && jsonBody.length > 0) {
                return new String(jsonBody);
            }
        }
        return null;
    }

    public void putBytes(String key, byte[] data) {
        if (data != null && data.length > 0) {
            Entry entry = new Entry(key, data);
            cache.put(key, entry);
        }
    }

    public byte[] getBytes(String key) {
        Entry entry = cache.get(key);
        if (entry != null) {
            byte[] data = entry.getBody();
            if (data != null && data.length > 0) {
                return data;
            }
        }
        return null;
    }

    public void remove(String key) {
        cache.remove(key);
    }

    public void clear() {
        cache.clear();
    }

}
