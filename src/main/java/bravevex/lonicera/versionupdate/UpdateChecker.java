/*
 * Runs the in-app update flow for one activity. checkUpdate requests the latest version. A result
 * leads to fetchChangeLog, which requests a download URL, stores it in the VersionInfo and shows a
 * confirm dialog. Confirming checks install permission (Android 8.0+) and then storage permissions
 * before starting DownloadNotifyService. silent hides the loading dialog and error toasts, and
 * forced skips the network check and the once-a-day dialog limit. The owning activity must forward
 * onActivityResult and onRequestPermissionsResult so the permission steps can resume.
 */
package bravevex.lonicera.versionupdate;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import bravevex.android.sdk.http.JsonRequest;
import bravevex.android.sdk.http.ResponseCallback;
import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.n.version.CheckVersionRequest;
import bravevex.lonicera.n.version.MeizuDownloadRequest;
import bravevex.lonicera.util.ApkInstaller;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.PermissionRequester;
import bravevex.lonicera.widget.ConfirmDialog;

public class UpdateChecker {

    /**
     * Both are requested together before any download is started.
     */
    private static final String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private ConfirmDialog dialog;
    BaseActivity activity;
    /**
     * True from checkUpdate until the request's onFinish; a call made meanwhile returns at once.
     */
    boolean checking;
    boolean silent;
    private boolean forced;
    /**
     * Kept so onActivityResult can resume the download after the install-permission screen,
     * because the dialog click returns early there.
     */
    VersionInfo latestVersion;
    private PermissionRequester permissionHelper;

    public UpdateChecker(BaseActivity activity, boolean silent, boolean forced) {
        this.activity = activity;
        this.silent = silent;
        this.forced = forced;
        this.permissionHelper = new PermissionRequester(activity);
    }

