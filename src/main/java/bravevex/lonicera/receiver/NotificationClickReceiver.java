/*
 * Notifies its listener when a "bravevex.lonicera.intent.action.NotificationClick" broadcast
 * arrives and then unregisters itself, so each registration handles a single matching broadcast.
 */
package bravevex.lonicera.receiver;

import android.content.Context;
import android.content.Intent;

public class NotificationClickReceiver extends BaseBroadcastReceiver {

    private NotificationClickListener listener;

    @Override
    public void handleIntent(Context context, Intent intent) {
        if (intent != null && "bravevex.lonicera.intent.action.NotificationClick".equals(intent.getAction())) {
            if (listener != null) {
                listener.onNotificationClick();
            }
            // Unregistration happens even when no listener is set. It goes through the context
            // passed to handleIntent, which BaseBroadcastReceiver has wrapped for locale.
            context.unregisterReceiver(this);
        }
    }

    public void setListener(NotificationClickListener listener) {
        this.listener = listener;
    }

    public interface NotificationClickListener {
        void onNotificationClick();
    }
}
