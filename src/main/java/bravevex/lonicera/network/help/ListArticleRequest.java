/*
 * Fetches the help articles of one language and keeps the raw response bytes in the ProfileCache,
 * under a name built from the language. The byte-level parseResponse defers to the inherited
 * parsing and saves the bytes only when a list came back. The JSON-level override turns the
 * "articles" array into HelpArticle objects. getCachedResponse returns the saved bytes only when a
 * cache is set and the policy is NETWORK_PRIOR. Call setLanguage before the cache is read or
 * written, since the cache name uses that field.
 */
package bravevex.lonicera.network.help;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.http.CachePolicy;
import bravevex.lonicera.cache.ProfileCache;
import bravevex.lonicera.model.HelpArticle;
import bravevex.lonicera.net.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the help articles in one language. A successful response is kept in the cache, and with
 * NETWORK_PRIOR the kept one is used when the server cannot be reached.
 */
public class ListArticleRequest extends ApiRequest<List<HelpArticle>> {
    /**
     * Kept apart from the parameter because it also forms the cache name.
     */
    private String language;
    private ProfileCache dataManager;
    private CachePolicy cachePolicy;

    public void setLanguage(String language) {
        this.language = language;
        addParam("language", language);
    }

    public void setDataManager(ProfileCache dataManager) {
        this.dataManager = dataManager;
    }

    public void setCachePolicy(CachePolicy cachePolicy) {
        this.cachePolicy = cachePolicy;
    }

    private String getCacheName() {
        // For example, language "en" gives "help_articles_en", and a null language gives
        // "help_articles_null".
        return "help_articles_" + language;
    }

    @Override
    public byte[] getCachedResponse() {
        // With no cache, or with any other policy, no saved copy is offered.
        if (dataManager == null || cachePolicy != CachePolicy.NETWORK_PRIOR) {
            return null;
        }
        return dataManager.loadBytes(getCacheName());
    }

    @Override
    public List<HelpArticle> parseResponse(int status, byte[] data) throws UnsupportedEncodingException,
            JSONException {
        List<HelpArticle> articles = super.parseResponse(status, data);
        // Saving only a non-null list keeps a response without an articles array from replacing a
        // good cached copy.
        if (articles != null && dataManager != null) {
            dataManager.saveBytes(getCacheName(), data);
        }
        return articles;
    }

    @Override
    public List<HelpArticle> parseResponse(int resultCode, Object content) throws JSONException {
        Object array = getResult(resultCode, content, "articles");
        // A missing or non-array value gives null rather than an empty list.
        if (!(array instanceof JSONArray)) {
            return null;
        }
        List<HelpArticle> articles = new ArrayList<>();
        for (int i = 0; i < ((JSONArray) array).length(); i++) {
            articles.add(HelpArticle.fromJson(((JSONArray) array).getJSONObject(i)));
        }
        return articles;
    }

    @Override
    public String getPath() {
        return "/help/articles";
    }
}
