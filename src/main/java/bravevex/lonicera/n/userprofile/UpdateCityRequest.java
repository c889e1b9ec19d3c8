/*
 * Sends a city name as the "city" parameter of the profile update endpoint. parseEmpty ignores the
 * status code and the body and always returns null.
 */
package bravevex.lonicera.n.userprofile;

import bravevex.lonicera.net.ApiRequest;

public class UpdateCityRequest extends ApiRequest<Void> {

    @Override
    public Object parseResponse(int statusCode, Object value) {
        return parseEmpty(statusCode, value);
    }

    public Void parseEmpty(int statusCode, Object value) {
        return null;
    }

    @Override
    public String getPath() {
        return "/userprofile/updateCity";
    }

    public void updateCity(String city) {
        addParam("city", city);
    }

}
