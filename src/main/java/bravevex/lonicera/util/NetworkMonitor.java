/*
 * Reports connectivity changes to a NetworkListener. It uses a ConnectivityManager.NetworkCallback
 * on Lollipop and later and a CONNECTIVITY_ACTION broadcast receiver on older releases. start
 * registers whichever applies and stop unregisters it; both are synchronized and check the stored
 * callback or receiver first, so repeated start or stop calls do nothing extra. A registration
 * stays active until stop is called.
 */
package bravevex.lonicera.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

public class NetworkMonitor {

    private Context context;

    private NetworkListener listener;

    private ConnectivityReceiver receiver = null;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Both arguments are required. The ConnectivityManager is looked up once here and may be null,
     * in which case the broadcast receiver is used even on newer releases.
     */
    public NetworkMonitor(Context context, NetworkListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null.");
        }
        this.context = context;
        this.listener = listener;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public synchronized void start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && connectivityManager != null) {
            if (networkCallback == null) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        listener.onConnectivityChanged(true);
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        listener.onConnectivityChanged(false);
                    }
                };
                // A request built with no changes is registered; each onAvailable reports true and
                // each onLost reports false, one listener call per network event.
                connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
            }
        } else {
            if (receiver == null) {
                receiver = new ConnectivityReceiver();
                context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    public synchronized void stop() {
        // Uses the same condition as start, so it releases exactly what start registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && connectivityManager != null) {
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
        } else {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }

    private final class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Instead of reading the broadcast extras, availability is recomputed with
                // KeyboardUtils.isNetworkAvailable for the receiving context.
                listener.onConnectivityChanged(KeyboardUtils.isNetworkAvailable(context));
            }
        }
    }

    public interface NetworkListener {
        void onConnectivityChanged(boolean isAvailable);
    }

}
