/*
 * Downloads the chunks of one account book from the server by POST, filtered by book id and a
 * start time, and parses the reply into AccountBookChunk objects.
 */
package bravevex.lonicera.request.chunk;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.http.Method;
import bravevex.lonicera.db.chunk.AccountBookChunk;
import bravevex.lonicera.request.AuthorizeRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 签出账本数据
 */
public class CheckoutRequest extends AuthorizeRequest<List<AccountBookChunk>> {

    /**
     * 账本ID
     */
    public void setBookId(String bookId) {
        addParam("bookId", bookId);
    }

    /**
     * 签出数据起始时间
     */
    public void setStartTime(long startTime) {
        // The time is sent as its decimal string, e.g. 1500 becomes "1500".
        addParam("startTime", String.valueOf(startTime));
    }

    @Override
    public List<AccountBookChunk> createFrom(int resultCode, Object netJSONValue) throws Exception {
        List<AccountBookChunk> result = null;
        // The result code is not checked here; only the shape of the reply decides between null
        // and a list.
        if (netJSONValue == null || !(netJSONValue instanceof JSONObject)) {
            return result;
        }

        JSONObject jsonObject = (JSONObject) netJSONValue;
        if (!jsonObject.has("accountBookChunks")) return result;
        // The list is created before the array is read, so an empty array gives an empty list
        // while a missing key gives null.
        result = new ArrayList<>();
        JSONArray array = jsonObject.getJSONArray("accountBookChunks");
        for (int i = 0; i < array.length(); i++) {
            result.add(new AccountBookChunk(array.getJSONObject(i)));
        }
        return result;
    }

    @Override
    public String getPath() {
        return "/account_book_chunk/checkout";
    }

    @Override
    public int getMethod() {
        return Method.POST;
    }
}
