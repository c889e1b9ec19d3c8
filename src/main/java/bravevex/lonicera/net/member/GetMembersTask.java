/*
 * Fetches the members of one account book and builds an AccountBookMember from each object in the
 * "members" array.
 */
package bravevex.lonicera.net.member;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.data.member.AccountBookMember;
import bravevex.lonicera.net.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the members of an account book.
 */
public class GetMembersTask extends ApiRequest<List<AccountBookMember>> {

    public void setAccountBookId(String accountBookId) {
        addParam("accountBookId", accountBookId);
    }

    @Override
    public List<AccountBookMember> parseResponse(int resultCode, Object content) throws JSONException {
        Object array = getResult(resultCode, content, "members");
        // A missing or non-array result gives null. An empty array gives an empty list.
        if (!(array instanceof JSONArray)) {
            return null;
        }
        List<AccountBookMember> members = new ArrayList<>();
        // Each element must be a JSON object; otherwise getJSONObject throws JSONException and the
        // whole list is lost.
        for (int i = 0; i < ((JSONArray) array).length(); i++) {
            members.add(AccountBookMember.fromJson(((JSONArray) array).getJSONObject(i)));
        }
        return members;
    }

    @Override
    public String getPath() {
        return "/accountbook/members";
    }
}
