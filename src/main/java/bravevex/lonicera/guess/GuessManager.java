/*
 * Guesses a transaction for an entered amount by asking a fixed set of strategies in order of
 * their past hit rate. load feeds every strategy the book's transactions, guess and guessList
 * query them, and confirm checks the user's real entry against the last guess. confirm then
 * records a hit or miss for the strategy that made it, which changes the next ordering. These
 * methods share lastGuess and strategyIndex and are synchronized on the manager.
 */
package bravevex.lonicera.guess;

import android.os.AsyncTask;

import java.util.Collections;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.guess.strategy.AmountGuess;
import bravevex.lonicera.guess.strategy.FrequencyGuess;
import bravevex.lonicera.guess.strategy.MedianGuess;
import bravevex.lonicera.guess.strategy.RecentGuess;
import bravevex.lonicera.model.Transaction;

/**
 * create transaction guess manager
 *
 */
public class GuessManager {
    /**
     * The number given to each strategy is its key in GuessStatStore, so hit rates are saved under
     * 1, 2, 3 and 6.
     */
    private final GuessStrategy[] strategies = new GuessStrategy[]{
            new FrequencyGuess(1),
            new AmountGuess(2),
            new RecentGuess(3),
            new MedianGuess(6),
    };
    private GuessStatStore stats;
    private Transaction lastGuess;
    private int strategyIndex;
    private final int bookId;
    private LoniceraApplication app;

    public GuessManager(LoniceraApplication app, int bookId) {
        this.app = app;
        this.stats = new GuessStatStore(app);
        this.bookId = bookId;
    }

    public synchronized Transaction guess(double amount) {
        amount = Math.abs(amount);

        // Arrays.sort treats the end bound as exclusive, so only the first three strategies are
        // reordered by rate and the last keeps its place.
        stats.sort(strategies, 0, strategies.length - 1);
        for (int i = 0; i < strategies.length; i++) {
            GuessStrategy item = strategies[i];
            this.lastGuess = item.pick(amount);
            if (this.lastGuess == null) {
                continue;
            }

            // Holds the strategy's key rather than its array position, since sorting moves
            // strategies; if every strategy returns null this field keeps its old value.
            this.strategyIndex = item.getCount();
            break;
        }

        return this.lastGuess;
    }

    public synchronized GuessResult guessList(double amount, int count) {
        GuessResult guessResult = new GuessResult(count);
        // Reuses the stored guess whatever amount it was made for; guess runs only when none is
        // stored.
        Transaction guess = lastGuess;
        if (guess == null) {
            guess = guess(amount);
        }
        guessResult.setGuessed(guess);

        amount = Math.abs(amount);

        for (int i = 0; i < strategies.length; i++) {
            GuessStrategy item = strategies[i];
            guessResult.addCandidates(item.candidates(amount));
            if (guessResult.isFull()) {
                break;
            }
        }

        return guessResult;
    }


    public String keyOf(Transaction tran) {
        return GuessStrategy.getKey(tran);
    }

    public void refreshAsync() {
        new LoadTask().execute();
    }

    private void applyToAll(List<Transaction> trans, long currentTimeMillis) {
        for (int i = 0; i < strategies.length; i++) {
            strategies[i].apply(trans, currentTimeMillis);
        }
    }


    public synchronized void load(List<Transaction> trans, long currentTimeMillis) {
        this.strategyIndex = -1;
        this.lastGuess = null;

        this.stats.load();
        if (trans == null || trans.isEmpty()) {
            return;
        }

        // Reverses the caller's list in place before the strategies see it.
        Collections.reverse(trans);

        applyToAll(trans, currentTimeMillis);
    }

    public synchronized boolean confirm(Transaction realInput) {
        boolean status;

        if (this.lastGuess == null || realInput == null) {
            status = false;
        } else {
            String guessKey = keyOf(this.lastGuess);
            String realKey = keyOf(realInput);
            status = guessKey.equals(realKey);
        }

        // A result is recorded only when a guess was made, so a null real input then counts as a
        // miss.
        if (this.lastGuess != null) {
            if (status) {
                this.stats.record(this.strategyIndex, true);
            } else {
                this.stats.record(this.strategyIndex, false);
            }
        }

        return status;
    }

    private class LoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            List<Transaction> trans = TransactionDao.listAllByDate(app.getDatabase());
            load(trans, System.currentTimeMillis());
            return null;
        }
    }


}
