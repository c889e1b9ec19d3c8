/*
 * Calls the registered CloseListener when a "bravevex.lonicera.close" broadcast arrives; other
 * actions, null intents and a missing listener are all ignored.
 */
package bravevex.lonicera.receiver;

import android.content.Context;
import android.content.Intent;

/**
 * 关闭广播接收器
 */
public class CloseReceiver extends BaseBroadcastReceiver {

    private CloseListener listener;

    @Override
    public void handleIntent(Context context, Intent intent) {
        if (intent != null && "bravevex.lonicera.close".equals(intent.getAction())) {
            if (listener != null) {
                listener.onClose();
            }

        }
    }

    /**
     * Replaces any earlier listener; passing null stops callbacks while the receiver stays
     * registered.
     */
    public void setListener(CloseListener listener) {
        this.listener = listener;
    }

    public interface CloseListener {
        void onClose();
    }

}
