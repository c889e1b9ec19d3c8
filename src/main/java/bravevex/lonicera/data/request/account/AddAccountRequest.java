/*
 * Creates one account on the server and, on success, stores the returned account locally and
 * triggers a native sync. Callers set the name, currency code, balance and type, each sent as a
 * string parameter to "/account/add". createFrom then parses the reply, adds the account through
 * AccountDao and calls NativeSynchronizer with the same context and database.
 */
package bravevex.lonicera.data.request.account;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.Account;
import bravevex.lonicera.data.db.AccountDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.request.ParseUtils;
import bravevex.lonicera.data.sync.NativeSynchronizer;

import org.json.JSONObject;

/**
 * 新添加账号的请求
 *
 */
public class AddAccountRequest extends AuthorizeRequest<Account> {
    private SQLiteDatabase database;
    /**
     * Used only to pass to NativeSynchronizer.sync after a successful add.
     */
    private Context context;

    public AddAccountRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    public void setName(String name) {
        addParam("name", name);
    }

    public void setCurrencyCode(String currencyCode) {
        addParam("currencyCode", currencyCode);
    }

    public void setBalance(double balance) {
        // The balance goes out as Java's double text, so 12.5 is sent as "12.5" and 100 as
        // "100.0".
        addParam("balance", String.valueOf(balance));
    }

    public void setType(int type) {
        addParam("type", String.valueOf(type));
    }

    @Override
    public Account createFrom(int resultCode, Object result) throws Exception {
        if (resultCode == ResultCode.RC_OK && result != null && result instanceof JSONObject) {
            Account account = ParseUtils.parseAccount((JSONObject) result);
            if (account != null) {
                // The row is added before the sync runs, so the sync works on a database that
                // already holds the new account.
                AccountDao.add(database, account);

                NativeSynchronizer.sync(context, database);
            }
            // A null parse result is returned without any write or sync.
            return account;
        }
        return null;
    }

    @Override
    public String getPath() {
        return "/account/add";
    }
}
