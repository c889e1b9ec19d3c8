/*
 * Runs one user-data refresh at a time for an activity and tells registered listeners about each
 * phase. requestRefresh skips the call while a refresh is in flight, and a RefreshPolicy blocks
 * bursts unless the call is forced. It then builds a UserDataRequest from the activity's stored
 * user id and token and sends it through Transport. Listeners hear onRefreshing before the send
 * and onRefresh only on an OK or not-modified result. onRefreshed and the reset of isRefreshing
 * come from the response's finallyResponse. The pending flag is only stored and returned here;
 * nothing in this class reads it.
 */
package bravevex.lonicera.refresh;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import bravevex.android.sdk.http.BravevexRequest;
import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.Transport;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.bean.UserData;
import bravevex.lonicera.data.request.user.UserDataRequest;
import bravevex.lonicera.util.KeyboardUtils;

/**
 * 刷新管理器
 */
public class RefreshManager {
    private BaseActivity activity;
    private List<RefreshListener> refreshListeners = new ArrayList<>();
    private RefreshPolicy refreshPolicy = new RefreshPolicy();
    private boolean isRefreshing = false;
    private boolean pendingRefresh;

    public RefreshManager(BaseActivity activity) {
        this.activity = activity;
    }

    public boolean hasPendingRefresh() {
        return pendingRefresh;
    }

    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }

    /**
     * The new listener is told the current phase at once, so its state matches without waiting for
     * the next event; duplicates are not checked, so adding the same listener twice makes it hear
     * every event twice.
     */
    public void registerListener(RefreshListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null.");
        }
        refreshListeners.add(listener);
        if (isRefreshing) {
            listener.onRefreshing();
        } else {
            listener.onRefreshed();
        }
    }

    public void unregisterListener(RefreshListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null.");
        }
        // List.remove(Object) drops only the first matching entry.
        refreshListeners.remove(listener);
    }

    public boolean isRefreshing() {
        return isRefreshing;
    }

    public void requestRefresh(boolean forced) {
        // A call made while a request is in flight is dropped silently, even when forced.
        if (isRefreshing) {
            return;
        }
        // Forced calls skip the policy; others made within the period after the last success only
        // show a toast.
        if (!refreshPolicy.canRefresh() && !forced) {
            toast(R.string.app_refresh_too_frequently);
            return;
        }

        // Set before listeners are fired, so a listener that calls requestRefresh from
        // onRefreshing returns at the guard above.
        isRefreshing = true;
        UserDataRequest req = new UserDataRequest(activity, activity.getBackupDatabase());
        req.setUserId(activity.getPrefs().getUserId());
        req.setToken(activity.getPrefs().getUserToken());
        req.setVersionCode(KeyboardUtils.getVersionCode(activity));
        BravevexRequest<UserData>.UIBravevexResponseListener listener = Objects.requireNonNull(req).new UIBravevexResponseListener(activity) {
            @Override
            protected void onResponse(int resultCode, UserData result) {
                // A failure shows a toast and skips refreshSuccess, so the policy starts no wait
                // period and the next request may go straight out.
                if (resultCode != ResultCode.RC_OK && resultCode != ResultCode.RC_NOT_MODIFIED) {
                    toast(R.string.app_refresh_failed);
                    return;
                }
                // The time is recorded before listeners run, so a listener that asks again inside
                // onRefresh is throttled unless forced.
                refreshPolicy.refreshSuccess();
                fireRefreshListeners();
            }

            @Override
            protected void finallyResponse() {
                isRefreshing = false;
                fireRefreshedListeners();
            }
        };
        listener.setBreakIfFinish(false);
        req.setResponseListener(listener);
        // Listeners learn of the start before the request is sent.
        fireRefreshingListeners();
        Transport.send(req);
    }

    private void fireRefreshingListeners() {
        for (int i = 0; i < refreshListeners.size(); i++) {
            refreshListeners.get(i).onRefreshing();
        }
    }

    private void fireRefreshedListeners() {
        for (int i = 0; i < refreshListeners.size(); i++) {
            refreshListeners.get(i).onRefreshed();
        }
    }

    private void fireRefreshListeners() {
        for (int i = 0; i < refreshListeners.size(); i++) {
            refreshListeners.get(i).onRefresh();
        }
    }

    public void toast(int messageId) {
        // The application context keeps the toast from holding on to the activity.
        Toast.makeText(activity.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
    }

}
