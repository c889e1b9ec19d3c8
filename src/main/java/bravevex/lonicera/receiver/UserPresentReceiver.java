/*
 * Forwards the system's user-present broadcast, sent once the device is unlocked, to one optional
 * listener; null intents and other actions are ignored.
 */
package bravevex.lonicera.receiver;

import android.content.Context;
import android.content.Intent;

/**
 * 解锁屏幕广播接收器
 */
public class UserPresentReceiver extends BaseBroadcastReceiver {

    private UserPresentListener listener;

    @Override
    public void handleIntent(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            if (listener != null) {
                listener.onUserPresent();
            }
        }
    }

    /**
     * A later listener replaces the earlier one; null stops forwarding.
     */
    public void setUserPresentListener(UserPresentListener listener) {
        this.listener = listener;
    }

    public interface UserPresentListener {
        void onUserPresent();
    }
}
