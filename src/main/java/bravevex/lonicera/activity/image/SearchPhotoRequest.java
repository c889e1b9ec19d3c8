/*
 * Runs the same request as PhotoListRequest against the search path, adding the keywords to the
 * shared query map.
 */
package bravevex.lonicera.activity.image;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * 按关键字搜索 Unsplash 图库的照片
 */
public class SearchPhotoRequest extends PhotoListRequest {

    public SearchPhotoRequest setQuery(String query) {
        // The query takes its place in the URL in call order, after the paging parameters if
        // setPage ran first.
        this.query.put("query", query);
        return this;
    }

    @Override
    public String getPath() {
        return "/search/photos";
    }

    @Override
    public Object parseResponse(int status, byte[] data) throws JSONException {
        if (status != 200) {
            return null;
        }
        // Search replies wrap the photo array in a results field, not the bare array of the list
        // endpoint.
        return parsePhotos(new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("results"));
    }
}
