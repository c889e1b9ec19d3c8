/*
 * Sends a budget id and a new amount to the update path. On an OK reply carrying a JSON object, it
 * replaces the local budget with the parsed one and then syncs. No id is kept on the client side,
 * so which local row changes depends entirely on the budget parsed from the reply.
 */
package bravevex.lonicera.data.request.budget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.Budget;
import bravevex.lonicera.data.db.BudgetDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.request.ParseUtils;
import bravevex.lonicera.data.sync.NativeSynchronizer;

import org.json.JSONObject;

/**
 * 流水预算-更新流水预算请求
 *
 */
public class UpdateBudgetRequest extends AuthorizeRequest<Budget> {

    private SQLiteDatabase database;
    private Context context;

    /**
     * 构造器
     *
     * @param context  上下文
     * @param database 数据库
     */
    public UpdateBudgetRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    /**
     * 设置预算id
     *
     * @param id 预算id
     */
    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    /**
     * 设置预算金额
     *
     * @param amount 预算金额
     */
    public void setAmount(double amount) {
        addParam("amount", String.valueOf(amount));
    }


    @Override
    public Budget createFrom(int resultCode, Object data) throws Exception {
        Budget budget = null;
        // Non-OK codes, null data and non-object bodies return null and leave the local table
        // untouched.
        if (resultCode == ResultCode.RC_OK && data != null && data instanceof JSONObject) {
            JSONObject jo = (JSONObject) data;
            budget = ParseUtils.parseBudget(jo);
            if (budget != null) {
                // The row written is the server's version, so the amount from setAmount reaches
                // the database only as echoed in the reply.
                BudgetDao.update(database, budget);
                NativeSynchronizer.sync(context, database);
            }
        }
        return budget;
    }

    @Override
    public String getPath() {
        return "/budget/update";
    }
}
