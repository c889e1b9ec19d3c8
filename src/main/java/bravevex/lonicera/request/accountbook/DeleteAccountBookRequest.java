/*
 * Sends a POST that deletes one account book by id; the caller sets the id and the authorization
 * fields, and the reply always parses to null.
 */
package bravevex.lonicera.request.accountbook;

import bravevex.android.sdk.http.Method;
import bravevex.lonicera.request.AuthorizeRequest;

/**
 * 删除指定ID的帐本
 */
public class DeleteAccountBookRequest extends AuthorizeRequest<Void> {
    /**
     * 帐本ID
     */
    public void setId(String id) {
        addParam("id", id);
    }

    @Override
    public Void createFrom(int resultCode, Object netJSONValue) throws Exception {
        return null;
    }

    @Override
    public int getMethod() {
        return Method.POST;
    }

    @Override
    public String getPath() {
        return "/account_book/delete";
    }
}
