/*
 * Fetches the latest rates and turns each object in the "quotes" array into a RateQuote of base
 * code, quote code and rate; a missing array gives null. The class adds no parameters of its own.
 */
package bravevex.lonicera.network.rate;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.RateQuote;
import bravevex.lonicera.net.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the latest exchange rates, as quotes of one base currency.
 */
public class ExchangeRateRequest extends ApiRequest<List<RateQuote>> {

    public ExchangeRateRequest(Context context) {
    }

    @Override
    public List<RateQuote> parseResponse(int resultCode, Object content) throws JSONException {
        Object array = getResult(resultCode, content, "quotes");
        if (!(array instanceof JSONArray)) {
            return null;
        }
        List<RateQuote> quotes = new ArrayList<>();
        for (int i = 0; i < ((JSONArray) array).length(); i++) {
            JSONObject json = ((JSONArray) array).getJSONObject(i);
            // An object lacking base, quote or rate throws JSONException, so one bad entry fails
            // the whole list.
            quotes.add(new RateQuote(json.getString("base"), json.getString("quote"), json.getDouble("rate")));
        }
        return quotes;
    }

    @Override
    public String getPath() {
        return "/rate/latest";
    }
}
