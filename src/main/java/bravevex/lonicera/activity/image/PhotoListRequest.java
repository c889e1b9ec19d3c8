/*
 * Builds a GET request for one page of Unsplash photos and parses the JSON reply into a List of
 * Photo. setPage fills the query map, getUrl appends that map to the Task URL, and getHeaders adds
 * a Client-ID authorization read from a system property on each request. SearchPhotoRequest reuses
 * the query map, the URL building and parsePhotos with a different path and reply shape.
 */
package bravevex.lonicera.activity.image;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.http.Method;
import bravevex.android.sdk.http.Task;

/**
 * Unsplash 图库的最新照片，每页 20 张。图库地址取自系统属性 lonicera.unsplash.url，访问密钥取自
 * lonicera.unsplash.key
 */
public class PhotoListRequest extends Task<Object> {
    public static final String URL_PROPERTY = "lonicera.unsplash.url";
    public static final String KEY_PROPERTY = "lonicera.unsplash.key";

    /**
     * 查询参数，放在网址中
     */
    protected final Map<String, String> query = new LinkedHashMap<>();

    public PhotoListRequest setPage(int page) {
        query.put("page", String.valueOf(page));
        // per_page is always 20 when a page is set; if setPage is never called, neither parameter
        // is sent.
        query.put("per_page", "20");
        return this;
    }

    @Override
    public String getUrl() {
        // Parameters follow the LinkedHashMap's insertion order, with values URL-encoded as UTF-8
        // and keys left as they are; page 2 ends the URL in ?page=2&per_page=20.
        StringBuilder url = new StringBuilder(super.getUrl());
        try {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                // The first parameter gets a question mark and later ones an ampersand, and a base
                // URL that already contains a question mark gets an ampersand from the start.
                url.append(url.indexOf("?") < 0 ? '?' : '&').append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "utf-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected to run.
            throw new IllegalStateException(e);
        }
        return url.toString();
    }

    @Override
    public String getBaseUrl() {
        // Falls back to the public Unsplash API host when the property is unset.
        return System.getProperty(URL_PROPERTY, "https://api.unsplash.com");
    }

    @Override
    public String getPath() {
        return "/photos";
    }

    @Override
    public int getMethod() {
        return Method.GET;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        // The key property is read on every request, so changing it takes effect on the next one.
        headers.put("Authorization", "Client-ID " + System.getProperty(KEY_PROPERTY, ""));
        return headers;
    }

    /**
     * 照片列表；状态不是 200 时返回 null
     */
    @Override
    public Object parseResponse(int status, byte[] data) throws JSONException {
        // Any status other than 200 gives null without reading the body.
        if (status != 200) {
            return null;
        }
        // The body is decoded as UTF-8 and must be a JSON array; anything else throws
        // JSONException.
        return parsePhotos(new JSONArray(new String(data, StandardCharsets.UTF_8)));
    }

    static List<Photo> parsePhotos(JSONArray array) throws JSONException {
        List<Photo> photos = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Photo photo = new Photo();
            // The user, urls and links objects and the small, regular and download_location fields
            // are required and throw JSONException when missing; the name and html fields fall
            // back to empty strings.
            photo.title = json.getJSONObject("user").optString("name");
            photo.thumbUrl = json.getJSONObject("urls").getString("small");
            photo.imageUrl = json.getJSONObject("urls").getString("regular");
            photo.downloadUrl = json.getJSONObject("links").getString("download_location");
            photo.link = json.getJSONObject("links").optString("html");
            // Photos without a color get a light grey.
            photo.backgroundColor = json.optString("color", "#CCCCCC");
            photos.add(photo);
        }
        return photos;
    }
}
