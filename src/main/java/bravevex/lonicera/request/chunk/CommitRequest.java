/*
 * Uploads one account book chunk by POST, sending each of its fields as a separate parameter, and
 * returns the chunk object parsed from the server's reply.
 */
package bravevex.lonicera.request.chunk;

import bravevex.android.sdk.http.Method;
import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.db.chunk.AccountBookChunk;
import bravevex.lonicera.request.AuthorizeRequest;

import org.json.JSONObject;

/**
 * 提交账本数据
 */
public class CommitRequest extends AuthorizeRequest<AccountBookChunk> {

    /**
     * 待提交的帐本数据对象
     */
    public void setAccountBookChunk(AccountBookChunk chunk) {
        // Version and the content type's native integer are sent as decimal strings, e.g. version
        // 3 becomes "3".
        addParam("id", chunk.id);
        addParam("bookId", chunk.bookId);
        addParam("version", String.valueOf(chunk.version));
        addParam("contentType", String.valueOf(chunk.contentType.nativeInt));
        addParam("data", chunk.data);
        addParam("description", chunk.description);
    }

    @Override
    public AccountBookChunk createFrom(int resultCode, Object netJSONValue) throws Exception {
        AccountBookChunk result = null;
        // Null is returned for a non-OK result code, an empty reply or a reply that is not a JSON
        // object; a missing accountBookChunk key below also gives null.
        if (resultCode != ResultCode.RC_OK || netJSONValue == null || !(netJSONValue instanceof JSONObject)) {
            return result;
        }

        JSONObject jsonObject = (JSONObject) netJSONValue;
        if (!jsonObject.has("accountBookChunk")) return result;

        result = new AccountBookChunk(jsonObject.getJSONObject("accountBookChunk"));
        return result;
    }

    @Override
    public String getPath() {
        return "/account_book_chunk/commit";
    }

    @Override
    public int getMethod() {
        return Method.POST;
    }
}
