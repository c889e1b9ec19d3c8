/*
 * Calls the registered RefreshedListener when a "bravevex.lonicera.refreshed" broadcast arrives;
 * other actions, null intents and a missing listener are ignored.
 */
package bravevex.lonicera.receiver;

import android.content.Context;
import android.content.Intent;

public class RefreshedReceiver extends BaseBroadcastReceiver {

    private RefreshedListener listener;

    /**
     * Replaces any earlier listener; null silences callbacks while the receiver stays registered.
     */
    public void setListener(RefreshedListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        if (intent != null && "bravevex.lonicera.refreshed".equals(intent.getAction())) {
            if (listener != null) {
                listener.onRefreshed();
            }
        }
    }

    public interface RefreshedListener {
        void onRefreshed();
    }
}
