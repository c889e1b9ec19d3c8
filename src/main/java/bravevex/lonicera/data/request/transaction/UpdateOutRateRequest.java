/*
 * Sends a new outgoing exchange rate and currency code for one transaction, then writes the
 * server's returned transaction into the local database. The setters only add parameters.
 * createFrom accepts an OK code with a JSON object body, parses it, updates the row and triggers
 * NativeSynchronizer, and it returns null otherwise.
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
 * 更新账户汇率信息
 */
public class UpdateOutRateRequest extends AuthorizeRequest<Transaction> {
    private Context context;
    private SQLiteDatabase database;

    public UpdateOutRateRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }


    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    /**
     * String.valueOf uses Java's default double text, so 7.1234 is sent as "7.1234" and very small
     * rates switch to exponent form such as "1.0E-4".
     */
    public void setOutRate(double outRate) {
        addParam("outRate", String.valueOf(outRate));
    }

    public void setOutCurrencyCode(String outCurrencyCode) {
        addParam("outCurrencyCode", outCurrencyCode);
    }


    @Override
    public Transaction createFrom(int resultCode, Object result) throws Exception {
        Transaction trans = null;
        if (resultCode == ResultCode.RC_OK && result != null && result instanceof JSONObject) {
            trans = ParseUtils.parseTransaction((JSONObject) result);
            if (trans != null) {
                TransactionDao.update(database, trans);
                NativeSynchronizer.sync(context, database);
            }
        }

        return trans;
    }

    @Override
    public String getPath() {
        return "/transaction/updateOutRate";
    }

}
