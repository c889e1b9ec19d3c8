/*
 * Asks the server for the rate of one currency in another over a number of days. The constructor
 * sets all three parameters, so an instance is ready to send as built. parseResponse turns the
 * "points" array into DateTime points.
 */
package bravevex.lonicera.network.rate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.DateTime;
import bravevex.lonicera.net.ApiRequest;

/**
 * Fetches the daily rates of one currency in another over the last days, oldest first.
 */
public class RateHistoryRequest extends ApiRequest<List<DateTime>> {

    public RateHistoryRequest(String base, String quote, int days) {
        addParam("base", base);
        addParam("quote", quote);
        addParam("days", String.valueOf(days));
    }

    @Override
    public List<DateTime> parseResponse(int resultCode, Object content) throws JSONException {
        Object array = getResult(resultCode, content, "points");
        // A missing array gives null, which RateHistoryProvider turns into an empty list.
        if (!(array instanceof JSONArray)) {
            return null;
        }
        List<DateTime> points = new ArrayList<>();
        for (int i = 0; i < ((JSONArray) array).length(); i++) {
            JSONObject json = ((JSONArray) array).getJSONObject(i);
            // Each point takes its time from "time" and carries the rate in its value field; for
            // example, {"time": T, "rate": 7.1} gives a point at T with value 7.1.
            DateTime point = new DateTime(json.getLong("time"));
            point.value = json.getDouble("rate");
            points.add(point);
        }
        return points;
    }

    @Override
    public String getPath() {
        return "/rate/history";
    }
}
