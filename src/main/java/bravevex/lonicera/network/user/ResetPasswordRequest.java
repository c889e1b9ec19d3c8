package bravevex.lonicera.network.user;

import bravevex.lonicera.net.ApiRequest;

/**
 * Sets a new password for an email, with the check code mailed to it.
 */
public class ResetPasswordRequest extends ApiRequest<Void> {

    public void setEmail(String email) {
        addParam("email", email);
    }

    public void setCheckCode(String checkCode) {
        addParam("checkCode", checkCode);
    }

    public void setPassword(String password) {
        addParam("password", password);
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        return null;
    }

    @Override
    public String getPath() {
        return "/user/resetPassword";
    }
}
