/*
 * Takes no parameters. It reads the "sessions" array and builds a LoginSession from each object,
 * in the order given.
 */
package bravevex.lonicera.network.account;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.LoginSession;
import bravevex.lonicera.net.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the signed-in user's login sessions.
 */
public class LoginSessionsRequest extends ApiRequest<List<LoginSession>> {

    @Override
    public List<LoginSession> parseResponse(int resultCode, Object content) throws JSONException {
        Object array = getResult(resultCode, content, "sessions");
        // Null when "sessions" is missing or not an array. An empty array gives an empty list.
        if (!(array instanceof JSONArray)) {
            return null;
        }
        List<LoginSession> sessions = new ArrayList<>();
        for (int i = 0; i < ((JSONArray) array).length(); i++) {
            // A non-object element makes getJSONObject throw JSONException, which fails the whole
            // parse.
            sessions.add(new LoginSession(((JSONArray) array).getJSONObject(i)));
        }
        return sessions;
    }

    @Override
    public String getPath() {
        return "/account/sessions";
    }
}
