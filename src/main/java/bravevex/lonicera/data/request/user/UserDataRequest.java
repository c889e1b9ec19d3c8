/*
 * Authorized request that fetches the user's data from /user/userData for a given data version. An
 * RC_OK JSON reply is parsed and synced into the local database through NativeSynchronizer before
 * it is returned.
 */
package bravevex.lonicera.data.request.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.UserData;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.request.ParseUtils;
import bravevex.lonicera.data.sync.NativeSynchronizer;

import org.json.JSONObject;

/**
 * ユーザデータを取得する
 */
public class UserDataRequest extends AuthorizeRequest<UserData> {
    private Context context;
    private SQLiteDatabase database;

    /**
     * The context and database are used only by the sync step in createFrom, so they must stay
     * open until the response has been handled.
     */
    public UserDataRequest(Context context, SQLiteDatabase database) {
        super();
        this.context = context;
        this.database = database;
    }

    /**
     * @param versionCode 版本号
     */
    public void setVersionCode(long versionCode) {
        addParam("versionCode", String.valueOf(versionCode));
    }

    @Override
    public UserData createFrom(int resultCode, Object data) throws Exception {
        UserData userData = null;
        if (resultCode == ResultCode.RC_OK && data != null && data instanceof JSONObject) {
            userData = ParseUtils.parseUserData((JSONObject) data);
            // Sync runs only when parsing produced user data; a non-OK code or non-JSON payload
            // returns null and leaves local data untouched.
            if (userData != null) {
                NativeSynchronizer.sync(context, database, userData);
            }
        }
        return userData;
    }

    @Override
    public String getPath() {
        return "/user/userData";
    }

}
