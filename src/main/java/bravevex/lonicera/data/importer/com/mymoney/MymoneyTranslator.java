/*
 * Converts the records returned by MymoneyParser into app Transaction objects, added to the
 * inherited transactions list. Along the way it queues categories, projects and accounts that are
 * not already known in the inherited categories, projects and accounts lists. Categories are
 * matched by type and name, and projects by name alone. Account names get a localised suffix
 * naming the source app, then are matched by that full name, and a new cash account with zero
 * balance is created for each unmatched name. Transfers use account 1 as the out account.
 */
package bravevex.lonicera.data.importer.com.mymoney;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.data.bean.Account;
import bravevex.lonicera.data.bean.AccountType;
import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.bean.Project;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.importer.DataTranslator;

public class MymoneyTranslator extends DataTranslator {

    public MymoneyTranslator(Context context, SQLiteDatabase db) {
        super(context, db);
    }

    @Override
    protected void translate(File dataFile) throws Exception {
        List<MymoneyTransaction> mymoneyTransactions = MymoneyParser.parser(context, dataFile);
        if (mymoneyTransactions == null || mymoneyTransactions.isEmpty()) {
            return;
        }
        for (int i = 0; i < mymoneyTransactions.size(); i++) {
            MymoneyTransaction mymoneyTransaction = mymoneyTransactions.get(i);
            // Expense and any unmatched type stay EXPENSE. Income and transfer map directly, and a
            // balance change is decided by sign below.
            TransactionType type = TransactionType.EXPENSE;
            if (mymoneyTransaction.transactionType == MymoneyTransactionType.INCOME) {
                type = TransactionType.INCOME;
            } else if (mymoneyTransaction.transactionType == MymoneyTransactionType.TRANSFER) {
                type = TransactionType.TRANSFER;
            } else if (mymoneyTransaction.transactionType == MymoneyTransactionType.SMOOTH) {
                // A balance change with a positive amount becomes INCOME, and one with zero or
                // negative becomes EXPENSE. For example, -30.0 becomes EXPENSE with the amount
                // still -30.0.
                if (mymoneyTransaction.amount > 0) {
                    type = TransactionType.INCOME;
                } else {
                    type = TransactionType.EXPENSE;
                }
            }
            Transaction transaction = new Transaction();
            transaction.type = type;
            transaction.amount = mymoneyTransaction.amount;
            // Converts milliseconds to whole seconds in an int, so 90,500 ms becomes 90. A row
            // whose date failed to parse gets 0.
            transaction.createTime = (int) (mymoneyTransaction.datePosted / 1000);
            transaction.datePosted = transaction.createTime;
            transaction.merchant = mymoneyTransaction.merchant;
            transaction.note = mymoneyTransaction.note;
            if (!TextUtils.isEmpty(mymoneyTransaction.categoryName)) {
                // The lookup takes the type, so one category name used for both expense and income
                // gives two separate categories.
                Category localCategory = findLocalCategory(type, mymoneyTransaction.categoryName);
                if (localCategory != null) {
                    transaction.categoryId = localCategory.id;
                } else {
                    transaction.nCategoryName = mymoneyTransaction.categoryName;
                    //下面要判断同名的类别是否已被加入到待添加的类别集合中；否则同一个类别加入两次，
                    //就会有问题；
                    Category category = findCategory(type, mymoneyTransaction.categoryName);
                    if (category == null) {
                        category = new Category();
                        category.name = mymoneyTransaction.categoryName;
                        category.type = type;
                        categories.add(category);
                    }
                }
            }
            if (!TextUtils.isEmpty(mymoneyTransaction.projectName)) {
                // Projects carry no type and are matched by name alone. A project that is found is
                // linked by id; otherwise its name is kept and it is queued once.
                Project localProject = findLocalProject(mymoneyTransaction.projectName);
                if (localProject != null) {
                    transaction.projectId = localProject.id;
                } else {
                    transaction.nProjectName = mymoneyTransaction.projectName;
                    Project project = findProject(mymoneyTransaction.projectName);
                    if (project == null) {
                        project = new Project();
                        project.name = mymoneyTransaction.projectName;
                        projects.add(project);
                    }
                }
            }
            if (!TextUtils.isEmpty(mymoneyTransaction.accountName1)) {
                // The suffix is appended to the record itself, so the names stored on the
                // transaction and on any new account both include it.
                mymoneyTransaction.accountName1 += context.getString(R.string.import_from, app.name);
                // For a transfer, account 1 is the source account; for every other type it is the
                // transaction's only account.
                if (mymoneyTransaction.transactionType == MymoneyTransactionType.TRANSFER) {
                    transaction.nOutAccountName = mymoneyTransaction.accountName1;
                } else {
                    transaction.nAccountName = mymoneyTransaction.accountName1;
                }
                Account account = findAccount(mymoneyTransaction.accountName1);
                if (account == null) {
                    // Only a name that findAccount does not return gets a new account, so each
                    // suffixed name is queued once.
                    account = new Account();
                    account.balance = 0;
                    account.name = mymoneyTransaction.accountName1;
                    // The new account's timestamps come from the first row, in list order, that
                    // mentions the name.
                    account.createTime = (int) (mymoneyTransaction.datePosted / 1000);
                    account.updateTime = account.createTime;
                    account.balanceTime = account.createTime;
                    account.accessTime = account.createTime;
                    account.type = AccountType.CASH;
                    accounts.add(account);
                }
            }
            if (!TextUtils.isEmpty(mymoneyTransaction.accountName2)) {
                mymoneyTransaction.accountName2 += context.getString(R.string.import_from, app.name);
                // Account 2 always becomes the in account whenever it is non-empty, whatever the
                // transaction type.
                transaction.nInAccountName = mymoneyTransaction.accountName2;
                Account account = findAccount(mymoneyTransaction.accountName2);
                if (account == null) {
                    account = new Account();
                    account.balance = 0;
                    account.name = mymoneyTransaction.accountName2;
                    account.createTime = (int) (mymoneyTransaction.datePosted / 1000);
                    account.updateTime = account.createTime;
                    account.balanceTime = account.createTime;
                    account.accessTime = account.createTime;
                    account.type = AccountType.CASH;
                    accounts.add(account);
                }
            }
            // Both coordinates are set to -1 for every imported row.
            transaction.latitude = -1;
            transaction.longitude = -1;
            transactions.add(transaction);
        }
    }
}
