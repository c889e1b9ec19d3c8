/*
 * Registers with an email, a password and a device id, all sent as plain parameters. Unlike the
 * bind requests, no session token is set, since no user is signed in yet.
 */
package bravevex.lonicera.net.account;

import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.net.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new account with an email and a password; the result is the signed-in account.
 */
public class SignupRequest extends ApiRequest<UserAccount> {

    public void setEmail(String email) {
        addParam("email", email);
    }

    public void setPassword(String password) {
        addParam("password", password);
    }

    public void setDeviceId(String deviceId) {
        // The device id goes with the other sign-up parameters.
        addParam("deviceId", deviceId);
    }

    @Override
    public UserAccount parseResponse(int resultCode, Object content) throws JSONException {
        Object account = getResult(resultCode, content, "userAccount");
        // The new account is built only when "userAccount" is a JSONObject; otherwise the result
        // is null.
        return account instanceof JSONObject ? new UserAccount((JSONObject) account) : null;
    }

    @Override
    public String getPath() {
        return "/user/signup";
    }
}
