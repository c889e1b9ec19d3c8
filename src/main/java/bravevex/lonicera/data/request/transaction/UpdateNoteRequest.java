/*
 * Updates the note of one transaction on the server and applies the returned record to the local
 * database. The id and note are added as parameters. When the reply comes back, createFrom handles
 * only an OK code with a JSON object, parses it, updates the matching row and then runs
 * NativeSynchronizer with the stored context.
 */
package bravevex.lonicera.data.request.transaction;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.db.TransactionDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.request.ParseUtils;
import bravevex.lonicera.data.sync.NativeSynchronizer;

import org.json.JSONObject;

/**
 * 更新交易的说明信息
 */
public class UpdateNoteRequest extends AuthorizeRequest<Transaction> {
    private Context context;
    private SQLiteDatabase database;

    public UpdateNoteRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }


    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setNote(String note) {
        addParam("note", note);
    }


    @Override
    public Transaction createFrom(int resultCode, Object result) throws Exception {
        Transaction transaction = null;
        if (resultCode == ResultCode.RC_OK && result != null && result instanceof JSONObject) {
            transaction = ParseUtils.parseTransaction((JSONObject) result);
            // If parsing yields null, the method returns null without updating or syncing.
            if (transaction != null) {
                TransactionDao.update(database, transaction);
                NativeSynchronizer.sync(context, database);
            }
        }

        return transaction;
    }

    @Override
    public String getPath() {
        return "/transaction/updateNote";
    }

}
