/*
 * Quick settings tile that shows, as its label, the balance of all stored income and expense
 * transactions. Tapping it opens the assistant chat in add-transaction mode. The label is
 * recomputed from the database whenever the tile is added or starts listening.
 */
package bravevex.lonicera.autoaccounting;


import bravevex.lonicera.R;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.ai.asst.AsstMessageActivity;

import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.ai.asst.ChatSession;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.TransactionType;

/**
 * 快捷方式 - AI助手
 *
 */
public class AITileService extends TileService {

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
        Intent intent = new Intent(this, AsstMessageActivity.class);
        intent.putExtra("sessionType", ChatSession.Type.ADD_TRANSACTION.value);
        // The chat starts in a new task that clears the existing one, and the shade is collapsed.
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
        // Null, not zero, marks that no income or expense transaction was seen, so the label can
        // fall back to the tile name.
        Double balance = null;
        if (transactions != null && !transactions.isEmpty()) {
            for (Transaction transaction : transactions) {
                if (transaction.type != TransactionType.EXPENSE && transaction.type != TransactionType.INCOME) {
                    continue;
                }
                if (balance == null) {
                    balance = 0d;
                }
                // Amounts are added as stored, with no sign change by type. Amounts 100 and -30
                // give a label of the balance text plus the formatted 70, and other transaction
                // types are skipped.
                balance = balance + transaction.amount;
            }
        }
        if (balance == null) {
            return getString(R.string.ai_tile_label);
        }
        return getString(R.string.balance) + " " + MoneyFormatter.format(balance, 2, true);
    }

}
