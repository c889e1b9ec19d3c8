/*
 * Needs no parameters. It reads the "accountBooks" array and turns each entry into an AccountBook
 * through AccountBook.fromJson, keeping the server's order.
 */
package bravevex.lonicera.net.request;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.net.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The online account books that the signed-in user owns or is a member of.
 */
public class AccountBookListRequest extends ApiRequest<List<AccountBook>> {

    @Override
    public List<AccountBook> parseResponse(int resultCode, Object content) throws JSONException {
        Object array = getResult(resultCode, content, "accountBooks");
        // Null when the result is absent or not a JSONArray. An empty array gives an empty list.
        if (!(array instanceof JSONArray)) {
            return null;
        }
        List<AccountBook> books = new ArrayList<>();
        for (int i = 0; i < ((JSONArray) array).length(); i++) {
            // A non-object element makes getJSONObject throw, which fails the whole parse.
            AccountBook book = AccountBook.fromJson(((JSONArray) array).getJSONObject(i));
            books.add(book);
        }
        return books;
    }

    @Override
    public String getPath() {
        return "/accountbook/list";
    }
}
