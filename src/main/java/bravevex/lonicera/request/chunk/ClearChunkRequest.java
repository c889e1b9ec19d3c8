/*
 * Sends a POST that clears the stored data of the account book with the given id; the reply always
 * parses to null.
 */
package bravevex.lonicera.request.chunk;

import bravevex.android.sdk.http.Method;
import bravevex.lonicera.request.AuthorizeRequest;

/**
 * 清除指定账本的数据
 */
public class ClearChunkRequest extends AuthorizeRequest<Void>{

    /**
     * 账本ID
     */
    public void setBookId(String bookId) {
        addParam("bookId", bookId);
    }

    @Override
    public Void createFrom(int resultCode, Object netJSONValue) throws Exception {
        return null;
    }

    @Override
    public String getPath() {
        return "/account_book_chunk/clear";
    }

    @Override
    public int getMethod() {
        return Method.POST;
    }
}
