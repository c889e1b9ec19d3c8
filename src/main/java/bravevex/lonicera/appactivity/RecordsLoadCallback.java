/*
 * Passes the result of the records request to the list screen, and closes the screen's wait dialog
 * when the request finishes.
 */
package bravevex.lonicera.appactivity;

import java.util.List;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.activity.BaseActivity;

import bravevex.lonicera.net.ApiRequest;

/**
 * 加载应用活跃记录回调
 *
 */
public class RecordsLoadCallback extends ApiRequest.ActivityCallback {
    public final AppActivityRecordListActivity owner;

    public RecordsLoadCallback(AppActivityRecordListActivity owner, RecordsTask task, BaseActivity activity) {
        // ActivityCallback is an inner class of the request type, so the task is given as its
        // enclosing instance.
        task.super(activity);
        this.owner = owner;
    }

    @Override
    public void onFinish() {
        owner.dismissWaitDialog();
    }

    @Override
    public void onSuccess(int resultCode, Object result) {
        onRecordsLoaded(resultCode, (List<AppActivityRecord>) result);
    }

    public void onRecordsLoaded(int resultCode, List<AppActivityRecord> records) {
        if (resultCode == ResultCode.RC_OK) {
            // Only a successful, non-empty result replaces the records. Otherwise the earlier list
            // stays, and refresh still runs.
            if (records != null && !records.isEmpty()) {
                owner.getRecords().clear();
                owner.getRecords().addAll(records);
            }
        }
        owner.refresh();
    }

}
