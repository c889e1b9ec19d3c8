/*
 * Sends the open id, access token and secret to the Weibo login endpoint, one parameter per
 * setter. A "userAccount" object in the result becomes the returned UserAccount.
 */
package bravevex.lonicera.network.user;

import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.net.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with an authorized Weibo account; the result is the signed-in account.
 */
public class WeiboLoginRequest extends ApiRequest<UserAccount> {

    public void setOpenId(String openId) {
        addParam("openId", openId);
    }

    public void setAccessToken(String accessToken) {
        addParam("accessToken", accessToken);
    }

    public void setSecret(String secret) {
        addParam("secret", secret);
    }

    @Override
    public UserAccount parseResponse(int resultCode, Object content) throws JSONException {
        // A missing key or any value that is not a JSON object gives null rather than an
        // exception.
        Object account = getResult(resultCode, content, "userAccount");
        return account instanceof JSONObject ? new UserAccount((JSONObject) account) : null;
    }

    @Override
    public String getPath() {
        return "/user/weiboLogin";
    }
}
