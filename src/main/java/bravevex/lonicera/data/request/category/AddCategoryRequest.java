/*
 * Adds one category by type, parent id and name, and on success writes the returned category to
 * the local table and syncs. createFrom parses the body before it looks at the result code. A
 * parsed category is therefore returned whenever the body is a JSON object, while the local write
 * and the sync also require RC_OK.
 */
package bravevex.lonicera.data.request.category;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.db.CategoryDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.request.ParseUtils;
import bravevex.lonicera.data.sync.NativeSynchronizer;

import org.json.JSONObject;

/**
 * 流水分类-添加流水分类请求
 *
 */
public class AddCategoryRequest extends AuthorizeRequest<Category> {

    private SQLiteDatabase database;
    private Context context;

    /**
     * 构造器
     *
     * @param context  上下文
     * @param database 数据库
     */
    public AddCategoryRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }


    /**
     * 设置流水分类类型
     *
     * @param type 流水分类类型
     */
    public void setType(TransactionType type) {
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
     * @param name 流水分类名称
     */
    public void setName(String name) {
        addParam("name", name);
    }


    @Override
    public Category createFrom(int resultCode, Object data) throws Exception {
        Category category = null;
        // The result code is checked only afterwards. A non-OK code with an object body still
        // returns the parsed category but stores nothing.
        if (data != null && data instanceof JSONObject) {
            JSONObject jo = (JSONObject) data;
            category = ParseUtils.parseCategory(jo);

            if (category != null && resultCode == ResultCode.RC_OK) {
                // Deleting by id before adding replaces any existing row with that id, so a
                // repeated reply for the same category leaves a single row.
                CategoryDao.delete(database, category.id);
                CategoryDao.add(database, category);
                NativeSynchronizer.sync(context, database);
            }
        }
        return category;
    }

    @Override
    public String getPath() {
        return "/category/add";
    }
}
