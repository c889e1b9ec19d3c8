/*
 * Deletes an account on the server and then removes it from the local database. setId records the
 * id in a field and also sends it as the "id" parameter to "/account/delete". createFrom parses
 * the returned account and, if one was parsed, deletes the local row and calls NativeSynchronizer
 * with the same context and database.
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
 * 删除账号的请求
 *
 */
public class DeleteAccountRequest extends AuthorizeRequest<Account> {
    private SQLiteDatabase database;
    /**
     * Id used for the local delete; it holds 0 until setId is called, so setId must run before the
     * response is handled.
     */
    private long accountId;
    private Context context;

    public DeleteAccountRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    public void setId(long id) {
        this.accountId = id;
        addParam("id", String.valueOf(id));
    }

    @Override
    public Account createFrom(int resultCode, Object result) throws Exception {
        if (resultCode == ResultCode.RC_OK && result != null && result instanceof JSONObject) {
            Account account = ParseUtils.parseAccount((JSONObject) result);
            if (account != null) {
                // The local row is removed by the id given to setId, not by the id inside the
                // parsed account; the parsed account only decides whether the delete happens.
                AccountDao.delete(database, accountId);

                NativeSynchronizer.sync(context, database);
            }
            // The server's account is returned even though its row is now gone locally.
            return account;
        }
        return null;
    }

    @Override
    public String getPath() {
        return "/account/delete";
    }
}
