/*
 * Renames an account on the server and then stores the account the server sends back. setId and
 * setName add "id" and "name" for "/account/updateName". createFrom parses a success reply,
 * updates the local row through AccountDao and then calls NativeSynchronizer, in that order, with
 * the stored context and database.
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
 * 更新账号名称的请求
 *
 */
public class UpdateNameRequest extends AuthorizeRequest<Account> {
    private SQLiteDatabase database;
    private Context context;

    public UpdateNameRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setName(String name) {
        // The name is passed on as given, with no check here for null or empty text.
        addParam("name", name);
    }

    @Override
    public Account createFrom(int resultCode, Object result) throws Exception {
        if (resultCode == ResultCode.RC_OK && result != null && result instanceof JSONObject) {
            Account account = ParseUtils.parseAccount((JSONObject) result);
            if (account != null) {
                // Only a parsed account is written; a null parse result skips both the update and
                // the sync and is returned as null.
                AccountDao.update(database, account);

                NativeSynchronizer.sync(context, database);
            }
            return account;
        }
        return null;
    }

    @Override
    public String getPath() {
        return "/account/updateName";
    }
}
