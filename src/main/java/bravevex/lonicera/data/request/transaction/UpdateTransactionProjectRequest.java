/*
 * Assigns one transaction to a project on the server and copies the returned transaction into
 * local storage. Callers set the transaction id and project id, and both are sent as decimal
 * strings to the path returned by getPath. createFrom parses an OK JSON-object reply, updates the
 * local row and then runs NativeSynchronizer with the stored context and database.
 */
package bravevex.lonicera.data.request.transaction;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.db.TransactionDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.request.ParseUtils;
import bravevex.lonicera.data.sync.NativeSynchronizer;

import org.json.JSONObject;

/**
 * 更新交易的项目信息
 */
public class UpdateTransactionProjectRequest extends AuthorizeRequest<Transaction> {
    private Context context;
    private SQLiteDatabase database;

    public UpdateTransactionProjectRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setProjectId(long projectId) {
        addParam("projectId", String.valueOf(projectId));
    }

    @Override
    public Transaction createFrom(int resultCode, Object result) throws Exception {
        Transaction transaction = null;
        // Any other result code or body type returns null and skips the database write and sync.
        if (resultCode == ResultCode.RC_OK && result != null && result instanceof JSONObject) {
            transaction = ParseUtils.parseTransaction((JSONObject) result);
            if (transaction != null) {
                TransactionDao.update(database, transaction);
                NativeSynchronizer.sync(context, database);
            }
        }

        return transaction;
    }

    @Override
    public String getPath() {
        return "/transaction/updateProject";
    }

}
