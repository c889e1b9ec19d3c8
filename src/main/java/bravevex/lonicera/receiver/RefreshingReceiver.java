/*
 * Forwards each "bravevex.lonicera.refreshing" broadcast to its RefreshingListener when one is
 * set; other actions and null intents are ignored.
 */
package bravevex.lonicera.receiver;

import android.content.Context;
import android.content.Intent;

public class RefreshingReceiver extends BaseBroadcastReceiver {

    private RefreshingListener listener;

    @Override
    public void handleIntent(Context context, Intent intent) {
        if (intent != null && "bravevex.lonicera.refreshing".equals(intent.getAction())) {
            if (listener != null) {
                listener.onRefreshing();
            }
        }
    }

    public interface RefreshingListener {
        void onRefreshing();
    }
}
