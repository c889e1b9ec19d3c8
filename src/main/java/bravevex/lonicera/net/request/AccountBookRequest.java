package bravevex.lonicera.net.request;

import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.net.ApiRequest;

import org.json.JSONException;

/**
 * Creates an online account book on the server. Code 451 means its id is taken.
 */
public class AccountBookRequest extends ApiRequest<Void> {

    public void setAccountBook(AccountBook accountBook) {
        try {
            addParam("accountBook", accountBook.toJson().toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        return null;
    }

    @Override
    public String getPath() {
        return "/accountbook/add";
    }
}
