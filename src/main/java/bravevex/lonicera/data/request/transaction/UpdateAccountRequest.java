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
 * 更新账户请求
 */
public class UpdateAccountRequest extends AuthorizeRequest<Transaction> {

    private Context context;
    private SQLiteDatabase database;

    public UpdateAccountRequest(Context context, SQLiteDatabase database) {
        super();
        this.context = context;
        this.database = database;
    }

    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setAccountId(long accountId) {
        addParam("accountId", String.valueOf(accountId));
    }

    /**
     * The local row is updated only on RC_OK with a JSON object body, then synced. The whole
     * server copy replaces the stored fields, not only the account id. Any other response returns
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
            NativeSynchronizer.sync(context, database);
        }

        return transaction;
    }

    @Override
    public String getPath() {
        return "/transaction/updateAccount";
    }

}
