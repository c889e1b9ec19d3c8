/*
 * Stores named strings, JSON text and byte arrays as entries of a DiskCache rooted in the app's
 * cache directory, and keeps the current user's profile there as JSON under a per-user key. Empty
 * values are never written, and an entry with an empty body reads back as null. So for callers,
 * "absent" and "empty" look the same.
 */
package bravevex.lonicera.cache;

import android.text.TextUtils;

import bravevex.android.sdk.cache.Entry;
import bravevex.android.sdk.cache.DiskCache;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.files.CacheFileManager;
import bravevex.lonicera.model.UserProfile;

import org.json.JSONObject;

public class ProfileCache {
	private LoniceraApplication app;
	private DiskCache cache;

	public ProfileCache(LoniceraApplication app) {
		this.app = app;
		cache = new DiskCache(CacheFileManager.getCacheDir(app));
		// initialize() is called once here, before any get or put made by the methods below.
		cache.initialize();
	}

	/**
	 * Returns null both for a missing key and for an entry with a null or zero-length body. The
	 * bytes are decoded with the platform default charset, the same one saveString encodes with.
	 */
	public String loadString(String name) {
		Entry entry = cache.get(name);
		if (entry == null) return null;
		byte[] data = entry.getBody();
		if (data != null && data.length > 0) {
			return new String(data);
		}
		return null;
	}

	public UserProfile loadUserProfile() {
		// The key is per user: a user id of 42 gives "42_user_profile", so after a user switch a
		// different entry is read.
		String name = app.getPreferences().getUserId() + "_user_profile";
		String userProfile = loadString(name);
		if (TextUtils.isEmpty(userProfile)) return null;
		// Malformed JSON or a failing UserProfile constructor is printed and turned into null, the
		// same result as a missing profile.
		try {
			return new UserProfile(new JSONObject(userProfile));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Null or empty values return before put, so an entry already stored under this name stays
	 * unchanged rather than being cleared.
	 */
	public void saveString(String name, String value) {
		if (TextUtils.isEmpty(value)) return;
		Entry e = new Entry(name, value.getBytes());
		cache.put(name, e);
	}
	
	public void saveJson(String name, JSONObject json) {
		if (json == null) return;
		saveString(name, json.toString());
	}

	public void saveBytes(String name, byte[] value) {
		if (value == null || value.length <= 0) return;
		Entry e = new Entry(name, value);
		cache.put(name, e);
	}

	public void saveUserProfile(UserProfile userProfile) {
		if (userProfile == null) return;
		try {
			// Uses the same key format as loadUserProfile; if toJson throws, the exception is
			// printed and nothing is stored.
			saveJson(app.getPreferences().getUserId() + "_user_profile", userProfile.toJson());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public byte[] loadBytes(String name) {
		Entry entry = cache.get(name);
		if (entry == null) return null;
		byte[] data = entry.getBody();
		if (data != null && data.length > 0) return data;
		return null;
	}

}
