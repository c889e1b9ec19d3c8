/*
 * Runs a two-step update check: checkUpdate sends the installed version code to the server, and
 * when a newer release comes back getDownloadUrl fetches its download address before a confirm
 * dialog is shown. Confirming starts DownloadNotifyService with the AppVersion as an Intent extra.
 * The silence flag, fixed at construction, hides the loading dialog and the no-update, error and
 * check-failed toasts, but not the confirm dialog. destroy dismisses any confirm dialog still
 * held.
 */
package bravevex.lonicera.versionupdate;

import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import java.net.HttpURLConnection;

import bravevex.android.sdk.http.BravevexRequest;
import bravevex.android.sdk.http.ResponseListener;
import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.Transport;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.request.version.CheckoutRequest;
import bravevex.lonicera.data.request.version.GetDownloadUrlRequest;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.widget.ConfirmDialog;

public class VersionUpdate {
    private BaseActivity activity;
    private ConfirmDialog confirmDialog;
    /**
     * Set before the check request is sent and cleared in finallyResponse, so checkUpdate calls
     * made in between return at once without a second request.
     */
    private boolean isChecking;
    private boolean silence;

    /**
     * @param activity 使用的Activity；
     * @param silence  静默检测，如果为true，则在发现新版本时才提示，不显示进度和错误提示。
     */
    public VersionUpdate(BaseActivity activity, boolean silence) {
        this.activity = activity;
        this.silence = silence;
    }

    /**
     * 检测新版本
     */
    public void checkUpdate() {
        if (isChecking) {
            return;
        }
        isChecking = true;
        // 先通过本地版本和在线版本对比，看看是否有新版本
        CheckoutRequest req = new CheckoutRequest();
        // The app id is a fixed value sent with every check; the installed version code lets the
        // server decide whether a newer release exists.
        req.setAppId(762195780801921024L);
        req.setVersionCode(KeyboardUtils.getVersionCode(activity));
        BravevexRequest<AppVersion>.UIBravevexResponseListener listener = req.new UIBravevexResponseListener(activity) {
            @Override
            protected void onResponse(int resultCode, AppVersion localVersion) {
                // RC_OK with a body means a newer release exists and moves on to fetching its URL;
                // RC_NOT_EXISTS means the installed version is current; any other code counts as
                // an error. In silent mode the last two cases show nothing.
                if (resultCode == ResultCode.RC_OK && localVersion != null) {
                    // 有新版本，先获取下载地址
                    getDownloadUrl(localVersion);
                } else if (resultCode == ResultCode.RC_NOT_EXISTS) {
                    if (!silence) {
                        VersionUpdate.this.activity.showToastRes(R.string.version_no_update);
                    }
                } else {
                    if (!silence) {
                        VersionUpdate.this.activity.showToastRes(R.string.app_unkonwn_error);
                    }
                }
            }

            @Override
            protected void finallyResponse() {
                // Clears the busy flag so the next checkUpdate can send again, and hides the
                // loading dialog that was shown only when not silent.
                isChecking = false;
                if (!silence) {
                    VersionUpdate.this.activity.dismissLoadingDialog();
                }
            }
        };
        listener.setSilent(silence);
        req.setResponseListener(listener);
        // The loading dialog is shown just before sending so finallyResponse has something to
        // dismiss; in silent mode neither step happens.
        if (!silence) {
            activity.showLoadingDialogRes(R.string.version_checking);
        }
        Transport.send(req);
    }

    private void showUpdateConfirmDialog(AppVersion version, View.OnClickListener confirmListener) {
        // Showing a dialog on a finishing activity fails, so the dialog is skipped in that case.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Any earlier dialog is dismissed before the field is replaced, so at most one update
        // dialog is held and destroy can close it.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setCancelButton(R.string.app_cancel);
        confirmDialog.setDoneButton(R.string.app_update, confirmListener);
        confirmDialog.setTitle(R.string.version_update_title);
        // The change log is rendered as HTML; a null version or an empty log falls back to the
        // fixed update message.
        if (version != null && !TextUtils.isEmpty(version.changeLog)) {
            confirmDialog.setMessage(Html.fromHtml(version.changeLog));
        } else {
            confirmDialog.setMessage(R.string.version_update_message);
        }
        confirmDialog.show();
    }

    /**
     * 下载新版本前，需要向服务器获取下载地址
     */
    private void getDownloadUrl(final AppVersion version) {
        GetDownloadUrlRequest req = new GetDownloadUrlRequest();
        req.setResponseListener(new ResponseListener<String>() {
            @Override
            public void onResponse(int responseCode, String url, Exception e) {
                // This request is judged by the HTTP status, not by ResultCode: only 200 with a
                // non-empty body counts. The URL is written into version.url before the dialog, so
                // the AppVersion handed to download carries it.
                if (responseCode == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(url)) {
                    version.url = url;
                    showUpdateConfirmDialog(version, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ConfirmDialog wires dismiss only to its cancel button, so the done
                            // listener must close the dialog itself.
                            if (confirmDialog != null) {
                                confirmDialog.dismiss();
                            }
                            download(version);
                        }
                    });
                } else {
                    if (!silence) {
                        activity.showToastRes(R.string.version_check_fail);
                    }
                }
            }
        });
        Transport.send(req);
    }

    private void download(AppVersion version) {
        // The whole AppVersion goes into the Intent as a Serializable extra under the key
        // "version", and the download runs in a started service rather than in the activity.
        Intent i = new Intent(activity, DownloadNotifyService.class);
        i.putExtra("version", version);
        activity.startService(i);
    }

    /**
     * 销毁资源
     */
    public void destroy() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

}
