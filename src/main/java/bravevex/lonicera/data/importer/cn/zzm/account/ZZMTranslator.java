/*
 * Builds accounts, categories and transactions from the rows ZZMParser returns. Each row is sorted
 * by its type tag: tag_init rows become cash accounts with an opening balance, and tagged or
 * untagged rows become income or expense transactions. tag_transfer rows are held back and paired
 * into transfers after all rows are read. Account names get a suffix naming the source app, so app
 * must be set before translate runs.
 */
package bravevex.lonicera.data.importer.cn.zzm.account;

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
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.importer.DataTranslator;

/**
 * ZZM 数据翻译
 *
 */
public class ZZMTranslator extends DataTranslator {
    public ZZMTranslator(Context context, SQLiteDatabase database) {
        super(context, database);
    }

    @Override
    protected void translate(File file) throws Exception {
        List<ZZMTransaction> zzmTransactions = ZZMParser.parser(context, file);
        if (zzmTransactions == null || zzmTransactions.isEmpty()) {
            return;
        }

        List<ZZMTransaction> transferCandidates = new ArrayList<>();

        for (int i = 0; i < zzmTransactions.size(); i++) {
            ZZMTransaction zzmTransaction = zzmTransactions.get(i);
            //无账户时，定义一个“默认”的账户
            if (TextUtils.isEmpty(zzmTransaction.accountName)) {
                zzmTransaction.accountName = context.getString(R.string.import_default_account);
            }
            // Every account and transaction built below uses this suffixed name, formatted from
            // import_from with the app name; a null app fails here.
            zzmTransaction.accountName = zzmTransaction.accountName + context.getString(R.string.import_from, app.name);


            ZZMType zzmType = new ZZMType(zzmTransaction.typeName);
            TransactionType transactionType = TransactionType.EXPENSE;
            // The sign decides the kind: a positive amount is income, and zero or negative is
            // expense, so -12.5 is an expense. The stored amount keeps its sign.
            if (zzmTransaction.amount > 0) {
                transactionType = TransactionType.INCOME;
            }
            if (ZZMType.TRANSFER == zzmType.getType()) {
                transactionType = TransactionType.TRANSFER;
            }

            switch (zzmType.getType()) {
                case ZZMType.NONE:
                case ZZMType.CATEGORY: {
                    Transaction transaction = new Transaction();
                    transaction.type = transactionType;
                    transaction.amount = zzmTransaction.amount;
                    // Times are divided by 1000 into seconds and narrowed to int.
                    transaction.createTime = (int) (zzmTransaction.createTime / 1000);
                    transaction.datePosted = (int) (zzmTransaction.datePosted / 1000);
                    transaction.note = zzmTransaction.note;

                    transaction.nAccountName = zzmTransaction.accountName;

                    //check category
                    if (!TextUtils.isEmpty(zzmType.getText())) {
                        String categoryName = zzmType.getText();
                        Category category = findLocalCategory(transactionType, categoryName);
                        if (category != null) {
                            transaction.categoryId = category.id;
                        } else {
                            transaction.nCategoryName = categoryName;
                            Category newCateogry = findCategory(transactionType, categoryName);
                            if (newCateogry == null) {
                                newCateogry = new Category();
                                newCateogry.name = categoryName;
                                newCateogry.type = transactionType;
                                categories.add(newCateogry);
                            }
                        }
                    }

                    transaction.latitude = -1;
                    transaction.longitude = -1;
                    transactions.add(transaction);
                    break;
                }
                case ZZMType.INIT: {

                    // Opening-balance row: it becomes a CASH account whose balance is the row
                    // amount, and adjustAccountTime replaces these times if it is called later.
                    Account account = new Account();
                    account.balance = zzmTransaction.amount;
                    account.name = zzmTransaction.accountName;
                    account.createTime = (int) (zzmTransaction.createTime / 1000);
                    account.updateTime = account.createTime;
                    account.balanceTime = account.createTime;
                    account.accessTime = account.createTime;

                    account.type = AccountType.CASH;
                    accounts.add(account);
                    break;
                }
                case ZZMType.TRANSFER: {
                    // A transfer needs both halves, so pairing waits until every row has been
                    // seen.
                    transferCandidates.add(zzmTransaction);
                    break;
                }
            }
        }


        //check transfer
        if (!transferCandidates.isEmpty()) {
            // 每轮都处理并移除第一个候选，因此 i 始终为 0
            for (int i = 0; i < transferCandidates.size(); ) {
                ZZMTransaction candidatei = transferCandidates.get(i);
                if (candidatei.note == null) {
                    // Keeps the built transfer from carrying a null note.
                    candidatei.note = "";
                }
                if (candidatei.accountName == null) {
                    candidatei.accountName = "";
                }

                // A partner must have exactly the negated amount, the same posting time and a
                // different account name. For example, -100 in Cash and +100 in Bank at the same
                // time give a transfer of 100 from Cash to Bank.
                for (int j = i + 1; j < transferCandidates.size(); j++) {
                    ZZMTransaction candidatej = transferCandidates.get(j);
                    if (candidatej.note == null) {
                        candidatej.note = "";
                    }
                    if (candidatej.accountName == null) {
                        candidatej.accountName = "";
                    }

                    // Exact double comparison, so the amounts must match precisely; 0 and -0 count
                    // as equal.
                    if (candidatei.amount != -candidatej.amount) {
                        continue;
                    }
                    if (candidatei.datePosted != candidatej.datePosted) {
                        continue;
                    }
                    if (candidatei.accountName.equals(candidatej.accountName)) {
                        continue;
                    }

                    //build transfer
                    Transaction transaction = new Transaction();
                    transaction.type = TransactionType.TRANSFER;
                    transaction.amount = candidatei.amount;
                    transaction.createTime = (int) (candidatei.createTime / 1000);
                    transaction.datePosted = (int) (candidatei.datePosted / 1000);
                    transaction.note = candidatei.note;

                    // The out account is the side whose amount is negative (candidate i's when it
                    // is zero), and the in account is the other side.
                    if (candidatei.amount <= 0) {
                        transaction.nOutAccountName = candidatei.accountName;
                        transaction.nInAccountName = candidatej.accountName;
                    } else {
                        transaction.nOutAccountName = candidatej.accountName;
                        transaction.nInAccountName = candidatei.accountName;
                    }
                    // Stored as a positive amount, with the direction carried by the out and in
                    // account names.
                    transaction.amount = Math.abs(transaction.amount);

                    transaction.latitude = -1;
                    transaction.longitude = -1;
                    transactions.add(transaction);

                    // Removing j before i keeps index i valid, since j is always larger.
                    transferCandidates.remove(j);
                    break;
                }

                // Removes the handled candidate whether or not a partner was found, so unmatched
                // transfer rows produce nothing.
                transferCandidates.remove(i);
            }
        }

    }
}
