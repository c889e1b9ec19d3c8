/*
 * Renames a category by id and, on an OK reply with a JSON object, writes the parsed category back
 * locally and syncs. Parsing happens before the code check, so the returned category can be
 * non-null even when nothing was stored.
 */
package bravevex.lonicera.data.request.category;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.db.CategoryDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.request.ParseUtils;
import bravevex.lonicera.data.sync.NativeSynchronizer;

import org.json.JSONObject;

/**
 * 流水分类-更新流水分类名称请求
 *
 */
public class UpdateCategoryNameRequest extends AuthorizeRequest<Category> {

    private SQLiteDatabase database;
    private Context context;

    /**
     * 构造器
     *
     * @param context  上下文
     * @param database 数据库
     */
    public UpdateCategoryNameRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    /**
     * 设置名称
     *
     * @param name 名称
     */
    public void setName(String name) {
        addParam("name", name);
    }

    /**
     * 设置要更改的流水分类id
     *
     * @param id 要更改的流水分类id
     */
    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }


    @Override
    public Category createFrom(int resultCode, Object data) throws Exception {
        Category category = null;
        // A non-object or null body returns null. A non-OK code with an object body returns the
        // parsed category without a local update.
        if (data != null && data instanceof JSONObject) {
            JSONObject jo = (JSONObject) data;
            category = ParseUtils.parseCategory(jo);

            if (category != null && resultCode == ResultCode.RC_OK) {
                // The update uses the server's category, so the stored name is the one in the
                // reply, not the one passed to setName.
                CategoryDao.update(database, category);
                NativeSynchronizer.sync(context, database);
            }
        }
        return category;
    }

    @Override
    public String getPath() {
        return "/category/updateName";
    }
}
