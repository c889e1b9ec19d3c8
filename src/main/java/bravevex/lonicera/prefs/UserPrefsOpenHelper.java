/*
 * Opens the personalized Prefs store through PrefsOpenHelper at version 9, named either with the
 * fixed default name or with the given email; onCreate and onUpgrade do nothing.
 */
package bravevex.lonicera.prefs;

import android.content.Context;

import bravevex.android.sdk.prefs.Prefs;
import bravevex.android.sdk.prefs.PrefsOpenHelper;

/**
 * 用户偏好设置管理者（支持升级处理）
 *
 */

public class UserPrefsOpenHelper extends PrefsOpenHelper {
	/**
	 * Passed to PrefsOpenHelper by both constructors.
	 */
	private static final int PERSONALIZED_PREFS_VERSION = 9;
	private static final String DEFAULT_PERSONALIZED_PREFS_NAME = "lonicera.personalized";

	/**
	 * 得到默认的设置名称
	 */
	public static String getDefaultPersonalizedPrefsName() {
		return DEFAULT_PERSONALIZED_PREFS_NAME;
	}

	public static String getUserPersonalizedPrefsName(long userId) {
		// A user ID of 42 gives "42.personalized"; the email constructor does not use this name.
		return userId + ".personalized";
	}

	public UserPrefsOpenHelper(Context context) {
		super(context, DEFAULT_PERSONALIZED_PREFS_NAME, PERSONALIZED_PREFS_VERSION);
	}

	public UserPrefsOpenHelper(Context context, String userEmail) {
		super(context, userEmail, PERSONALIZED_PREFS_VERSION);
	}
	
	@Override
	public void onCreate(Prefs prefs) {
	}

	@Override
	public void onUpgrade(Prefs prefs, int oldVersion, int newVersion) {
	}
}
