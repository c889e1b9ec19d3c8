/*
 * Feeds the rows from EverydayParser into the inherited transactions list as Transaction beans,
 * and adds unmatched category names to the inherited categories list. Each row's type, signed
 * amount, note and date carry over, with the date turned from milliseconds into whole seconds. A
 * row's category name is first looked up with findLocalCategory; on a hit only its id is stored.
 * Otherwise the name goes into nCategoryName, and if findCategory returns nothing, a new Category
 * with that name and type is queued.
 */
package bravevex.lonicera.data.importer.com.sevendosoft.tools.everydayaccount;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.importer.DataTranslator;

public class EverydayTranslator extends DataTranslator {

    public EverydayTranslator(Context context, SQLiteDatabase db) {
        super(context, db);
    }

    @Override
    protected void translate(File file) throws Exception {
        // Parser exceptions are not caught here, so a bad file adds nothing and the exception
        // reaches the caller.
        List<EverydayTransaction> everydayTransactions = EverydayParser.parser(context, file);
        if (everydayTransactions == null || everydayTransactions.isEmpty()) {
            return;
        }
        for (int i = 0; i < everydayTransactions.size(); i++) {
            EverydayTransaction originTransaction = everydayTransactions.get(i);
            TransactionType type = TransactionType.EXPENSE;
            if (originTransaction.transactionType == EverydayTransactionType.INCOME) {
                type = TransactionType.INCOME;
            }

            Transaction transaction = new Transaction();
            transaction.type = type;
            transaction.amount = originTransaction.amount;
            // Milliseconds are divided by 1000 and truncated to int seconds, e.g. 86,400,000
            // becomes 86,400; both createTime and datePosted take the row's date.
            transaction.createTime = (int) (originTransaction.datePosted / 1000);
            transaction.datePosted = (int) (originTransaction.datePosted / 1000);
            transaction.note = originTransaction.note;

            String categoryName = originTransaction.categoryName;
            if (!TextUtils.isEmpty(categoryName)) {
                Category localCategory = findLocalCategory(type, originTransaction.categoryName);
                if (localCategory != null) {
                    transaction.categoryId = localCategory.id;
                } else {
                    transaction.nCategoryName = originTransaction.categoryName;
                    Category category = findCategory(type, originTransaction.categoryName);
                    if (category == null) {
                        category = new Category();
                        category.name = originTransaction.categoryName;
                        category.type = type;
                        categories.add(category);
                    }
                }
            }

            // Parsed rows hold no account or location, so these are set to fixed values.
            transaction.nAccountName = null;
            transaction.latitude = -1;
            transaction.longitude = -1;

            transactions.add(transaction);
        }

    }

}
