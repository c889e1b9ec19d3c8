/*
 * Requests a change of the incoming account of one transaction and copies the server's answer into
 * local storage. Callers set the transaction id and the new account id, and both are added as
 * string parameters for the path given by getPath. When the reply arrives, createFrom parses it
 * into a Transaction, updates that row through TransactionDao and then runs NativeSynchronizer
 * with the stored context and database.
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
 * 更新转入账户信息
 */
public class UpdateInAccountRequest extends AuthorizeRequest<Transaction> {
    private Context context;
    private SQLiteDatabase database;

    public UpdateInAccountRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }


    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setInAccountId(long inAccountId) {
        addParam("inAccountId", String.valueOf(inAccountId));
    }


    @Override
    public Transaction createFrom(int resultCode, Object result) throws Exception {
        Transaction transaction = null;
        // A failed result code or a reply that is not a JSON object returns null without touching
        // the database.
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
        return "/transaction/updateInAccount";
    }

}
