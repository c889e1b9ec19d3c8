/*
 * Invokes the Callback with null on a "bravevex.lonicera.signup.cancel" broadcast; the Void type
 * carries no data, so only the arrival of the event matters.
 */
package bravevex.lonicera.receiver;

import android.content.Context;
import android.content.Intent;

import bravevex.lonicera.util.Callback;

public class SignupCancelReceiver extends BaseBroadcastReceiver {

    private Callback<Void> callback;

    @Override
    public void handleIntent(Context context, Intent intent) {
        if (intent != null && "bravevex.lonicera.signup.cancel".equals(intent.getAction())) {
            if (callback != null) {
                callback.accept(null);
            }
        }
    }

    /**
     * Replaces any earlier callback; null stops the notifications.
     */
    public void setCallback(Callback<Void> callback) {
        this.callback = callback;
    }
}
