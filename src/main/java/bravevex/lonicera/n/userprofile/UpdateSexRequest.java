/*
 * Sends a gender to the profile update endpoint as the decimal text of Gender.code, under the
 * "sex" parameter. Any response parses to null.
 */
package bravevex.lonicera.n.userprofile;

import bravevex.lonicera.model.Gender;
import bravevex.lonicera.net.ApiRequest;

public class UpdateSexRequest extends ApiRequest<Void> {
    @Override
    public Object parseResponse(int statusCode, Object value) {
        return parseEmpty(statusCode, value);
    }

    public void updateSex(Gender gender) {
        // A null gender throws NullPointerException here, before any parameter is added.
        addParam("sex", String.valueOf(gender.code));
    }

    public Void parseEmpty(int statusCode, Object value) {
        return null;
    }

    @Override
    public String getPath() {
        return "/userprofile/updateSex";
    }
}
