/*
 * Collects suggested transactions for a new entry in three lists by type, each capped at the limit
 * given to the constructor. setGuessed puts the main guess in first, then addCandidates fills the
 * lists from strategy output, skipping any transaction whose category is already listed. recommend
 * turns one list into categories and tops it up from the database when it holds fewer than asked
 * for.
 */
package bravevex.lonicera.guess;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

/**
 * guess result
 *
 */
public class GuessResult {
    private final List<Transaction> expenses = new ArrayList<>();
    private final List<Transaction> incomes = new ArrayList<>();
    private final List<Transaction> transfers = new ArrayList<>();
    private final int limit;

    private Transaction guessed;

    public GuessResult(int candidateLimit) {
        this.limit = candidateLimit;
    }

    /**
     * Two transactions count as the same here when their categoryId matches; project and amount
     * are ignored.
     */
    private boolean contains(List<Transaction> trans, Transaction newTran) {
        if (trans == null || trans.isEmpty()) {
            return false;
        }

        if (newTran == null) {
            return false;
        }

        for (int i = 0; i < trans.size(); i++) {
            Transaction curTran = trans.get(i);
            if (curTran.categoryId == newTran.categoryId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Categories already in this type's list come first, and the result returns at once if they
     * reach count. Otherwise findClosestByAmount is asked for the shortfall, excluding those ids.
     * Example: count 5 with 2 listed categories asks for 3 more.
     */
    public List<Category> recommend(LoniceraApplication app, TransactionType type, double amount, int count) {
        List<Long> ignoredIds = new ArrayList<>();
        for (int i = 0; i < listOf(type).size(); i++) {
            Transaction tran = listOf(type).get(i);
            ignoredIds.add(tran.categoryId);
        }

        List<Category> result = CategoryDao.findByIds(app.getDatabase(), ignoredIds);
        if (result == null) {
            result = new ArrayList<>();
        }

        if (result.size() >= count) {
            return result;
        }

        List<Category> recommend = CategoryDao.findClosestByAmount(app.getDatabase(), type, count - ignoredIds.size(), amount,
                app.getSyncSettings().isSecondaryCategoryOpen(),
                app.getPreferences().isShowAllCategories() || type != TransactionType.EXPENSE,
                ignoredIds);
        if (recommend != null && !recommend.isEmpty()) {
            result.addAll(recommend);
        }

        return result;
    }

    public List<Transaction> listOf(TransactionType type) {
        if (type == TransactionType.EXPENSE) {
            return this.expenses;
        } else if (type == TransactionType.INCOME) {
            return this.incomes;
        } else if (type == TransactionType.TRANSFER) {
            return this.transfers;
        }

        // Any type other than the three kept here, including null, throws.
        throw new RuntimeException("unknown type:" + type);
    }

    public void addCandidates(List<Transaction> trans) {
        if (trans == null || trans.isEmpty()) {
            return;
        }

        if (isFull()) {
            return;
        }

        // Each item goes to its own type's list; a full list or a repeated category skips just
        // that item, and unknown types are dropped. Example: with limit 3 and expenses holding 3,
        // incomes can still grow.
        for (int i = 0; i < trans.size(); i++) {
            Transaction newTran = trans.get(i);
            List<Transaction> candidates = null;
            if (newTran.type == TransactionType.EXPENSE) {
                if (this.expenses.size() >= this.limit) {
                    continue;
                }

                if (contains(this.expenses, newTran)) {
                    continue;
                }

                candidates = this.expenses;
            } else if (newTran.type == TransactionType.INCOME) {
                if (this.incomes.size() >= this.limit) {
                    continue;
                }

                if (contains(this.incomes, newTran)) {
                    continue;
                }

                candidates = this.incomes;
            } else if (newTran.type == TransactionType.TRANSFER) {
                if (this.transfers.size() >= this.limit) {
                    continue;
                }

                if (contains(this.transfers, newTran)) {
                    continue;
                }

                candidates = this.transfers;
            } else {
                continue;
            }

            candidates.add(newTran);
        }


    }

    public void setGuessed(Transaction tran) {
        this.guessed = tran;
        if (this.guessed != null) {
            // Wrapping the guess in a list reuses addCandidates, so when called first the guess
            // takes the first slot of its type's list.
            List<Transaction> trans = new ArrayList<>();
            trans.add(guessed);
            addCandidates(trans);
        }

    }

    /**
     * True only once all three lists reach the limit; with a limit of 0 it is true from the start.
     */
    public boolean isFull() {
        return (this.expenses.size() >= this.limit
                && this.incomes.size() >= this.limit
                && this.transfers.size() >= this.limit);
    }
}
