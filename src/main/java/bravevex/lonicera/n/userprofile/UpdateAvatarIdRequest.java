/*
 * Sends a new avatar id to the profile update endpoint under the "avatarId" parameter. parseEmpty
 * ignores both the status code and the body and returns null.
 */
package bravevex.lonicera.n.userprofile;

import bravevex.lonicera.net.ApiRequest;

public class UpdateAvatarIdRequest extends ApiRequest<Void> {

    @Override
    public Object parseResponse(int statusCode, Object value) {
        return parseEmpty(statusCode, value);
    }

    public Void parseEmpty(int statusCode, Object value) {
        return null;
    }

    @Override
    public String getPath() {
        return "/userprofile/updateAvatarId";
    }

    public void updateAvatarId(String avatarId) {
        addParam("avatarId", avatarId);
    }
}
