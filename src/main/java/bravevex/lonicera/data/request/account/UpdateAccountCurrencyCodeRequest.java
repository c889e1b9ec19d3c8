/*
 * Changes an account's currency code on the server and copies the server's version of the account
 * into the local database. setId and setCurrencyCode add the "id" and "currencyCode" parameters
 * for "/account/updateCurrencyCode". On a success reply, createFrom parses the account, updates it
 * through AccountDao and then calls NativeSynchronizer with the stored context and database.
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
 * 更新账号的货币类型的请求
 *
 */
public class UpdateAccountCurrencyCodeRequest extends AuthorizeRequest<Account> {
    private SQLiteDatabase database;
    private Context context;

    public UpdateAccountCurrencyCodeRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setCurrencyCode(String currencyCode) {
        addParam("currencyCode", currencyCode);
    }

    @Override
    public Account createFrom(int resultCode, Object result) throws Exception {
        if (resultCode == ResultCode.RC_OK && result != null && result instanceof JSONObject) {
            Account account = ParseUtils.parseAccount((JSONObject) result);
            if (account != null) {
                // The local row is updated from the parsed reply, not from the parameters sent, so
                // whatever the server returns is what gets stored.
                AccountDao.update(database, account);

                // The sync runs only after the local update, and only when an account was parsed.
                NativeSynchronizer.sync(context, database);
            }
            return account;
        }
        // A failure code or a reply that is not an object returns null with no database change.
        return null;
    }

    @Override
    public String getPath() {
        return "/account/updateCurrencyCode";
    }
}
