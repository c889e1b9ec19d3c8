/*
 * Sends a new incoming exchange rate and currency code for one transaction and stores the returned
 * transaction locally. The id, rate and code become request parameters. createFrom accepts only an
 * OK code with a JSON object body, parses it, updates the local row and then triggers
 * NativeSynchronizer, returning null in every other case.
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
public class UpdateInRateRequest extends AuthorizeRequest<Transaction> {
    private Context context;
    private SQLiteDatabase database;

    public UpdateInRateRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }


    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    /**
     * The double is sent in Java's default text form, so 6.5 becomes "6.5" while 0.0001 becomes
     * "1.0E-4".
     */
    public void setInRate(double inRate) {
        addParam("inRate", String.valueOf(inRate));
    }

    public void setInCurrencyCode(String inCurrencyCode) {
        addParam("inCurrencyCode", inCurrencyCode);
    }


    @Override
    public Transaction createFrom(int resultCode, Object result) throws Exception {
        Transaction trans = null;
        if (resultCode == ResultCode.RC_OK && result != null && result instanceof JSONObject) {
            trans = ParseUtils.parseTransaction((JSONObject) result);
            // A null parse result skips both the write and the sync.
            if (trans != null) {
                TransactionDao.update(database, trans);
                NativeSynchronizer.sync(context, database);
            }
        }
        return trans;
    }

    @Override
    public String getPath() {
        return "/transaction/updateInRate";
    }

}
