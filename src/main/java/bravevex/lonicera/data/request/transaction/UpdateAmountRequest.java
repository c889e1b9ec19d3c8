/*
 * Changes a transaction's amount and currency on the server, then overwrites the local row with
 * the transaction the server returns and syncs. The three setters only add request parameters. The
 * local write happens in createFrom through the context and database given to the constructor.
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
 * 更新金额请求
 */
public class UpdateAmountRequest extends AuthorizeRequest<Transaction> {

    private Context context;
    private SQLiteDatabase database;

    public UpdateAmountRequest(Context context, SQLiteDatabase database) {
        super();
        this.context = context;
        this.database = database;
    }

    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setAmount(double amount) {
        // The amount is sent in Java's double string form, so 5 becomes "5.0" and 10000000.0
        // becomes "1.0E7".
        addParam("amount", String.valueOf(amount));
    }

    public void setCurrencyCode(String currencyCode) {
        addParam("currencyCode", currencyCode);
    }

    /**
     * Only RC_OK with a JSON object body writes the server's transaction over the local row and
     * syncs. Anything else returns null with no local change.
     */
    @Override
    public Transaction createFrom(int code, Object obj) throws Exception {
        if (code != ResultCode.RC_OK || obj == null || !(obj instanceof JSONObject)) {
            return null;
        }

        Transaction transaction = ParseUtils.parseTransaction((JSONObject) obj);
        if (transaction != null) {
            // The parsed transaction is written, so the stored amount is the server's value, not
            // the one that was sent.
            TransactionDao.update(database, transaction);
            NativeSynchronizer.sync(context, database);
        }

        return transaction;
    }

    @Override
    public String getPath() {
        return "/transaction/updateAmount";
    }

}
