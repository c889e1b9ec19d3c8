/*
 * Changes an account's type on the server and mirrors the result locally. setType sends the
 * integer type as text under "type", and setId sends the id under "id", to "/account/updateType".
 * createFrom accepts only a success code with a JSON object, parses it, updates the local account
 * through AccountDao and then runs NativeSynchronizer with the context and database held since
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
 * 更新账号类型的请求
 *
 */
public class UpdateTypeRequest extends AuthorizeRequest<Account> {
    private SQLiteDatabase database;
    private Context context;

    public UpdateTypeRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setType(int type) {
        // The type goes out as decimal text, so 3 is sent as "3"; no range is checked here.
        addParam("type", String.valueOf(type));
    }

    @Override
    public Account createFrom(int resultCode, Object result) throws Exception {
        if (resultCode == ResultCode.RC_OK && result != null && result instanceof JSONObject) {
            Account account = ParseUtils.parseAccount((JSONObject) result);
            if (account != null) {
                // The stored type is the one in the parsed reply, not the one passed to setType.
                AccountDao.update(database, account);

                NativeSynchronizer.sync(context, database);
            }
            return account;
        }
        return null;
    }

    @Override
    public String getPath() {
        return "/account/updateType";
    }
}
