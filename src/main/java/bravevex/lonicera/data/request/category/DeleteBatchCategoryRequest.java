/*
 * Deletes a list of categories on the server by id and, once the reply is OK, removes the same
 * list locally and syncs. setDeleteCategories must be called before the request runs. It stores
 * the list that createFrom later passes to CategoryDao.deleteBatch and also builds the "ids"
 * parameter.
 */
package bravevex.lonicera.data.request.category;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.db.CategoryDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.sync.NativeSynchronizer;
import bravevex.lonicera.util.StringUtils;

/**
 * 流水分类-删除流水分类请求（批量）
 *
 */
public class DeleteBatchCategoryRequest extends AuthorizeRequest<Void> {

    private SQLiteDatabase database;
    private Context context;

    private List<Category> deleteCategories;

    /**
     * 构造器
     *
     * @param context  上下文
     * @param database 数据库
     */
    public DeleteBatchCategoryRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    /**
     * 设置要删除的种类对象
     *
     * @param deleteCategories 要删除的种类对象
     */
    public void setDeleteCategories(List<Category> deleteCategories) {
        // The field is assigned before the check, so after a rejected call it holds the null or
        // empty list that was passed in.
        this.deleteCategories = deleteCategories;

        if (deleteCategories == null || deleteCategories.isEmpty()) {
            throw new IllegalArgumentException("deleteCategories can't be null.");
        }

        // Ids are copied in list order. Categories with ids 3, 7 and 9 give {3, 7, 9}, which
        // StringUtils.getArrayString joins using a comma separator.
        long[] ids = new long[deleteCategories.size()];
        for (int i = 0; i < deleteCategories.size(); i++) {
            Category k = deleteCategories.get(i);
            ids[i] = k.id;
        }

        addParam("ids", StringUtils.getArrayString(ids, ","));
    }

    @Override
    public Void createFrom(int resultCode, Object data) throws Exception {

        // The response body is ignored; the local delete uses the stored list, not server data.
        if (resultCode == ResultCode.RC_OK) {
            CategoryDao.deleteBatch(database, deleteCategories);
            NativeSynchronizer.sync(context, database);
        }

        return null;
    }

    @Override
    public String getPath() {
        return "/category/deleteBatch";
    }
}
