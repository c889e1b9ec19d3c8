/*
 * Merges one category into another on the server and, when the reply is OK, repeats the merge
 * locally with the same two ids before syncing. Both setters store their id in a field because
 * createFrom takes nothing from the body. An id whose setter was never called stays 0.
 */
package bravevex.lonicera.data.request.category;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.db.CategoryDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.sync.NativeSynchronizer;

/**
 * 流水分类-合并流水分类请求
 *
 */
public class MergeCategoryRequest extends AuthorizeRequest<Void> {

    private SQLiteDatabase database;
    private Context context;

    /**
     * The category being merged away. It is passed to CategoryDao.merge first, ahead of targetId.
     */
    private long mergedId;
    private long targetId;

    /**
     * 构造器
     *
     * @param context  上下文
     * @param database 数据库
     */
    public MergeCategoryRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }


    /**
     * 设置被合并的分类id
     *
     * @param mergedId 被合并的分类id
     */
    public void setMergedId(long mergedId) {
        this.mergedId = mergedId;
        addParam("mergedId", String.valueOf(mergedId));
    }

    /**
     * 设置要合并到的目标分类id
     *
     * @param targetId 要合并到的目标分类id
     */
    public void setTargetId(long targetId) {
        this.targetId = targetId;
        addParam("targetId", String.valueOf(targetId));
    }


    @Override
    public Void createFrom(int resultCode, Object data) throws Exception {

        // Only the result code matters; the body is never read.
        if (resultCode == ResultCode.RC_OK) {
            CategoryDao.merge(database, mergedId, targetId);
            NativeSynchronizer.sync(context, database);
        }

        return null;
    }

    @Override
    public String getPath() {
        return "/category/merge";
    }
}