    /**
     * Sends a second request whose String result is taken as the download URL; only status 200
     * with a non-empty value continues, otherwise a failure toast shows unless silent.
     */
    final void fetchChangeLog(final VersionInfo versionInfo) {
        MeizuDownloadRequest request = new MeizuDownloadRequest();
        request.setCallback(new ResponseCallback<String>() {
            @Override
            public void onResponse(int httpStatus, String url, Exception e) {
                if (httpStatus == 200 && !TextUtils.isEmpty(url)) {
                    // Overwrites the url parsed from the version response, so
                    // DownloadNotifyService downloads from this value.
                    versionInfo.url = url;
                    if (activity != null && !activity.isFinishing()) {
                        activity.getPreferenceManager().setServerVersionCode(versionInfo.versionCode);
                    }
                    showUpdateDialog(versionInfo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null) {
                                // Closed before any branch, so the dialog is gone whether
                                // permission is missing or the download starts.
                                dialog.dismiss();
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                                    Toast.makeText(activity, R.string.version_install_need_permission, Toast.LENGTH_SHORT).show();
                                    // Request code 1000 is matched in onActivityResult, which
                                    // continues to storage permissions once the user returns with
                                    // RESULT_OK.
                                    ApkInstaller.requestInstallPermission(activity, 1000);
                                    return;
                                }
                            }
                            // The result arrives only if the activity forwards
                            // onRequestPermissionsResult to this object.
                            permissionHelper.request(storagePermissions, new PermissionRequester.PermissionCallback() {
                                @Override
                                public void onGranted() {
                                    startDownload(versionInfo);
                                }

                                @Override
                                public void onDenied() {
                                    activity.showToastRes(R.string.com_lack_storage_permission);
                                }
                            });
                        }
                    });
                } else {
                    if (!silent) {
                        activity.showToastRes(R.string.version_check_fail);
                    }
                }
            }
        });
        TaskExecutor.execute(request);
    }

    private void showUpdateDialog(VersionInfo versionInfo, View.OnClickListener positiveListener) {
        if (activity != null && !activity.isFinishing()) {
            // When offline, no dialog is shown unless forced.
            if (!KeyboardUtils.isNetworkAvailable(activity) && !forced) {
                return;
            }

            long updateTime = activity.getPreferenceManager().getLastNotifyUpdateTime();
            // Limits the dialog to once per calendar day unless forced: if it was shown at 9:00, a
            // check at 15:00 the same day shows nothing, and the next day shows it again. The time
            // is recorded only after the dialog is shown.
            if (DateUtils.isToday(updateTime) && !forced) {
                return;
            }

            // Any open dialog is closed before it is replaced, so only one is visible.
            if (null != dialog) {
                dialog.dismiss();
            }
            dialog = new ConfirmDialog(activity);
            dialog.setCancelButton(R.string.app_cancel);
            dialog.setDoneButton(R.string.app_update, positiveListener);
            dialog.setTitle(activity.getString(R.string.version_update_title) + " " + versionInfo.versionName);

            String changelog = null;
            if (versionInfo != null) {
                changelog = versionInfo.getLocalizedChangeLog(activity);
            }
            // The changelog is rendered as HTML in the locale picked by getLocalizedChangeLog; an
            // empty or missing one falls back to the default message.
            if (!TextUtils.isEmpty(changelog)) {
                dialog.setMessage(Html.fromHtml(changelog));
            } else {
                dialog.setMessage(R.string.version_update_message);
            }
            dialog.show();
            activity.getPreferenceManager().setLastNotifyUpdateTime(System.currentTimeMillis());
        }
    }

    private void startDownload(VersionInfo versionInfo) {
        Intent intent = new Intent(activity, DownloadNotifyService.class);
        // VersionInfo is Serializable and is read back in DownloadNotifyService.onStartCommand
        // under the same "version" key.
        intent.putExtra("version", versionInfo);
        activity.startService(intent);
    }

    public void checkUpdate() {
        if (checking) {
            return;
        }

        checking = true;
        CheckVersionRequest checkVersionRequest = new CheckVersionRequest();
        checkVersionRequest.setAppId(762195780801921024L);
        checkVersionRequest.setVersionCode(KeyboardUtils.getVersionCode(activity));
        // onFinish clears checking and closes the loading dialog, pairing with the flag set above
        // and the dialog shown below.
        JsonRequest<VersionInfo>.ActivityCallback callback = checkVersionRequest.new ActivityCallback(activity) {
            @Override
            protected void onFinish() {
                checking = false;
                if (!silent) {
                    activity.dismissLoadingDialog();
                }
            }

            @Override
            protected void onSuccess(int resultCode, final VersionInfo result) {
                // Only RC_OK with a non-null result continues to the URL request. RC_NOT_EXISTS
                // gives the "no update" toast, and any other code gives the unknown-error toast;
                // silent suppresses both.
                if (resultCode == ResultCode.RC_OK && result != null) {
                    latestVersion = result;
                    fetchChangeLog(result);
                } else if (resultCode == ResultCode.RC_NOT_EXISTS) {
                    if (silent) {
                        return;
                    }
                    activity.showToastRes(R.string.version_no_update);
                } else {
                    if (silent) {
                        return;
                    }
                    activity.showToastRes(R.string.app_unknown_error);
                }
            }
        };
        callback.setSilent(silent);
        checkVersionRequest.setCallback(callback);
        // The loading dialog is shown only when not silent, matching the same check in onFinish.
        if (!silent) {
            activity.showLoadingDialogRes(R.string.version_checking);
        }
        TaskExecutor.execute(checkVersionRequest);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the code sent from the dialog click; any result other than RESULT_OK shows a
        // cancelled toast and downloads nothing.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                if (latestVersion != null) {
                    permissionHelper.request(storagePermissions, new PermissionRequester.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            startDownload(latestVersion);
                        }

                        @Override
                        public void onDenied() {
                            activity.showToastRes(R.string.com_lack_storage_permission);
                        }
                    });
                }
            } else {
                Toast.makeText(activity, R.string.version_update_cancelled, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Needed so the PermissionCallback passed to request gets onGranted or onDenied.
        this.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void dismissDialog() {
        if (null != dialog) {
            dialog.dismiss();
            // Set to null so later calls, and the null check in showUpdateDialog, skip the closed
            // dialog.
            dialog = null;
        }
    }
}
