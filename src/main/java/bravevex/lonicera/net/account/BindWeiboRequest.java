/*
 * Links a Weibo sign-in to the current user by sending the Weibo access token and open id along
 * with the session token. It reads back the account held under "userAccount".
 */
package bravevex.lonicera.net.account;

import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.net.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds a Weibo account to the signed-in user; the result is the updated account.
 */
public class BindWeiboRequest extends ApiRequest<UserAccount> {

    public void setSessionToken(String token) {
        // Passed to setToken, unlike the access token and open id, which become named parameters.
        setToken(token);
    }

    public void setAccessToken(String accessToken) {
        addParam("accessToken", accessToken);
    }

    public void setOpenId(String openId) {
        addParam("openId", openId);
    }

    @Override
    public UserAccount parseResponse(int resultCode, Object content) throws JSONException {
        Object account = getResult(resultCode, content, "userAccount");
        // Any result that is not a JSONObject, including null, turns into a null account.
        return account instanceof JSONObject ? new UserAccount((JSONObject) account) : null;
    }

    @Override
    public String getPath() {
        return "/account/bindWeibo";
    }
}
