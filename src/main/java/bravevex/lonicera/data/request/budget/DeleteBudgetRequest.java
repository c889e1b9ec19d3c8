/*
 * Asks the server to delete a budget by id and, once it answers OK, deletes the same id locally
 * and syncs. setId keeps the id in a field because createFrom uses nothing from the response body.
 */
package bravevex.lonicera.data.request.budget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.db.BudgetDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.sync.NativeSynchronizer;

/**
 * 流水预算-删除流水预算请求
 *
 */
public class DeleteBudgetRequest extends AuthorizeRequest<Void> {

    private SQLiteDatabase database;
    private Context context;

    /**
     * Holds 0 if setId is never called, and the local delete then targets id 0.
     */
    private long id;

    /**
     * 构造器
     *
     * @param context  上下文
     * @param database 数据库
     */
    public DeleteBudgetRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    /**
     * 设置预算id
     *
     * @param id 预算id
     */
    public void setId(long id) {
        this.id = id;
        addParam("id", String.valueOf(id));
    }


    @Override
    public Void createFrom(int resultCode, Object data) throws Exception {
        // The response body is ignored; the result code alone decides whether the local row is
        // removed.
        if (resultCode == ResultCode.RC_OK) {
            BudgetDao.delete(database, id);
            NativeSynchronizer.sync(context, database);
        }
        return null;
    }

    @Override
    public String getPath() {
        return "/budget/delete";
    }
}
