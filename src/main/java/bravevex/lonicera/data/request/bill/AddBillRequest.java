/*
 * Creates a bill on the server and saves the returned bill locally. The setters add the name,
 * amount, start time and repeat type as string parameters for "/bill/add". createFrom parses a
 * success reply into a Bill and writes it through BillDao.addOrUpdate. Unlike the account
 * requests, no native sync follows the write.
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
 * 新添加账单的请求
 *
 */
public class AddBillRequest extends AuthorizeRequest<Bill> {
    private SQLiteDatabase database;

    public AddBillRequest(SQLiteDatabase database) {
        this.database = database;
    }

    public void setName(String name) {
        addParam("name", name);
    }

    public void setAmount(double amount) {
        addParam("amount", String.valueOf(amount));
    }

    public void setStartTime(int startTime) {
        // The start time is an int and is sent as its decimal text, so 1000 becomes "1000".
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
                // The parsed bill, not the parameters sent, is what gets stored; a null parse
                // result skips the write and is returned as null.
                BillDao.addOrUpdate(database, bill);
            }
            return bill;
        }
        return null;
    }

    @Override
    public String getPath() {
        return "/bill/add";
    }
}
