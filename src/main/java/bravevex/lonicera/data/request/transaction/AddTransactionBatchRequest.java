/*
 * Uploads several transactions in one POST and, on RC_OK, inserts the transactions the server
 * returns into the local database. seTransactions fills the transactions parameter before sending,
 * and createFrom writes through the constructor's database. Unlike the project batch, no local
 * rows are deleted first and no sync is started.
 */
package bravevex.lonicera.data.request.transaction;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import bravevex.android.sdk.http.Method;
import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.db.TransactionDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.request.ParseUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 批量添加交易请求
 */
public class AddTransactionBatchRequest extends AuthorizeRequest<List<Transaction>> {
    private SQLiteDatabase database;

    public AddTransactionBatchRequest(SQLiteDatabase database) {
        this.database = database;
    }

    public void seTransactions(List<Transaction> transactions) {
        // Null or empty input leaves the request with no transactions parameter.
        if (transactions == null || transactions.isEmpty()) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < transactions.size(); i++) {
            try {
                jsonArray.put(transactions.get(i).toJSONObject());
            } catch (JSONException e) {
                // A transaction whose JSON conversion throws is logged and left out of the array.
                e.printStackTrace();
            }
        }
        addParam("transactions", jsonArray.toString());
    }

    @Override
    public List<Transaction> createFrom(int code, Object obj) throws Exception {
        if (code != ResultCode.RC_OK || obj == null || !(obj instanceof JSONObject)) {
            return null;
        }

        List<Transaction> transactions = ParseUtils.parseTransactions((JSONObject) obj);
        if (transactions != null && !transactions.isEmpty()) {
            // Rows are only added. Nothing here removes an existing row with the same id first.
            TransactionDao.addAll(database, transactions);
        }

        return transactions;
    }

    @Override
    public String getPath() {
        return "/transaction/addBatch";
    }

    @Override
    public int getMethod() {
        return Method.POST;
    }
}
