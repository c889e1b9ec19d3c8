/*
 * Sends an email and its check code to be checked. The response body carries nothing, so parsing
 * always returns null.
 */
package bravevex.lonicera.network.user;

import bravevex.lonicera.net.ApiRequest;

/**
 * Checks a check code mailed to an email.
 */
public class VerifyCheckCodeRequest extends ApiRequest<Void> {

    public void setEmail(String email) {
        addParam("email", email);
    }

    public void setCheckCode(String checkCode) {
        addParam("checkCode", checkCode);
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        return null;
    }

    @Override
    public String getPath() {
        return "/user/verifyCheckCode";
    }
}
