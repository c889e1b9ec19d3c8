/*
 * Sends a nickname as the "nickname" parameter of the profile update endpoint. parseEmpty ignores
 * the status code and the body and always returns null.
 */
package bravevex.lonicera.n.userprofile;

import bravevex.lonicera.net.ApiRequest;

public class UpdateNicknameRequest extends ApiRequest<Void> {

    @Override
    public Object parseResponse(int statusCode, Object value) {
        return parseEmpty(statusCode, value);
    }

    public Void parseEmpty(int statusCode, Object value) {
        return null;
    }

    @Override
    public String getPath() {
        return "/userprofile/updateNickname";
    }

    public void updateNickname(String nickname) {
        addParam("nickname", nickname);
    }

}
