/*
 * Loads the account icon catalog from the account_icon.json asset into static fields and serves
 * it. getAll returns the list, getDefault returns the entry whose icon is ac_default, and
 * findByName picks an icon for a given name. Every public method calls ensureLoaded first, which
 * reloads the catalog while the list is empty or no default was found. Read and parse failures are
 * printed and give an empty or partial list instead of an exception.
 */
package bravevex.lonicera.model;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.util.FileIoUtils;
import bravevex.lonicera.util.LocaleUtils2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 账户图标
 */
public class AccountIcons {
	
	private static List<AccountIcon> cache;
	
	private static AccountIcon defaultIcon;
	
	public static List<AccountIcon> getAll() {
		ensureLoaded();
		return cache;
	}
	
	public static AccountIcon findByName(String name) {
		ensureLoaded();
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		
		// The lookup makes three passes in catalog order: an exact match on either name, then
		// either name containing the query, then the best similarity score. The first hit of each
		// pass wins.
		for (AccountIcon icon : cache) {
			if (icon.name.equals(name) || icon.nameEn.equals(name)) {
				return icon;
			}
		}
		
		for (AccountIcon icon : cache) {
			if (icon.name.contains(name) ||icon.nameEn.contains(name)) {
				return icon;
			}
		}
		
		int maxScore = 0;
		for (AccountIcon icon : cache) {
			// Scores are written onto the shared cached icons, so each call overwrites the scores
			// of the previous one.
			icon.matchScore = Math.max(lib.text.match.StringSimilarity.score(icon.name, name), lib.text.match.StringSimilarity.score(icon.nameEn, name));
			maxScore = Math.max(maxScore, icon.matchScore);
		}
		// A best score of 0 means nothing matched, so null is returned rather than the first icon.
		if (maxScore == 0) {
			return null;
		}
		
		for (AccountIcon icon : cache) {
			if (icon.matchScore == maxScore) {
				return icon;
			}
		}
		return null;
	}

	private static List<AccountIcon> parseIcons(String json) {
		List<AccountIcon> list = new ArrayList<AccountIcon>();
		LoniceraApplication app = LoniceraApplication.getInstance();
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject iconObject = jsonArray.getJSONObject(i);
				AccountIcon accountIcon = new AccountIcon();
				accountIcon.name = iconObject.getString("name");
				accountIcon.nameEn = iconObject.getString("name_en");
				accountIcon.iconName = iconObject.getString("icon");
				// Looks the drawable up by name in the app package; getIdentifier gives 0 when no
				// such drawable exists.
				accountIcon.iconResId = app.getResources().getIdentifier(accountIcon.iconName, "drawable", "bravevex.lonicera");
				list.add(accountIcon);

				if (accountIcon.iconName.equals("ac_default")) {
					defaultIcon = accountIcon;
				}
			}
        } catch (Exception e) {
			// Any parse error ends the loop and keeps the icons parsed before it.
			e.printStackTrace();
		}
		return list;
	}
	
	public static AccountIcon getDefault() {
		ensureLoaded();
		return defaultIcon;
	}
	
	private static void ensureLoaded() {
		// If the asset has no ac_default entry, the file is read and parsed again on every call.
		if (cache == null || cache.isEmpty() || defaultIcon == null) {
			cache = loadFromAssets();
		}
	}
	
	private static List<AccountIcon> loadFromAssets() {
		String json = null;
		InputStream is;
		try {
			is = LoniceraApplication.getInstance().getAssets().open("account_icon.json");
			// If opening or reading fails, json stays null and the catch in parseIcons turns that
			// into an empty list.
			json = FileIoUtils.readText(is, "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return parseIcons(json);
	}
	
	public static class AccountIcon implements Serializable {
		public String name;
		public String nameEn;
		public String iconName;
		public int iconResId;
		/**
		 * Working value that findByName writes during its similarity pass.
		 */
		public int matchScore;
		
		public String getLocalizedName() {
			// Chinese locales get name; all others get nameEn.
			if (LocaleUtils2.isChineseLocale(LoniceraApplication.getInstance())) {
				return name;
			}
			return nameEn;
		}
	}
	
}
