/*
 * Sends a birthday to the profile update endpoint as the decimal text of its millisecond value, so
 * 86400000 is sent as "86400000". Any response parses to null.
 */
package bravevex.lonicera.n.userprofile;

import bravevex.lonicera.net.ApiRequest;

public class UpdateBirthdayRequest extends ApiRequest<Void> {
    @Override
    public Object parseResponse(int statusCode, Object value) {
        return parseEmpty(statusCode, value);
    }

    public Void parseEmpty(int statusCode, Object value) {
        return null;
    }

    @Override
    public String getPath() {
        return "/userprofile/updateBirthday";
    }

    public void updateBirthday(long birthdayMillis) {
        addParam("birthday", String.valueOf(birthdayMillis));
    }
}
