package bravevex.lonicera.network.account;

import bravevex.lonicera.net.ApiRequest;

/**
 * Ends one of the signed-in user's login sessions, named by its token.
 */
public class LogoutSessionRequest extends ApiRequest<Void> {

    public void setSessionToken(String sessionToken) {
        addParam("sessionToken", sessionToken);
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        return null;
    }

    @Override
    public String getPath() {
        return "/account/logoutSession";
    }
}
