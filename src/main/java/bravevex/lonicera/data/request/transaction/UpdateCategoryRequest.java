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
 * 更新类别请求
 */
public class UpdateCategoryRequest extends AuthorizeRequest<Transaction> {

    private Context context;
    private SQLiteDatabase database;

    public UpdateCategoryRequest(Context context, SQLiteDatabase database) {
        super();
        this.context = context;
        this.database = database;
    }

    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setCategoryId(long categoryId) {
        addParam("categoryId", String.valueOf(categoryId));
    }

    /**
     * Only RC_OK with a JSON object body updates the local transaction and syncs. The full
     * server copy is stored, not just the category. Any other response returns null and leaves the
     * database alone.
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
        return "/transaction/updateCategory";
    }

}
