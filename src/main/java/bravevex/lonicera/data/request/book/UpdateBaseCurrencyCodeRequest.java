/*
 * Sends a book id, a currency code and an optional flag to the update path, then on a successful
 * reply parses the returned book and writes it into the local database. The setters only queue
 * parameters through addParam, and createFrom runs on the response. The updateTransaction flag is
 * the only request value createFrom reads back. Local writes happen inside one SQLite transaction,
 * and the native sync runs only after that transaction has ended.
 */
package bravevex.lonicera.data.request.book;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.Book;
import bravevex.lonicera.data.db.BookDao;
import bravevex.lonicera.data.db.TransactionDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.request.ParseUtils;
import bravevex.lonicera.data.sync.NativeSynchronizer;

import org.json.JSONObject;

/**
 * 账本-更新账本的基准货币代码请求
 *
 */
public class UpdateBaseCurrencyCodeRequest extends AuthorizeRequest<Book> {

    private SQLiteDatabase database;
    private Context context;

    /**
     * Kept in a field because createFrom needs it. It stays false unless setUpdateTransaction is
     * called, and while false the local transaction rows keep their base currency.
     */
    private boolean updateTransaction;

    /**
     * 构造器
     *
     * @param context  上下文
     * @param database 数据库
     */
    public UpdateBaseCurrencyCodeRequest(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    /**
     * 设置账本id
     *
     * @param id 账本id
     */
    public void setId(String id) {
        addParam("id", id);
    }

    /**
     * 设置货币代码
     *
     * @param currencyCode 货币代码
     */
    public void setCurrencyCode(String currencyCode) {
        addParam("currencyCode", currencyCode);
    }


    /**
     * 设置修改账本的基准货币时，是否需要将账本的流水基准货币金额都一起转换
     *
     * @param updateTransaction 修改账本的基准货币时，是否需要将账本的流水基准货币金额都一起转换
     */
    public void setUpdateTransaction(boolean updateTransaction) {
        this.updateTransaction = updateTransaction;
        addParam("updateTransaction", String.valueOf(updateTransaction));
    }

    @Override
    public Book createFrom(int resultCode, Object data) throws Exception {
        Book book = null;
        // A non-OK code, null data or a non-object body returns null, and nothing is written
        // locally.
        if (resultCode == ResultCode.RC_OK && data != null && data instanceof JSONObject) {
            JSONObject jo = (JSONObject) data;
            book = ParseUtils.parseBook(jo);
            if (book != null) {
                // The book row and its transactions change together. If either DAO call throws,
                // setTransactionSuccessful is skipped, endTransaction rolls both back, and the
                // exception leaves createFrom before any sync.
                database.beginTransaction();
                try {
                    BookDao.update(database, book);
                    if (updateTransaction) {
                        TransactionDao.updateBaseCurrencyCode(database, book.id, book.type, book.currencyCode);
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }


                // Runs outside the transaction, so the sync sees committed rows. It is skipped
                // when parsing yields no book.
                NativeSynchronizer.sync(context, database);
            }
        }
        return book;
    }

    @Override
    public String getPath() {
        return "/book/updateBaseCurrencyCode";
    }
}
