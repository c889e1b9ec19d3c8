package bravevex.lonicera.network.user;

import bravevex.lonicera.net.ApiRequest;

/**
 * Mails a check code to a registered email, for resetting its password.
 */
public class SendCheckCodeRequest extends ApiRequest<Void> {

    public void setEmail(String email) {
        addParam("email", email);
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        return null;
    }

    @Override
    public String getPath() {
        return "/user/sendCheckCode";
    }
}
