/*
 * Sends a new base rate and base currency code for one transaction, then on success stores the
 * server's returned transaction locally and starts a sync. The setters only add parameters.
 * createFrom does the local write with the database and context from the constructor.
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
 * 更新基本汇率请求
 */
public class UpdateBaseRateRequest extends AuthorizeRequest<Transaction> {

    private Context context;
    private SQLiteDatabase database;

    public UpdateBaseRateRequest(Context context, SQLiteDatabase database) {
        super();
        this.context = context;
        this.database = database;
    }

    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setBaseRate(double baseRate) {
        // The rate is sent in Java's double string form, so 0.5 becomes "0.5" and 1 becomes "1.0".
        addParam("baseRate", String.valueOf(baseRate));
    }

    /**
     * The code is sent as given, with no upper-casing, unlike the exchange rate request.
     */
    public void setBaseCurrencyCode(String currencyCode) {
        addParam("baseCurrencyCode", currencyCode);
    }

    /**
     * The local transaction is overwritten from the server's copy, all parsed fields included, and
     * then synced. This happens only on RC_OK with a JSON object body. Otherwise it returns
     * null.
     */
    @Override
    public Transaction createFrom(int code, Object obj) throws Exception {
        if (code != ResultCode.RC_OK || obj == null || !(obj instanceof JSONObject)) {
            return null;
        }

        Transaction transaction = ParseUtils.parseTransaction((JSONObject) obj);
        if (transaction != null) {
            TransactionDao.update(database, transaction);
            // Sync runs after the local update and is skipped when parsing yields null.
            NativeSynchronizer.sync(context, database);
        }

        return transaction;
    }

    @Override
    public String getPath() {
        return "/transaction/updateBaseRate";
    }

}
