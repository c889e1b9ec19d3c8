package bravevex.lonicera.net.member;

import bravevex.lonicera.net.ApiRequest;

/**
 * Takes the signed-in user out of a shared account book.
 */
public class DeleteAccountBookTask extends ApiRequest<Void> {

    public void setAccountBookId(String accountBookId) {
        addParam("accountBookId", accountBookId);
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        return null;
    }

    @Override
    public String getPath() {
        return "/accountbook/quit";
    }
}
