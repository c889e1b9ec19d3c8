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
 * 更新账户汇率请求
 */
public class UpdateAccountRateRequest extends AuthorizeRequest<Transaction> {

    private Context context;
    private SQLiteDatabase database;

    public UpdateAccountRateRequest(Context context, SQLiteDatabase database) {
        super();
        this.context = context;
        this.database = database;
    }

    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setAccountRate(double accountRate) {
        addParam("accountRate", String.valueOf(accountRate));
    }

    public void setAccountCurrencyCode(String currencyCode) {
        addParam("accountCurrencyCode", currencyCode);
    }

    /**
     * Only RC_OK with a JSON object body updates the local transaction from the server's copy
     * and then syncs. Otherwise it returns null and nothing changes locally. Every parsed field
     * overwrites the local row, not just the rate.
     */
    @Override
    public Transaction createFrom(int code, Object obj) throws Exception {
        if (code != ResultCode.RC_OK || obj == null || !(obj instanceof JSONObject)) {
            return null;
        }

        Transaction transaction = ParseUtils.parseTransaction((JSONObject) obj);
        if (transaction != null) {
            TransactionDao.update(database, transaction);
            NativeSynchronizer.sync(context, database);
        }

        return transaction;
    }

    @Override
    public String getPath() {
        return "/transaction/updateAccountRate";
    }

}
