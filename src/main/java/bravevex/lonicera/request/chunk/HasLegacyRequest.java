/*
 * Asks the server by POST whether legacy data exists and returns the answer as a Boolean.
 */
package bravevex.lonicera.request.chunk;

import bravevex.android.sdk.http.Method;
import bravevex.lonicera.request.AuthorizeRequest;

import org.json.JSONObject;

/**
 * 是否有遗留数据
 */
public class HasLegacyRequest extends AuthorizeRequest<Boolean> {

    @Override
    public Boolean createFrom(int resultCode, Object netJSONValue) throws Exception {
        Boolean result = null;
        if (netJSONValue == null || !(netJSONValue instanceof JSONObject)) {
            return result;
        }
        JSONObject jsonObject = (JSONObject) netJSONValue;
        // A JSON object without hasLegacy counts as false, while a missing or non-object reply
        // stays null, so callers see three states.
        result = !jsonObject.has("hasLegacy") ? false : jsonObject.getBoolean("hasLegacy");
        return result;
    }

    @Override
    public String getPath() {
        return "/account_book_chunk/hasLegacy";
    }

    @Override
    public int getMethod() {
        return Method.POST;
    }
}
