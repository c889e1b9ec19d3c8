/*
 * Sends several accounts in one authorized call and mirrors the server's reply into the local
 * database. A caller builds the request with a database and passes the accounts to seAccounts,
 * which serializes them as one JSON array string under the "accounts" parameter; the request is
 * posted to "/account/addBatch". When the reply comes back, createFrom parses the returned account
 * list, writes it through AccountDao.addAll and hands the same list back.
 */
package bravevex.lonicera.data.request.account;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import bravevex.android.sdk.http.Method;
import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.Account;
import bravevex.lonicera.data.db.AccountDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.request.ParseUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 批量添加账号的请求
 *
 */
public class AddAccountBatchRequest extends AuthorizeRequest<List<Account>> {
    /**
     * Database the parsed accounts are written to in createFrom; it is supplied once, at
     * construction.
     */
    private SQLiteDatabase database;

    public AddAccountBatchRequest(SQLiteDatabase database) {
        this.database = database;
    }

    public void seAccounts(List<Account> accounts) {
        // A null or empty list adds no "accounts" parameter at all, so the request then goes out
        // without one.
        if (accounts == null || accounts.isEmpty()) {
            return;
        }
        JSONArray json = new JSONArray();
        for (int i = 0; i < accounts.size(); i++) {
            // An account whose toJSONObject throws is logged and skipped while the rest still go
            // into the array, so three accounts with one failure send an array of two.
            try {
                json.put(accounts.get(i).toJSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        addParam("accounts", json.toString());
    }

    @Override
    public List<Account> createFrom(int resultCode, Object result) throws Exception {
        // Only a success code with a JSONObject body is parsed; any other reply yields null and
        // leaves the database untouched.
        if (resultCode == ResultCode.RC_OK && result != null && result instanceof JSONObject) {
            List<Account> accounts = ParseUtils.parseAccounts((JSONObject) result);
            // A null or empty parse result skips the write but is still returned as it is.
            if (accounts != null && !accounts.isEmpty()) {
                AccountDao.addAll(database, accounts);
            }
            return accounts;
        }
        return null;
    }

    @Override
    public String getPath() {
        return "/account/addBatch";
    }

    @Override
    public int getMethod() {
        return Method.POST;
    }
}
