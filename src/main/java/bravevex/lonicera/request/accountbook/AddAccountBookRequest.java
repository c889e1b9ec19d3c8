/*
 * Sends a POST that adds an account book, carrying the whole book serialized as JSON text in one
 * parameter; the reply body is ignored.
 */
package bravevex.lonicera.request.accountbook;

import bravevex.android.sdk.http.Method;
import bravevex.lonicera.db.accountbook.AccountBook;
import bravevex.lonicera.request.AuthorizeRequest;

import org.json.JSONException;

/**
 * 添加帐本请求
 */
public class AddAccountBookRequest extends AuthorizeRequest<Void> {
    public void setAccountBook(AccountBook accountBook) {
        // If serialization throws, the stack trace is printed and no book parameter is added, so
        // the request can still be sent without it.
        try {
            addParam("book", accountBook.toJSONObject().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
        return "/account_book/add";
    }
}
