package bravevex.lonicera.guess.strategy;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.guess.GuessStrategy;
import bravevex.lonicera.model.Transaction;

/**
 * Guesses the transaction whose amount is nearest to the entered one. A pick is made only when
 * that amount is within 1% of the entered amount.
 */
public class AmountGuess extends GuessStrategy {
    private static final int CANDIDATE_COUNT = 3;

    private List<Transaction> transactions = new ArrayList<>();

    public AmountGuess(int count) {
        super(count);
    }

    @Override
    public synchronized void apply(List<Transaction> trans, long currentTimeMillis) {
        transactions = trans == null ? new ArrayList<Transaction>() : new ArrayList<>(trans);
    }

    @Override
    public synchronized Transaction pick(double amount) {
        Transaction closest = closest(transactions, amount);
        if (closest == null || Math.abs(Math.abs(closest.amount) - amount) > amount * 0.01) {
            return null;
        }
        return closest;
    }

    @Override
    public synchronized List<Transaction> candidates(double amount) {
        return nearest(new ArrayList<>(transactions), amount, CANDIDATE_COUNT);
    }
}
