/*
 * Sets one member's role in an account book. It sends the book id, the member's user id and the
 * role's level as strings, and ignores the reply content.
 */
package bravevex.lonicera.net.member;

import bravevex.lonicera.data.member.MemberRole;
import bravevex.lonicera.net.ApiRequest;

/**
 * Changes a member's role in an account book.
 */
public class ChangeMemberTask extends ApiRequest<Void> {

    public void setAccountBookId(String accountBookId) {
        addParam("accountBookId", accountBookId);
    }

    public void setMemberUserId(long memberUserId) {
        // The long id is sent as its decimal string.
        addParam("memberUserId", String.valueOf(memberUserId));
    }

    public void setRole(MemberRole role) {
        // The role goes out as its numeric level, not its name.
        addParam("role", String.valueOf(role.level));
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        return null;
    }

    @Override
    public String getPath() {
        return "/accountbook/changeMember";
    }
}
