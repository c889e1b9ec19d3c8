/*
 * Sends the "inaword" text to the profile update endpoint through updateInaword. parseEmpty
 * ignores the status code and the body and always returns null.
 */
package bravevex.lonicera.n.userprofile;

import bravevex.lonicera.net.ApiRequest;

public class UpdateInawordRequest extends ApiRequest<Void> {

    @Override
    public Object parseResponse(int statusCode, Object value) {
        return parseEmpty(statusCode, value);
    }

    public Void parseEmpty(int statusCode, Object value) {
        return null;
    }

    @Override
    public String getPath() {
        return "/userprofile/updateInaword";
    }

    public void updateInaword(String inaword) {
        addParam("inaword", inaword);
    }
}
