/*
 * Moves one transaction to a new posted date on the server, then writes the returned transaction
 * to the local database and syncs. setId and setDatePosted only add parameters. createFrom does
 * the local work through the constructor's context and database.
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
 * 更新交易日期请求
 */
public class UpdateDatePostedRequest extends AuthorizeRequest<Transaction> {

    private Context context;
    private SQLiteDatabase database;

    public UpdateDatePostedRequest(Context context, SQLiteDatabase database) {
        super();
        this.context = context;
        this.database = database;
    }

    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setDatePosted(int datePosted) {
        // The int is sent as its plain decimal string, with no formatting or range check.
        addParam("datePosted", String.valueOf(datePosted));
    }

    /**
     * Only RC_OK with a JSON object body writes the server's transaction locally and syncs.
     * Other responses return null with no local write.
     */
    @Override
    public Transaction createFrom(int code, Object obj) throws Exception {
        if (code != ResultCode.RC_OK || obj == null || !(obj instanceof JSONObject)) {
            return null;
        }

        Transaction transaction = ParseUtils.parseTransaction((JSONObject) obj);
        if (transaction != null) {
            // The whole parsed transaction replaces the local row, so fields other than the date
            // also take the server's values.
            TransactionDao.update(database, transaction);
            NativeSynchronizer.sync(context, database);
        }

        return transaction;
    }

    @Override
    public String getPath() {
        return "/transaction/updateDatePosted";
    }

}
