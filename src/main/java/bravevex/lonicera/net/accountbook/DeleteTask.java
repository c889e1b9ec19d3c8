package bravevex.lonicera.net.accountbook;

import bravevex.lonicera.net.ApiRequest;

/**
 * Deletes an account book on the server with all its members and data.
 */
public class DeleteTask extends ApiRequest<Void> {

    public void setAccountBookId(String accountBookId) {
        addParam("accountBookId", accountBookId);
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        return null;
    }

    @Override
    public String getPath() {
        return "/accountbook/delete";
    }
}
