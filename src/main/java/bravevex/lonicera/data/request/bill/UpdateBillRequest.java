/*
 * Updates a bill on the server and stores the bill it returns. setId names the bill, and each of
 * the other setters adds one string parameter for "/bill/update", so only the fields whose setters
 * were called are sent. createFrom parses a success reply and writes it through BillDao.update; no
 * sync step follows.
 */
package bravevex.lonicera.data.request.bill;

import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.Bill;
import bravevex.lonicera.data.db.BillDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.request.ParseUtils;

import org.json.JSONObject;

/**
 * 更新账单信息的请求
 *
 */
public class UpdateBillRequest extends AuthorizeRequest<Bill> {
    private SQLiteDatabase database;

    public UpdateBillRequest(SQLiteDatabase database) {
        this.database = database;
    }

    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setName(String name) {
        addParam("name", name);
    }

    public void setAmount(double amount) {
        // The amount is sent as double text, so 9 becomes "9.0".
        addParam("amount", String.valueOf(amount));
    }

    public void setStartTime(int startTime) {
        addParam("startTime", String.valueOf(startTime));
    }

    public void setRepeatType(int repeatType) {
        addParam("repeatType", String.valueOf(repeatType));
    }

    @Override
    public Bill createFrom(int resultCode, Object result) throws Exception {
        if (resultCode == ResultCode.RC_OK && result != null && result instanceof JSONObject) {
            Bill bill = ParseUtils.parseBill((JSONObject) result);
            if (bill != null) {
                // The local row is overwritten with the server's bill, whose values may differ
                // from those sent; a null parse result writes nothing and returns null.
                BillDao.update(database, bill);
            }
            return bill;
        }
        return null;
    }

    @Override
    public String getPath() {
        return "/bill/update";
    }
}
