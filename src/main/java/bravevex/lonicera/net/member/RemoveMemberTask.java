package bravevex.lonicera.net.member;

import bravevex.lonicera.net.ApiRequest;

/**
 * Removes a member from an account book.
 */
public class RemoveMemberTask extends ApiRequest<Void> {

    public void setAccountBookId(String accountBookId) {
        addParam("accountBookId", accountBookId);
    }

    public void setMemberUserId(long memberUserId) {
        // Sent as a decimal string, so 1001 becomes "1001".
        addParam("memberUserId", String.valueOf(memberUserId));
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        return null;
    }

    @Override
    public String getPath() {
        return "/accountbook/removeMember";
    }
}
