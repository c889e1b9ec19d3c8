/*
 * Keeps a most-recent-first list of search keywords as a JSON array string in one private
 * SharedPreferences entry. A synchronized singleton bound to the application context serves every
 * caller. add and remove each read the whole list, change it and write it back.
 */
package bravevex.lonicera.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索关键字的历史，最近的在前，保存在 SharedPreferences 中
 */
public class KeywordManager {
    private static final String PREFS_NAME = "search_keywords";
    private static final String KEY_KEYWORDS = "keywords";

    private static KeywordManager instance;

    private final SharedPreferences prefs;

    private KeywordManager(Context context) {
        // Using the application context keeps the singleton from holding on to the caller's
        // activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized KeywordManager getInstance(Context context) {
        if (instance == null) {
            instance = new KeywordManager(context);
        }
        return instance;
    }

    public synchronized List<String> getKeywords() {
        List<String> keywords = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_KEYWORDS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                keywords.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keywords;
    }

    /**
     * 放到最前面，已有的同一个关键字移到最前面
     */
    public synchronized void add(String keyword) {
        List<String> keywords = getKeywords();
        // Removing the first equal entry before inserting moves a repeat to the front: adding b to
        // [a, b, c] gives [b, a, c].
        keywords.remove(keyword);
        keywords.add(0, keyword);
        prefs.edit().putString(KEY_KEYWORDS, new JSONArray(keywords).toString()).apply();
    }

    public synchronized void remove(String keyword) {
        List<String> keywords = getKeywords();
        if (keywords.remove(keyword)) {
            prefs.edit().putString(KEY_KEYWORDS, new JSONArray(keywords).toString()).apply();
        }
    }
}
