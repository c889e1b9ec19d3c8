/*
 * Fetches the account books stored on the server by POST and turns the reply's array into a list
 * of AccountBook objects, with null for any reply that cannot be read.
 */
package bravevex.lonicera.request.accountbook;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.http.Method;
import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.db.accountbook.AccountBook;
import bravevex.lonicera.request.AuthorizeRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取服务器上的帐本列表
 */
public class GetAccountBooksRequest extends AuthorizeRequest<List<AccountBook>> {
    @Override
    public List<AccountBook> createFrom(int resultCode, Object netJSONValue) throws Exception {
        List<AccountBook> result = null;
        // Null covers a non-OK result code, an empty reply and a reply that is not a JSON object.
        if (resultCode != ResultCode.RC_OK || netJSONValue == null || !(netJSONValue instanceof JSONObject)) {
            return result;
        }

        JSONObject jsonObject = (JSONObject) netJSONValue;
        if (!jsonObject.has("accountBooks")) {
            return result;
        }

        JSONArray array = jsonObject.getJSONArray("accountBooks");
        // An empty array yields an empty list, not null, so null only means failure or a missing
        // accountBooks key.
        result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Every element must be a JSON object; a non-object element makes getJSONObject throw
            // and the whole parse fails.
            AccountBook book = AccountBook.create(array.getJSONObject(i));
            result.add(book);
        }
        return result;
    }

    @Override
    public int getMethod() {
        return Method.POST;
    }

    @Override
    public String getPath() {
        return "/account_book/get_account_books";
    }
}
