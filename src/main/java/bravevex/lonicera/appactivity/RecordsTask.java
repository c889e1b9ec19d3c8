/*
 * Loads the current user's activity records from the /activity/records endpoint. It turns each
 * object in the "records" array into an AppActivityRecord.
 */
package bravevex.lonicera.appactivity;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.net.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 加载当前用户参加活动的记录
 */
public class RecordsTask extends ApiRequest<List<AppActivityRecord>> {

    @Override
    public Object parseResponse(int resultCode, Object content) throws JSONException {
        Object array = getResult(resultCode, content, "records");
        // When the result is missing or not an array, the request yields null, not an empty list.
        if (!(array instanceof JSONArray)) {
            return null;
        }
        List<AppActivityRecord> records = new ArrayList<>();
        for (int i = 0; i < ((JSONArray) array).length(); i++) {
            // getJSONObject throws a JSONException if an element is not an object, so one bad
            // entry fails the whole list.
            records.add(AppActivityRecord.fromJson(((JSONArray) array).getJSONObject(i)));
        }
        return records;
    }

    @Override
    public String getPath() {
        return "/activity/records";
    }
}
