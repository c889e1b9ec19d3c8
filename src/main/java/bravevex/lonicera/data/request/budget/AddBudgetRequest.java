/*
 * Posts a budget amount and a category id to the add path and mirrors the created budget in the
 * local table, followed by a sync. The row stored locally is the budget parsed from the server
 * reply, not the values given to the setters, which only become request parameters.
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
 * 流水预算-添加流水预算请求
 *
 */
public class AddBudgetRequest extends AuthorizeRequest<Budget> {

    private SQLiteDatabase database;
    private Context context;

    /**
     * 构造器
     *
     * @param context  上下文
     * @param database 数据库
     */
    public AddBudgetRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    /**
     * 设置预算金额
     *
     * @param amount 预算金额
     */
    public void setAmount(double amount) {
        // String.valueOf on a double uses Java's decimal form: 12.5 is sent as "12.5" and 100 as
        // "100.0".
        addParam("amount", String.valueOf(amount));
    }

    /**
     * 设置分类id
     *
     * @param categoryId 分类id
     */
    public void setCategoryId(long categoryId) {
        addParam("categoryId", String.valueOf(categoryId));
    }


    @Override
    public Budget createFrom(int resultCode, Object data) throws Exception {
        Budget budget = null;
        // Only an OK code with a JSON object body leads to a local insert. Otherwise null is
        // returned and nothing is written.
        if (resultCode == ResultCode.RC_OK && data != null && data instanceof JSONObject) {
            JSONObject jo = (JSONObject) data;
            budget = ParseUtils.parseBudget(jo);
            if (budget != null) {
                // There is no wrapping transaction here, so if add throws, the sync is never
                // reached.
                BudgetDao.add(database, budget);
                NativeSynchronizer.sync(context, database);
            }
        }
        return budget;
    }

    @Override
    public String getPath() {
        return "/budget/add";
    }
}
