/*
 * Adds an email and a password to the signed-in account and parses the returned "userAccount". No
 * session token is set here, unlike the bind requests in the account package.
 */
package bravevex.lonicera.network.account;

import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.net.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds an email and a password to the signed-in user; the result is the updated account.
 */
public class BindEmailRequest extends ApiRequest<UserAccount> {

    public void setEmail(String email) {
        addParam("email", email);
    }

    /**
     * Sent with the email as a plain named parameter.
     */
    public void setPassword(String password) {
        addParam("password", password);
    }

    @Override
    public UserAccount parseResponse(int resultCode, Object content) throws JSONException {
        Object account = getResult(resultCode, content, "userAccount");
        // Null unless the result is a JSONObject.
        return account instanceof JSONObject ? new UserAccount((JSONObject) account) : null;
    }

    @Override
    public String getPath() {
        return "/account/bindEmail";
    }
}
