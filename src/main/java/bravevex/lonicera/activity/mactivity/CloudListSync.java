/*
 * Keeps a cached list of remote backup IDs in step with the sync server, and asks the server to
 * delete one of them. loadRemoteList fetches the IDs and stores them in the sync settings.
 * removeRemoteItem reads that cached list as a gate, so a delete request goes out only for an ID
 * an earlier load has returned. Both methods return at once when the user is not logged in.
 */
package bravevex.lonicera.activity.mactivity;

import android.text.TextUtils;

import java.util.List;

import bravevex.android.sdk.http.ResponseCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.network.request.FetchRemoteListRequest;
import bravevex.lonicera.network.request.RemoveRemoteRequest;

/**
 * 云账本列表同步工具
 */
public class CloudListSync {


    /**
     * 从服务端的同步服务中加载 “创建了” 哪些远程账本，最后保存到本地到远程账本列表中
     */
    public static void loadRemoteList() {
        LoniceraApplication app = LoniceraApplication.getInstance();
        if (!app.getPreferences().isLoggedIn()) {
            return;
        }
        FetchRemoteListRequest request = new FetchRemoteListRequest();
        request.setUserId(app.getPreferences().getUserId());
        request.setToken(app.getPreferences().getUserToken());
        request.setCallback(new ResponseCallback<List<String>>() {

            @Override
            public void onResponse(int code, List<String> remoteList, Exception error) {
                if (code == 200) {
                    // Only a 200 reply overwrites the cached IDs. Any other code or an error
                    // leaves the previous list in place.
                    app.getSyncSettings().setRemoteIds(remoteList);
                }
            }
        });
        TaskExecutor.execute(request);
    }

    /**
     * 在服务端同步服务中删除某个 __id
     *
     * @param backupId
     */
    public static void removeRemoteItem(String backupId) {
        // A null or empty ID is dropped before any settings are read.
        if (TextUtils.isEmpty(backupId)) {
            return;
        }
        LoniceraApplication app = LoniceraApplication.getInstance();
        if (!app.getPreferences().isLoggedIn()) {
            return;
        }
        List<String> remoteList = app.getSyncSettings().getRemoteIds();// 本地缓存的远程列表
        // No request is sent for an ID missing from the cache. For example, if loadRemoteList has
        // never succeeded, the cache is null or empty and every call returns here.
        if (remoteList == null || remoteList.isEmpty() || !remoteList.contains(backupId)) {
            return;
        }
        RemoveRemoteRequest request = new RemoveRemoteRequest();
        request.setUserId(app.getPreferences().getUserId());
        request.setToken(app.getPreferences().getUserToken());
        request.setBackupId(backupId);
        TaskExecutor.execute(request);
    }

}
