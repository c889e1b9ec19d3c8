/*
 * Deletes a transaction on the server and, on RC_OK, deletes the same id locally and syncs.
 */
package bravevex.lonicera.data.request.transaction;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.db.TransactionDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.sync.NativeSynchronizer;

/**
 * 交易删除请求
 */
public class DeleteTransactionRequest extends AuthorizeRequest<Void> {
    /**
     * Filled only by setId, so setId must run before the response is handled. Otherwise createFrom
     * deletes id 0.
     */
    private long id;
    private Context context;
    private SQLiteDatabase database;

    public DeleteTransactionRequest(Context context, SQLiteDatabase database) {
        super();
        this.context = context;
        this.database = database;
    }

    public void setId(long id) {
        this.id = id;
        addParam("id", String.valueOf(id));
    }

    @Override
    public Void createFrom(int code, Object obj) throws Exception {
        // The body is ignored. Only RC_OK deletes the local row and syncs, and the method always
        // returns null.
        if (code == ResultCode.RC_OK) {
            // The id comes from the request side, not from the response.
            TransactionDao.delete(database, id);
            NativeSynchronizer.sync(context, database);
        }

        return null;
    }

    @Override
    public String getPath() {
        return "/transaction/delete";
    }

}
