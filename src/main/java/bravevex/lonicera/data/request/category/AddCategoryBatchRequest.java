/*
 * Creates several categories under one type and parent in a single POST, sending the names as one
 * JSON array string, and stores the categories the server returns. Only a database is held, no
 * Context, and createFrom calls no NativeSynchronizer, so local rows change without a sync.
 */
package bravevex.lonicera.data.request.category;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import bravevex.android.sdk.http.Method;
import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.db.CategoryDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.request.ParseUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 流水分类-添加流水分类请求（批量）
 *
 */
public class AddCategoryBatchRequest extends AuthorizeRequest<List<Category>> {

    private SQLiteDatabase database;

    /**
     * 构造器
     *
     * @param database 数据库
     */
    public AddCategoryBatchRequest(SQLiteDatabase database) {
        this.database = database;
    }


    /**
     * 设置流水分类类型
     *
     * @param type 流水分类类型
     */
    public void setType(TransactionType type) {
        // Sends the enum's nativeInt value rather than its name.
        addParam("type", String.valueOf(type.nativeInt));
    }

    /**
     * 设置父流水分类id
     *
     * @param parentId 父流水分类id
     */
    public void setParentId(long parentId) {
        addParam("parentId", String.valueOf(parentId));
    }

    /**
     * 设置流水分类名称
     *
     * @param categories 流水分类名称
     */
    public void seCategories(List<String> categories) {
        // With a null or empty list, no "names" parameter is added at all.
        if (categories == null || categories.isEmpty()) {
            return;
        }

        // Each name becomes one array element in list order. For example, "Food" and "Rent" are
        // sent as the single string ["Food","Rent"].
        JSONArray categoryArray = new JSONArray();
        for (int i = 0; i < categories.size(); i++) {
            categoryArray.put(categories.get(i));
        }

        addParam("names", categoryArray.toString());
    }


    @Override
    public List<Category> createFrom(int resultCode, Object data) throws Exception {
        List<Category> categories = null;
        if (resultCode == ResultCode.RC_OK && data != null && data instanceof JSONObject) {
            JSONObject jo = (JSONObject) data;
            categories = ParseUtils.parseCategories(jo);

            // A null or empty parse result is returned as is, before any database access.
            if (categories == null || categories.isEmpty()) {
                return categories;
            }

            // Every returned id is deleted before addAll, so rows already holding those ids are
            // removed first and the insert acts as an overwrite.
            for (int i = 0; i < categories.size(); i++) {
                Category k = categories.get(i);
                CategoryDao.delete(database, k.id);
            }

            CategoryDao.addAll(database, categories);
        }
        return categories;
    }

    @Override
    public String getPath() {
        return "/category/addBatch";
    }

    @Override
    public int getMethod() {
        // The names array travels as a POST parameter.
        return Method.POST;
    }
}
