package bravevex.lonicera.network.book;

import bravevex.lonicera.net.ApiRequest;

/**
 * Invites the user with an email into an account book; the invitee gets an invite message.
 */
public class InviteMemberRequest extends ApiRequest<Void> {

    public void setBookId(String bookId) {
        addParam("accountBookId", bookId);
    }

    public void setEmail(String email) {
        addParam("email", email);
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        return null;
    }

    @Override
    public String getPath() {
        return "/accountbook/invite";
    }
}
