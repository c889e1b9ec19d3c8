/*
 * Calls the registered TransactionFinishedListener when a "bravevex.lonicera.transaction.finished"
 * broadcast arrives; other actions, null intents and a missing listener are ignored.
 */
package bravevex.lonicera.receiver;

import android.content.Context;
import android.content.Intent;

/**
 * 交易完结广播接收器
 */
public class TransactionFinishedReceiver extends BaseBroadcastReceiver {

    private TransactionFinishedListener listener;

    /**
     * Replaces any earlier listener; null silences callbacks while the receiver stays registered.
     */
    public void setListener(TransactionFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        if (intent != null && "bravevex.lonicera.transaction.finished".equals(intent.getAction())) {
            if (listener != null) {
                listener.onTransactionFinished();
            }
        }
    }

    public interface TransactionFinishedListener {
        void onTransactionFinished();
    }
}
