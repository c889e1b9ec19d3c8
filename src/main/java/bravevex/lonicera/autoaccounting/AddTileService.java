/*
 * Quick settings tile labelled with the balance of all stored income and expense transactions;
 * tapping it opens the calculator for quick entry. The balance is read from the database each time
 * the tile is added or starts listening, and the tile is always marked active.
 */
package bravevex.lonicera.autoaccounting;


import bravevex.lonicera.R;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.calculator.CalculatorActivity;

import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.TransactionType;

/**
 * 快捷方式 - 快捷记账
 *
 */
public class AddTileService extends TileService {

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        refreshTile();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        refreshTile();
    }

    @Override
    public void onClick() {
        Intent intent = new Intent(this, CalculatorActivity.class);
        intent.putExtra("hasNextStep", true);
        intent.putExtra("isNeedGuard", false);
        // Starts the calculator in a cleared new task and collapses the shade, since a tile launch
        // comes from outside any activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityAndCollapse(intent);
    }

    public final void refreshTile() {
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setLabel(getBalanceText());
            tile.setState(Tile.STATE_ACTIVE);
            tile.updateTile();
        }
    }

    public final String getBalanceText() {
        List<Transaction> transactions = TransactionDao.listAllByDate(LoniceraApplication.getInstance().getDatabase());
        // Stays null when no income or expense transaction exists, which includes a null or empty
        // list, so the plain tile name is shown.
        Double balance = null;
        if (transactions != null && !transactions.isEmpty()) {
            for (Transaction transaction : transactions) {
                if (transaction.type != TransactionType.EXPENSE && transaction.type != TransactionType.INCOME) {
                    continue;
                }
                if (balance == null) {
                    balance = 0d;
                }
                // Amounts are summed as stored, whatever the type: amounts 100 and -30 give a
                // label of the balance text plus the formatted 70.
                balance = balance + transaction.amount;
            }
        }
        if (balance == null) {
            return getString(R.string.add_tile_label);
        }
        return getString(R.string.balance) + " " + MoneyFormatter.format(balance, 2, true);
    }

}
