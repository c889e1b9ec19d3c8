/*
 * Sends new display order numbers for a list of categories and, on an OK reply, writes the same
 * list to the local table and syncs. setOrderCategories must run first. It keeps the list for
 * createFrom and derives two parallel comma-joined parameters, "ids" and "orderNumbers", whose
 * positions line up. The local update relies on the orderNumber values already set on the
 * categories, not on anything in the reply.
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
 * 流水分类-更新流水分类排列顺序请求
 *
 */
public class UpdateCategoryOrderRequest extends AuthorizeRequest<Void> {

    private SQLiteDatabase database;
    private Context context;

    private List<Category> orderCategories;

    /**
     * 构造器
     *
     * @param context  上下文
     * @param database 数据库
     */
    public UpdateCategoryOrderRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    /**
     * 设置要更改的排序种类对象
     *
     * @param orderCategories 要更改的排序种类对象
     */
    public void setOrderCategories(List<Category> orderCategories) {
        // Stored before validation, so a rejected null or empty list still replaces the field.
        this.orderCategories = orderCategories;

        if (orderCategories == null || orderCategories.isEmpty()) {
            throw new IllegalArgumentException("orderCategories can't be null.");
        }

        // Both arrays are filled from the same index. Categories (id 4, order 2) and (id 9, order
        // 1) give ids {4, 9} and orderNumbers {2, 1}, so element i of each array describes one
        // category.
        long[] ids = new long[orderCategories.size()];
        int[] orderNumbers = new int[orderCategories.size()];
        for (int i = 0; i < orderCategories.size(); i++) {
            Category k = orderCategories.get(i);
            ids[i] = k.id;
            orderNumbers[i] = k.orderNumber;
        }
        setOrderNumbers(ids, orderNumbers);
    }

    /**
     * 设置要更新的id和顺序号
     *
     * @param ids          要更新的种类id
     * @param orderNumbers 要更新的排序号
     */
    private void setOrderNumbers(long[] ids, int[] orderNumbers) {
        // The only caller builds both arrays from one non-empty list. Their lengths therefore
        // always match here, and the exception is not reached through setOrderCategories.
        if (ids == null || ids.length <= 0 || orderNumbers == null || orderNumbers.length <= 0
                || ids.length != orderNumbers.length) {
            throw new IllegalArgumentException("Bad ids or orderNumbers.");
        }
        addParam("ids", StringUtils.getArrayString(ids, ","));
        addParam("orderNumbers", StringUtils.getArrayString(orderNumbers, ","));
    }


    @Override
    public Void createFrom(int resultCode, Object data) throws Exception {
        if (resultCode == ResultCode.RC_OK) {
            // The stored list is written as given, so its orderNumber fields must already hold the
            // new order before the request is sent.
            CategoryDao.updateBatch(database, orderCategories);
            NativeSynchronizer.sync(context, database);
        }
        return null;
    }

    @Override
    public String getPath() {
        return "/category/updateOrder";
    }
}
