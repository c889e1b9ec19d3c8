/*
 * Holds one member of a shared account book together with the user who invited or acted on them,
 * and converts it to and from JSON; AccountBookMemberDao stores that JSON in its content column.
 * fromJson accepts partial objects and fills in defaults. toJson writes every field except
 * syncTime, so syncTime is lost on a round trip.
 */
package bravevex.lonicera.data.member;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账本成员，以及成员变动消息中的操作人
 */
public class AccountBookMember {
    public String id;
    public String bookId;
    public String bookName;
    //成员的用户id、昵称和头像
    public long userId;
    public String nickName;
    public String avatarUri;
    public MemberRole role = MemberRole.MEMBER;
    //操作人（邀请人）的用户id、昵称和头像
    public long operatorId;
    public String operatorName;
    public String logoUri;
    public String inviteCode;
    public long createTime;
    //成员最近一次同步的时间，不保存
    public long syncTime;

    /**
     * 成员的名称
     */
    public String getNickName() {
        return nickName;
    }

    /**
     * 操作人的名称
     */
    public String getName() {
        return operatorName;
    }

    /**
     * Only "bookId" and "userId" are required; the other keys take their defaults when missing.
     */
    public static AccountBookMember fromJson(JSONObject json) throws JSONException {
        AccountBookMember member = new AccountBookMember();
        member.bookId = json.getString("bookId");
        member.userId = json.getLong("userId");
        // Without an "id" key the id is built from book and user, e.g. bookId "b1" and userId 42
        // give "b1:42".
        member.id = json.optString("id", member.bookId + ":" + member.userId);
        // optString gives an empty string for a missing key.
        member.bookName = json.optString("bookName");
        member.nickName = json.optString("nickName");
        member.avatarUri = json.optString("avatarUri");
        // A missing role means MEMBER. A role number that matches no MemberRole level makes
        // fromValue throw IllegalArgumentException, which is not a JSONException.
        member.role = MemberRole.fromValue(json.optInt("role", MemberRole.MEMBER.level));
        member.operatorId = json.optLong("operatorId");
        member.operatorName = json.optString("operatorName");
        member.logoUri = json.optString("logoUri");
        member.inviteCode = json.optString("inviteCode");
        member.createTime = json.optLong("createTime");
        return member;
    }

    public static AccountBookMember fromJson(String json) throws JSONException {
        return fromJson(new JSONObject(json));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // put with a null value removes the key, so null strings are left out. fromJson then reads
        // them back as empty strings, or, for id, as the built default.
        json.put("id", id);
        json.put("bookId", bookId);
        json.put("bookName", bookName);
        json.put("userId", userId);
        json.put("nickName", nickName);
        json.put("avatarUri", avatarUri);
        json.put("role", role.level);
        json.put("operatorId", operatorId);
        json.put("operatorName", operatorName);
        json.put("logoUri", logoUri);
        json.put("inviteCode", inviteCode);
        json.put("createTime", createTime);
        return json;
    }
}
