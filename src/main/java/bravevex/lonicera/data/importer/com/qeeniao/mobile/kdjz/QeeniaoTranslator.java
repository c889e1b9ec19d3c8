/*
 * Converts a parsed spreadsheet into the app's own records by filling the account, category,
 * project and transaction lists inherited from DataTranslator. Each row first gets an app
 * transaction type, and its account and category are registered if they are not already known.
 * Rows that are not transfers become transactions at once, while transfer rows are held back. A
 * second pass pairs each held transfer row with its opposite leg and emits one transfer for each
 * pair.
 */
package bravevex.lonicera.data.importer.com.qeeniao.mobile.kdjz;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.data.bean.Account;
import bravevex.lonicera.data.bean.AccountType;
import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.bean.Project;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.importer.DataTranslator;

public class QeeniaoTranslator extends DataTranslator {

	public QeeniaoTranslator(Context ctx, SQLiteDatabase db) {
		super(ctx, db);
	}

	@Override
	protected void translate(File file) throws Exception {
		List<QeeniaoTransaction> qeeniaoTransactions = QeeniaoParser.parser(context, file);
		if (qeeniaoTransactions == null || qeeniaoTransactions.isEmpty()) return;

		List<QeeniaoTransaction> transferTransactions = new ArrayList<QeeniaoTransaction>();
		for (int i = 0; i < qeeniaoTransactions.size(); i++) {
			QeeniaoTransaction qeeniaoTransaction = qeeniaoTransactions.get(i);

			// Transfer rows stay EXPENSE here, so their categories are looked up and created as
			// expense categories, matching the EXPENSE lookup in the pairing pass. Balancing rows
			// become INCOME only when positive; zero or negative amounts become EXPENSE.
			TransactionType transactionType = TransactionType.EXPENSE;
			if (qeeniaoTransaction.transactionType == QeeniaoTransactionType.INCOME) {
				transactionType = TransactionType.INCOME;
			} else if (qeeniaoTransaction.transactionType == QeeniaoTransactionType.SMOOTH) {
				if (qeeniaoTransaction.amount > 0) {
					transactionType = TransactionType.INCOME;
				} else {
					transactionType = TransactionType.EXPENSE;
				}
			}

			// A blank account name falls back to the default import account, typed as cash.
			if (TextUtils.isEmpty(qeeniaoTransaction.accountName)) {
				qeeniaoTransaction.accountName = context.getString(R.string.import_default_account);
				qeeniaoTransaction.accountType = QeeniaoAccountType.CASH;
			}
			// Every account name gets the import_from suffix built from app.name, so the lookups
			// below and the pairing pass all compare suffixed names.
			qeeniaoTransaction.accountName = qeeniaoTransaction.accountName + context.getString(R.string.import_from, app.name);

			if (!TextUtils.isEmpty(qeeniaoTransaction.accountName)) {
				AccountType accountType = null;
				if (qeeniaoTransaction.accountType != null) {
					accountType = qeeniaoTransaction.accountType.toYouBoheAccountType();
				}
				// Only accounts gathered during this import are searched; a new account starts
				// with zero balance and with all its timestamps set to the row's date in seconds.
				Account localAccount = findAccount(qeeniaoTransaction.accountName, accountType);
				if (localAccount == null) {//从其它文件中也没导入这个账户
					localAccount = new Account();
					localAccount.balance = 0;
					localAccount.name = qeeniaoTransaction.accountName;
					localAccount.createTime = (int) (qeeniaoTransaction.datePosted / 1000);
					localAccount.updateTime = localAccount.createTime;
					localAccount.balanceTime = localAccount.createTime;
					localAccount.accessTime = localAccount.createTime;
					localAccount.type = qeeniaoTransaction.accountType.toYouBoheAccountType();
					accounts.add(localAccount);
				}
			}

			// A missing category is created once, under transactionType, unless a stored local
			// category with that name and type already exists.
			if (!TextUtils.isEmpty(qeeniaoTransaction.categoryName)) {
				Category localCategory = findCategory(transactionType, qeeniaoTransaction.categoryName);
				if (localCategory == null) {//从其它文件中也没导入这个分类
					localCategory = findLocalCategory(transactionType, qeeniaoTransaction.categoryName);
					if (localCategory == null) {//本地数据也没有找到这个分类
						localCategory = new Category();
						localCategory.name = qeeniaoTransaction.categoryName;
						localCategory.type = transactionType;
						categories.add(localCategory);
					}
				}
			}

			if (qeeniaoTransaction.transactionType == QeeniaoTransactionType.TRANSFER) {
				transferTransactions.add(qeeniaoTransaction);
			} else {
				Transaction transaction = new Transaction();
				transaction.type = transactionType;
				transaction.amount = qeeniaoTransaction.amount;
				// Dividing milliseconds by 1000 and casting to int gives epoch seconds.
				transaction.createTime = (int) (qeeniaoTransaction.datePosted / 1000);
				transaction.datePosted = (int) (qeeniaoTransaction.datePosted / 1000);
				transaction.note = qeeniaoTransaction.note;

				transaction.nAccountName = qeeniaoTransaction.accountName;
				transaction.mAccountType = qeeniaoTransaction.accountType.toYouBoheAccountType();
				// A category gathered in this import is linked by name through nCategoryName; one
				// already stored locally is linked by its id.
				if (!TextUtils.isEmpty(qeeniaoTransaction.categoryName)) {
					Category localCategory = findCategory(transactionType, qeeniaoTransaction.categoryName);
					if (localCategory == null) {
						localCategory = findLocalCategory(transactionType, qeeniaoTransaction.categoryName);
						if (localCategory != null) {//本地数据找到了这个分类
							transaction.categoryId = localCategory.id;
						}
					} else {//从其它文件中也导入了这个分类
						transaction.nCategoryName = qeeniaoTransaction.categoryName;
					}
				}

				// Project names come only from balancing rows; a stored project is linked by id,
				// and otherwise the name is kept and a new Project is registered once.
				if (!TextUtils.isEmpty(qeeniaoTransaction.projectName)) {
					Project localProject = findLocalProject(qeeniaoTransaction.projectName);
					if (localProject != null) {
						transaction.projectId = localProject.id;
					} else {
						transaction.nProjectName = qeeniaoTransaction.projectName;
						Project project = findProject(qeeniaoTransaction.projectName);
						if (project == null) {
							project = new Project();
							project.name = qeeniaoTransaction.projectName;
							projects.add(project);
						}
					}
				}

				transaction.latitude = -1;
				transaction.longitude = -1;

				transactions.add(transaction);
			}

		}

		// Pairs legs greedily: for the row at i, the partner is the first later row with the
		// negated amount, the same date, note and category, and a different account name or type.
		// Both rows are removed and i is decremented, so the loop examines the same index again. A
		// row with no partner is also removed, so an unmatched leg yields no transaction.
		if (!transferTransactions.isEmpty()) {
			for (int i = 0; i < transferTransactions.size(); i++) {
				QeeniaoTransaction transaction1 = transferTransactions.get(i);
				// Nulls become empty strings so that equals can be called in the match test.
				if (transaction1.note == null) {
					transaction1.note = "";
				}
				if (transaction1.categoryName == null) {
					transaction1.categoryName = "";
				}
				if (transaction1.accountName == null) {
					transaction1.accountName = "";
				}
				for (int j = i + 1; j < transferTransactions.size(); j++) {
					QeeniaoTransaction transaction2 = transferTransactions.get(j);
					if (transaction2.note == null) {
						transaction2.note = "";
					}
					if (transaction2.categoryName == null) {
						transaction2.categoryName = "";
					}
					if (transaction2.accountName == null) {
						transaction2.accountName = "";
					}
					// Example: -100 from account A and 100 into account B, with the same date,
					// note and category, form a match; two legs on the same account and type never
					// do.
					if (transaction1.amount == -transaction2.amount
							&& transaction1.datePosted == transaction2.datePosted
							&& transaction1.note.equals(transaction2.note)
							&& transaction1.categoryName.equals(transaction2.categoryName)
							&& !(transaction1.accountName.equals(transaction2.accountName)
							&& transaction1.accountType == transaction2.accountType)) {
						Transaction transaction = new Transaction();
						transaction.type = TransactionType.TRANSFER;
						transaction.amount = transaction1.amount;
						transaction.createTime = (int) (transaction1.datePosted / 1000);
						transaction.datePosted = (int) (transaction1.datePosted / 1000);
						transaction.note = transaction1.note;

						// The leg that is not positive is the outgoing account, so in the example
						// A is out and B is in.
						if (transaction1.amount <= 0) {
							transaction.nOutAccountName = transaction1.accountName;
							transaction.mOutAccountType = transaction1.accountType.toYouBoheAccountType();

							transaction.nInAccountName = transaction2.accountName;
							transaction.mInAccountType = transaction2.accountType.toYouBoheAccountType();
						} else {
							transaction.nOutAccountName = transaction2.accountName;
							transaction.mOutAccountType = transaction2.accountType.toYouBoheAccountType();

							transaction.nInAccountName = transaction1.accountName;
							transaction.mInAccountType = transaction1.accountType.toYouBoheAccountType();
						}

						if (!TextUtils.isEmpty(transaction1.categoryName)) {
							Category localCategory = findCategory(TransactionType.EXPENSE, transaction1.categoryName);
							if (localCategory == null) {
								localCategory = findLocalCategory(TransactionType.EXPENSE, transaction1.categoryName);
								if (localCategory != null) {//本地数据找到了这个分类
									transaction.categoryId = localCategory.id;
								}
							} else {//从其它文件中也导入了这个分类
								transaction.nCategoryName = transaction1.categoryName;
							}
						}
						// The stored transfer amount is never negative, whichever leg came first.
						transaction.amount = Math.abs(transaction.amount);
						transaction.latitude = -1;
						transaction.longitude = -1;
						transactions.add(transaction);

						// j is removed before i; because j > i, index i still points at the first
						// leg.
						transferTransactions.remove(j);
						break;
					}
				}

				transferTransactions.remove(i);
				i--;
			}

		}

	}
}
