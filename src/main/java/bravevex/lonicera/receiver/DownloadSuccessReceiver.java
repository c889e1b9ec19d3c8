/*
 * Calls the registered DownloadSuccessListener when a "bravevex.lonicera.download.success"
 * broadcast arrives; other actions, null intents and a missing listener are ignored.
 */
package bravevex.lonicera.receiver;

import android.content.Context;
import android.content.Intent;

public class DownloadSuccessReceiver extends BaseBroadcastReceiver {

    private DownloadSuccessListener listener;

    /**
     * Replaces any earlier listener; null silences callbacks while the receiver stays registered.
     */
    public void setListener(DownloadSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        if (intent != null && "bravevex.lonicera.download.success".equals(intent.getAction())) {
            if (listener != null) {
                listener.onDownloadSuccess();
            }
        }
    }

    public interface DownloadSuccessListener {
        void onDownloadSuccess();
    }


}
