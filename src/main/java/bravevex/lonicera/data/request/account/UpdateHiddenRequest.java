/*
 * Changes whether an account is hidden, on the server first and locally afterwards. setHidden
 * sends the flag under "isHidden" and setId sends the account id under "id", both to
 * "/account/updateHidden". On success, createFrom stores the parsed account through
 * AccountDao.update and calls NativeSynchronizer with the context and database given at
 * construction.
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
 * 更新账号隐藏属性的请求
 *
 */
public class UpdateHiddenRequest extends AuthorizeRequest<Account> {
    private SQLiteDatabase database;
    private Context context;

    public UpdateHiddenRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setHidden(boolean isHidden) {
        // String.valueOf on a boolean yields only the lowercase words "true" or "false".
        addParam("isHidden", String.valueOf(isHidden));
    }

    @Override
    public Account createFrom(int resultCode, Object result) throws Exception {
        if (resultCode == ResultCode.RC_OK && result != null && result instanceof JSONObject) {
            Account account = ParseUtils.parseAccount((JSONObject) result);
            if (account != null) {
                // The flag written locally comes from the server's account, so the local row
                // matches the server even if it differs from the value sent.
                AccountDao.update(database, account);

                NativeSynchronizer.sync(context, database);
            }
            return account;
        }
        return null;
    }

    @Override
    public String getPath() {
        return "/account/updateHidden";
    }
}
