package bravevex.lonicera.net;

import bravevex.android.sdk.http.JsonRequest;
import bravevex.android.sdk.http.ResultCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the app's server. A signed-in user's requests send the user id and the session
 * token; parseResponse turns the envelope's resultCode and content into the result. The server
 * puts each result in content under a name, e.g. {"userAccount": {...}}.
 */
public abstract class ApiRequest<T> extends JsonRequest<T> {

    public abstract Object parseResponse(int resultCode, Object content) throws JSONException;

    @SuppressWarnings("unchecked")
    @Override
    public T parseContent(int resultCode, Object content) throws JSONException {
        return (T) parseResponse(resultCode, content);
    }

    public void setUserId(long userId) {
        addParam("userId", String.valueOf(userId));
    }

    public void setToken(String token) {
        addParam("token", token);
    }

    /**
     * The value stored under name in a successful response's content, or null.
     */
    protected static Object getResult(int resultCode, Object content, String name) throws JSONException {
        if (resultCode != ResultCode.RC_OK || !(content instanceof JSONObject) || !((JSONObject) content).has(name)) {
            return null;
        }
        return ((JSONObject) content).get(name);
    }
}
