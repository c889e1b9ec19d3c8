/*
 * Registration request that sends email and password to /user/register. An RC_OK JSON reply is
 * parsed into a User, and any other reply gives null.
 */
package bravevex.lonicera.data.request.user;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.User;
import bravevex.lonicera.data.request.ParseUtils;
import bravevex.lonicera.data.request.YouBoheRequest;

import org.json.JSONObject;

/**
 * 注册请求
 */
public class RegisterRequest extends YouBoheRequest<User> {

    public void setEmail(String email) {
        addParam("email", email);
    }

    public void setPassword(String password) {
        addParam("password", password);
    }

    @Override
    public String getPath() {
        return "/user/register";
    }

    @Override
    public User createFrom(int resultCode, Object data) throws Exception {
        User user = null;
        // Any other result code or non-JSON data leaves user null, which is the sole failure
        // signal returned.
        if (resultCode == ResultCode.RC_OK && data != null && data instanceof JSONObject) {
            user = ParseUtils.parseUser((JSONObject) data);
        }
        return user;
    }

}
