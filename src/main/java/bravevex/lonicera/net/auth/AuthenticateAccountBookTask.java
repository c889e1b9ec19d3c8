/*
 * Sends a login name and a password to the authenticate endpoint. It returns no content, so
 * success shows only in the result code.
 */
package bravevex.lonicera.net.auth;

import bravevex.lonicera.net.ApiRequest;

/**
 * Checks the signed-in user's password.
 */
public class AuthenticateAccountBookTask extends ApiRequest<Void> {

    public void setLoginName(String loginName) {
        addParam("loginName", loginName);
    }

    public void setPassword(String password) {
        addParam("password", password);
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        // The reply content is not parsed.
        return null;
    }

    @Override
    public String getPath() {
        return "/account/authenticate";
    }
}
