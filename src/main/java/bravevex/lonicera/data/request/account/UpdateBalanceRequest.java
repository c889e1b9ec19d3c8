/*
 * Sets an account's balance on the server, then overwrites the local account with the one the
 * server returns and triggers a native sync. setId and setBalance add the "id" and "balance"
 * parameters for "/account/updateBalance". createFrom handles the reply only for a success code
 * with a JSON object body.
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
 * 更新账号的余额的请求
 *
 */
public class UpdateBalanceRequest extends AuthorizeRequest<Account> {
    private SQLiteDatabase database;
    private Context context;

    public UpdateBalanceRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setBalance(double balance) {
        // String.valueOf on a double always keeps a decimal part, so a balance of 0 is sent as
        // "0.0" and 1e7 as "1.0E7".
        addParam("balance", String.valueOf(balance));
    }

    @Override
    public Account createFrom(int resultCode, Object result) throws Exception {
        if (resultCode == ResultCode.RC_OK && result != null && result instanceof JSONObject) {
            Account account = ParseUtils.parseAccount((JSONObject) result);
            if (account != null) {
                // The stored balance is the server's value from the reply, not the one passed to
                // setBalance.
                AccountDao.update(database, account);

                NativeSynchronizer.sync(context, database);
            }
            // Null when the reply could not be parsed; in that case nothing was written or synced.
            return account;
        }
        return null;
    }

    @Override
    public String getPath() {
        return "/account/updateBalance";
    }
}
