/*
 * Converts parsed workbook rows into the app's Transaction beans and queues the categories,
 * projects and accounts they refer to. translate runs the parser, then for each row maps the type
 * and converts the millisecond date to seconds. Categories and projects matched by
 * findLocalCategory or findLocalProject are linked by id. Other names are carried on the
 * transaction, and new beans are queued when findCategory or findProject return null. Account
 * names get an import suffix and are always carried by name, with a new CASH account queued when
 * findAccount finds none. All results collect in the transactions, categories, projects and
 * accounts lists inherited from DataTranslator.
 */
package bravevex.lonicera.data.importer.com.wacai365;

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

public class WacaiTranslator extends DataTranslator {

    public WacaiTranslator(Context context, SQLiteDatabase db) {
        super(context, db);
    }

    @Override
    protected void translate(File dataFile) throws Exception {
        List<WacaiTransaction> wacaiTransactions = WacaiParser.parser(context, dataFile);

        if (wacaiTransactions == null || wacaiTransactions.isEmpty()) {
            return;
        }

        for (int i = 0; i < wacaiTransactions.size(); i++) {
            WacaiTransaction wacaiTransaction = wacaiTransactions.get(i);
            // EXPENSE is the fallback, so any row type other than INCOME or TRANSFER imports as an
            // expense.
            TransactionType transactionType = TransactionType.EXPENSE;
            if (wacaiTransaction.transactionType == WacaiTransactionType.INCOME) {
                transactionType = TransactionType.INCOME;
            } else if (wacaiTransaction.transactionType == WacaiTransactionType.TRANSFER) {
                transactionType = TransactionType.TRANSFER;
            }

            Transaction t = new Transaction();
            t.type = transactionType;
            t.amount = wacaiTransaction.amount;

            // Converts milliseconds to whole seconds in an int; a row whose date failed to parse
            // arrives as 0 and gets a zero timestamp.
            t.createTime = (int) (wacaiTransaction.datePosted / 1000);
            t.datePosted = (int) (wacaiTransaction.datePosted / 1000);
            t.merchant = wacaiTransaction.merchant;
            t.note = wacaiTransaction.note;

            if (!TextUtils.isEmpty(wacaiTransaction.categoryName)) {
                Category localCategory = findLocalCategory(transactionType, wacaiTransaction.categoryName);
                if (localCategory != null) {
                    t.categoryId = localCategory.id;
                } else {
                    // With no local match, the transaction carries the category name instead of an
                    // id.
                    t.nCategoryName = wacaiTransaction.categoryName;
                    Category category = findCategory(transactionType, wacaiTransaction.categoryName);
                    if (category == null) {
                        category = new Category();
                        category.name = wacaiTransaction.categoryName;
                        category.type = transactionType;

                        categories.add(category);
                    }
                }
            }

            if (!TextUtils.isEmpty(wacaiTransaction.projectName)) {
                Project localProject = findLocalProject(wacaiTransaction.projectName);
                if (localProject != null) {
                    t.projectId = localProject.id;
                } else {
                    t.nProjectName = wacaiTransaction.projectName;
                    Project project = findProject(wacaiTransaction.projectName);
                    if (project == null) {
                        project = new Project();
                        project.name = wacaiTransaction.projectName;
                        projects.add(project);
                    }
                }
            }

            if (!TextUtils.isEmpty(wacaiTransaction.accountName1)) {
                // Appends the localized import_from text, formatted with app.name, to the name.
                // This also changes the WacaiTransaction itself, and the suffixed name is what
                // findAccount and any new Account use.
                wacaiTransaction.accountName1 += context.getString(R.string.import_from, app.name);
                // For transfer-type rows accountName1 is the source account; income and expense
                // rows use it as their only account.
                if (wacaiTransaction.transactionType == WacaiTransactionType.TRANSFER) {
                    t.nOutAccountName = wacaiTransaction.accountName1;
                } else {
                    t.nAccountName = wacaiTransaction.accountName1;
                }

                Account account = findAccount(wacaiTransaction.accountName1);
                if (account == null) {
                    // A new account starts as CASH with a zero balance, and all four of its
                    // timestamps take the date of the row that first creates it.
                    account = new Account();
                    account.balance = 0;
                    account.name = wacaiTransaction.accountName1;
                    account.createTime = (int) (wacaiTransaction.datePosted / 1000);
                    account.updateTime = account.createTime;
                    account.balanceTime = account.createTime;
                    account.accessTime = account.createTime;
                    account.type = AccountType.CASH;
                    accounts.add(account);
                }
            }

            if (!TextUtils.isEmpty(wacaiTransaction.accountName2)) {
                wacaiTransaction.accountName2 += context.getString(R.string.import_from, app.name);
                // accountName2 is always the receiving side; only the parser's transfer-type
                // branches set it.
                t.nInAccountName = wacaiTransaction.accountName2;
                Account account = findAccount(wacaiTransaction.accountName2);
                if (account == null) {
                    account = new Account();
                    account.balance = 0;
                    account.name = wacaiTransaction.accountName2;
                    account.createTime = (int) (wacaiTransaction.datePosted / 1000);
                    account.updateTime = account.createTime;
                    account.balanceTime = account.createTime;
                    account.accessTime = account.createTime;
                    account.type = AccountType.CASH;
                    accounts.add(account);
                }
            }
            t.latitude = -1;
            t.longitude = -1;

            transactions.add(t);
        }
    }
}
