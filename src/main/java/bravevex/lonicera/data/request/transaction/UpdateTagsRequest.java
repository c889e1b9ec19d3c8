/*
 * Replaces the tag list of one transaction on the server and stores the returned transaction
 * locally. setTags turns the tags into a JSON array string through getTagsJson before adding it as
 * a parameter. createFrom parses an OK JSON-object reply, writes it with TransactionDao.update and
 * then calls NativeSynchronizer.
 */
package bravevex.lonicera.data.request.transaction;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.Tag;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.db.TransactionDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.request.ParseUtils;
import bravevex.lonicera.data.sync.NativeSynchronizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新交易的标签信息
 */
public class UpdateTagsRequest extends AuthorizeRequest<Transaction> {
    private Context context;
    private SQLiteDatabase database;

    public UpdateTagsRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }


    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    /**
     * The list is converted at call time, so later changes to it do not reach the parameter.
     */
    public void setTags(List<Tag> tags) {
        addParam("tags", getTagsJson(tags));
    }

    @Override
    public Transaction createFrom(int resultCode, Object result) throws Exception {
        Transaction transaction = null;
        if (resultCode == ResultCode.RC_OK && result != null && result instanceof JSONObject) {
            transaction = ParseUtils.parseTransaction((JSONObject) result);
            if (transaction != null) {
                TransactionDao.update(database, transaction);
                NativeSynchronizer.sync(context, database);
            }
        }


        return transaction;
    }

    @Override
    public String getPath() {
        return "/transaction/updateTags";
    }


    private String getTagsJson(List<Tag> tags) {
        // A null or empty list sends an empty string rather than "[]".
        if (tags == null || tags.isEmpty()) {
            return "";
        }

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < tags.size(); i++) {
            try {
                jsonArray.put(tags.get(i).toJsonObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

}
