/*
 * Removes the Qq link, sending the session token and the password. It reads the updated account
 * from "userAccount".
 */
package bravevex.lonicera.net.account;

import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.net.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unbinds the Qq account after checking the password; the result is the updated account.
 */
public class UnbindQqRequest extends ApiRequest<UserAccount> {

    public void setSessionToken(String token) {
        // The token goes to setToken; only the password is added with addParam.
        setToken(token);
    }

    public void setPassword(String password) {
        addParam("password", password);
    }

    @Override
    public UserAccount parseResponse(int resultCode, Object content) throws JSONException {
        Object account = getResult(resultCode, content, "userAccount");
        // A result that is not a JSONObject yields null.
        return account instanceof JSONObject ? new UserAccount((JSONObject) account) : null;
    }

    @Override
    public String getPath() {
        return "/account/unbindQq";
    }
}
