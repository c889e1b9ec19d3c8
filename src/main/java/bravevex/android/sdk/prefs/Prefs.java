package bravevex.android.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named settings file with a version number, kept in the app's SharedPreferences.
 * {@link PrefsOpenHelper} opens it and runs the create and upgrade steps.
 */
public class Prefs {

    /**
     * The version is stored beside the values under this key; 0 means the prefs were never created.
     */
    private static final String KEY_VERSION = "__prefs_version";

    private final SharedPreferences preferences;

    public Prefs(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getVersion() {
        return preferences.getInt(KEY_VERSION, 0);
    }

    public void setVersion(int version) {
        preferences.edit().putInt(KEY_VERSION, version).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    /**
     * Removes every value, the version included.
     */
    public void clear() {
        preferences.edit().clear().commit();
    }
}
