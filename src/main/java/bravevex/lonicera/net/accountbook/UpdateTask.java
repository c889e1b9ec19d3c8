/*
 * Turns an AccountBook into a JSON string and sends it with the device id to the update endpoint.
 * The reply body is not read.
 */
package bravevex.lonicera.net.accountbook;

import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.net.ApiRequest;

import org.json.JSONException;

/**
 * Saves an online account book's changes on the server.
 */
public class UpdateTask extends ApiRequest<Void> {

    public void setAccountBook(AccountBook accountBook) {
        // A JSONException from toJson is rethrown as an unchecked IllegalArgumentException, so
        // callers of this setter need no checked-exception handling.
        try {
            addParam("accountBook", accountBook.toJson().toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setDeviceId(String deviceId) {
        addParam("deviceId", deviceId);
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        // The content is ignored and null is returned whatever the code; callers judge the outcome
        // by the result code.
        return null;
    }

    @Override
    public String getPath() {
        return "/accountbook/update";
    }
}
