/*
 * Sends only an account book id to the reset endpoint. It returns null, ignoring the reply
 * content.
 */
package bravevex.lonicera.net.data;

import bravevex.lonicera.net.ApiRequest;

/**
 * Clears an online account book's data on the server.
 */
public class ResetTask extends ApiRequest<Void> {

    public void setAccountBookId(String accountBookId) {
        addParam("accountBookId", accountBookId);
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        // Callers learn the outcome from the result code alone.
        return null;
    }

    @Override
    public String getPath() {
        return "/accountbook/reset";
    }
}
