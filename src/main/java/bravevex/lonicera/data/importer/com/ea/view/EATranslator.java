/*
 * Converts the records returned by EAParser into app Transaction objects, adding each one to the
 * inherited transactions list. Tags become categories. A tag that findLocalCategory resolves
 * becomes a categoryId. Any other tag is kept by name and queued once per type and name in the
 * inherited categories list. A null or empty parse result returns without adding anything.
 */
package bravevex.lonicera.data.importer.com.ea.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.importer.DataTranslator;

public class EATranslator extends DataTranslator {

    public EATranslator(Context context, SQLiteDatabase db) {
        super(context, db);
    }

    @Override
    protected void translate(File dataFile) throws Exception {
        List<EATransaction> eaTransactions = EAParser.parser(context, dataFile);
        if (eaTransactions == null || eaTransactions.isEmpty()) {
            return;
        }
        for (int i = 0; i < eaTransactions.size(); i++) {
            EATransaction eaTransaction = eaTransactions.get(i);
            // Anything that is not INCOME maps to EXPENSE. The amount's sign has already been set
            // by EAParser to match the type.
            TransactionType type = TransactionType.EXPENSE;
            if (eaTransaction.transactionType == EATransactionType.INCOME) {
                type = TransactionType.INCOME;
            }
            Transaction transaction = new Transaction();
            transaction.type = type;
            transaction.amount = eaTransaction.amount;
            // Converts milliseconds to whole seconds in an int, so 90,500 ms becomes 90. A row
            // whose time failed to parse gets 0.
            transaction.createTime = (int) (eaTransaction.datePosted / 1000);
            transaction.datePosted = transaction.createTime;
            transaction.note = eaTransaction.note;
            if (!TextUtils.isEmpty(eaTransaction.tag)) {
                String categoryName = eaTransaction.tag;
                // The lookup takes the transaction type, so the same tag under expense and income
                // is resolved, and if needed queued, as two separate categories.
                Category localCategory = findLocalCategory(type, categoryName);
                if (localCategory != null) {
                    transaction.categoryId = localCategory.id;
                } else {
                    transaction.nCategoryName = categoryName;
                    //下面要判断同名的类别是否已被加入到待添加的类别集合中；否则同一个类别加入两次，
                    //就会有问题；
                    Category category = findCategory(type, categoryName);
                    if (category == null) {
                        category = new Category();
                        category.name = categoryName;
                        category.type = type;
                        categories.add(category);
                    }
                }
            }
            transaction.nAccountName = null;
            // Both coordinates are set to -1 for every imported row.
            transaction.latitude = -1;
            transaction.longitude = -1;
            transactions.add(transaction);
        }
    }
}
