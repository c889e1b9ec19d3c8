/*
 * Builds the call that joins an account book: each setter stores one request parameter, and a
 * successful call carries no result, so parsing always yields null.
 */
package bravevex.lonicera.network.book;

import bravevex.lonicera.net.ApiRequest;

/**
 * Joins an account book with an invite code.
 */
public class AcceptInviteRequest extends ApiRequest<Void> {

    public void setBookId(String bookId) {
        addParam("accountBookId", bookId);
    }

    public void setSilent(boolean silent) {
        // The flag goes out as the text "true" or "false", as String.valueOf gives it.
        addParam("silent", String.valueOf(silent));
    }

    public void setInviteCode(String inviteCode) {
        addParam("inviteCode", inviteCode);
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        return null;
    }

    @Override
    public String getPath() {
        return "/accountbook/acceptInvite";
    }
}
