/*
 * Broadcast receiver that forwards intents with the bravevex.lonicera.logout action to one
 * registered LogoutListener; other actions, null intents and a missing listener are ignored.
 */
package bravevex.lonicera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 用户登出广播接收器
 */
public class LogoutReceiver extends BroadcastReceiver {
    public static final String LOGOUT_ACTION = "bravevex.lonicera.logout";
    private LogoutListener listener;

    /**
     * 设置监听器
     */
    public void setUserLogoutListener(LogoutListener listener) {
        // Only one listener is held: a new call replaces the old one, and passing null stops
        // notifications.
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && LOGOUT_ACTION.equals(intent.getAction())) {
            if (listener != null) {
                listener.onUserLogout();
            }
        }
    }

    public interface LogoutListener {
        /**
         * 表明用户已经登出
         */
        void onUserLogout();
    }

}
