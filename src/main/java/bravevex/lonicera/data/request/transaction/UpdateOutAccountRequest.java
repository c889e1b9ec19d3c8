/*
 * Moves one transaction to a different outgoing account on the server, then mirrors the reply
 * locally. Both ids are sent as decimal strings. createFrom parses an OK JSON-object reply into a
 * Transaction, saves it through TransactionDao and then calls NativeSynchronizer, so the local row
 * takes the server's parsed version rather than the values set here.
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
 * 更新交易的转出账户信息
 */
public class UpdateOutAccountRequest extends AuthorizeRequest<Transaction> {
    private Context context;
    private SQLiteDatabase database;

    public UpdateOutAccountRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }


    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setOutAccountId(long outAccountId) {
        addParam("outAccountId", String.valueOf(outAccountId));
    }


    @Override
    public Transaction createFrom(int resultCode, Object result) throws Exception {
        Transaction transaction = null;
        // Other codes, a null body or a non-object body give a null result and no database work.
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
        return "/transaction/updateOutAccount";
    }

}
