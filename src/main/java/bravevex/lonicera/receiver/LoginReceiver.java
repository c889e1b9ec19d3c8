/*
 * Forwards the app's own login broadcast to one optional callback; null intents and other actions
 * are ignored.
 */
package bravevex.lonicera.receiver;

import android.content.Context;
import android.content.Intent;

/**
 * 登录广播接收器
 */
public class LoginReceiver extends BaseBroadcastReceiver {

    private LoginCallback callback;

    @Override
    public void handleIntent(Context context, Intent intent) {
        if (intent != null && "bravevex.lonicera.login".equals(intent.getAction())) {
            if (callback != null) {
                callback.onLogin();
            }
        }
    }

    /**
     * Only one callback is held; a new one replaces it, and null stops forwarding.
     */
    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    public interface LoginCallback {
        void onLogin();
    }
}
