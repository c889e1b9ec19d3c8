/*
 * Changes the merchant text of one transaction on the server and keeps the local copy in step with
 * the reply. Callers set the id and the merchant name before the request runs. createFrom then
 * parses an OK JSON-object reply into a Transaction, writes it with TransactionDao.update and
 * afterwards calls NativeSynchronizer.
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
 * 更新交易的商家信息
 */
public class UpdateMerchantRequest extends AuthorizeRequest<Transaction> {
    private Context context;
    private SQLiteDatabase database;

    public UpdateMerchantRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }


    /**
     * The id is sent as its decimal string, so 42 becomes "42".
     */
    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setMerchant(String merchant) {
        addParam("merchant", merchant);
    }


    @Override
    public Transaction createFrom(int resultCode, Object result) throws Exception {
        Transaction transaction = null;
        // Any other code or body type leaves the result null, so callers get null and no local
        // write happens.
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
        return "/transaction/updateMerchant";
    }

}
