/*
 * Loads the list of joinable activities from the /activity/list endpoint. It turns each object in
 * the "activities" array into an AppActivityItem.
 */
package bravevex.lonicera.appactivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.net.ApiRequest;

/**
 * 加载可参加的活动列表
 */
public class ActivityListRequest extends ApiRequest<List<AppActivityItem>> {

    @Override
    public Object parseResponse(int resultCode, Object content) throws JSONException {
        Object array = getResult(resultCode, content, "activities");
        // When the result is missing or not an array, the request yields null, not an empty list.
        if (!(array instanceof JSONArray)) {
            return null;
        }
        List<AppActivityItem> items = new ArrayList<>();
        for (int i = 0; i < ((JSONArray) array).length(); i++) {
            // getJSONObject throws a JSONException if an element is not an object, which ends the
            // whole parse.
            items.add(AppActivityItem.fromJson(((JSONArray) array).getJSONObject(i)));
        }
        return items;
    }

    @Override
    public String getPath() {
        return "/activity/list";
    }
}
