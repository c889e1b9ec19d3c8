/*
 * Handles the reply to the activity list request. It dismisses the wait dialog and copies a
 * successful result into the list screen's activities before refreshing that screen's empty state.
 */
package bravevex.lonicera.appactivity;

import java.util.List;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.activity.BaseActivity;

import bravevex.lonicera.net.ApiRequest;

public class LoadCallback extends ApiRequest.ActivityCallback {
    public final AppActivityListActivity owner;

    public LoadCallback(AppActivityListActivity owner, ActivityListRequest request, BaseActivity host) {
        // Binds this inner ActivityCallback to the given request instance, as Java requires for
        // inner-class superclasses.
        request.super(host);
        this.owner = owner;
    }

    @Override
    public void onFinish() {
        owner.dismissWaitDialog();
    }

    @Override
    public void onSuccess(int resultCode, Object result) {
        // Unchecked cast; it relies on the request delivering a List of AppActivityItem.
        onListLoaded(resultCode, (List<AppActivityItem>) result);
    }

    public void onListLoaded(int resultCode, List<AppActivityItem> result) {
        // The list is replaced only on RC_OK with a non-null, non-empty result. On failure or an
        // empty result the previous contents stay, but the empty state is refreshed either way.
        if (resultCode == ResultCode.RC_OK && result != null && !result.isEmpty()) {
            owner.activities.clear();
            owner.activities.addAll(result);
        }
        owner.updateEmptyState();
    }
}
