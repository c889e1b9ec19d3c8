/*
 * Deletes a bill on the server and, on a success code, removes it from the local database by the
 * id given to setId; the request carries no result, so createFrom always returns null.
 */
package bravevex.lonicera.data.request.bill;

import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.db.BillDao;
import bravevex.lonicera.data.request.AuthorizeRequest;

/**
 * 删除账单的请求
 *
 */
public class DeleteBillRequest extends AuthorizeRequest<Void> {
    private SQLiteDatabase database;
    /**
     * Set by setId; it stays 0 if setId is never called before the reply arrives.
     */
    private long billId;

    public DeleteBillRequest(SQLiteDatabase database) {
        this.database = database;
    }

    public void setId(long id) {
        billId = id;
        addParam("id", String.valueOf(id));
    }

    @Override
    public Void createFrom(int resultCode, Object result) throws Exception {
        // Only the result code is checked and the reply body is ignored, so any success reply
        // triggers the local delete.
        if (resultCode == ResultCode.RC_OK) {
            BillDao.delete(database, billId);
        }
        return null;
    }

    @Override
    public String getPath() {
        return "/bill/delete";
    }
}
