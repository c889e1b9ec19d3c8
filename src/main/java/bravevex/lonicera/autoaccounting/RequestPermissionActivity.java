/*
 * Guides the user through granting the PermissionItem list from the "permissions" extra, reporting
 * the outcome on the EventBus as "event_permission_success" or "event_permission_failed" before
 * finishing. On start, granted items are dropped and one dialog lists the rest; continuing calls
 * checkPermissions, which requests items that can still be asked for and sends permanently denied
 * ones to their settings page. Answers from the system prompt, the settings screen and the app
 * info page each feed back into checkPermissions or showFirstDenied until finishSuccess or a
 * cancel button ends the activity.
 */
package bravevex.lonicera.autoaccounting;


import bravevex.lonicera.R;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.BaseActivity;

import bravevex.lonicera.util.SettingsNavigator;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.TitleMessageDialog;

public class RequestPermissionActivity extends BaseActivity {
    /**
     * Set just before opening the app info page so onResume knows to re-check when the user comes
     * back; cleared on that first resume.
     */
    public boolean returnFromSettings = false;


    /**
     * At most one retry dialog is kept; showDialog dismisses the previous one before replacing it.
     */
    public ConfirmDialog messageDialog;
    /**
     * Same single-instance rule for the settings guide dialog built by showSettingsDialog.
     */
    public TitleMessageDialog noticeDialog;
    /**
     * Name of the feature needing the permissions, used as the dialog title.
     */
    public String functionName;
    /**
     * Working list that removeGrantedPermissions shrinks in place as items become granted.
     */
    public ArrayList<PermissionItem> permissions;

    private void readIntentExtras() {
        functionName = getIntent().getStringExtra("function");
        permissions = (ArrayList<PermissionItem>) getIntent().getSerializableExtra("permissions");
    }

    /**
     * 第一步：检查是否有未授权的权限项
     */
    public final void checkPermissions() {
        // Android 6.0 以下无需动态申请权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 permissions are granted at install time, so there is nothing to ask.
            finishSuccess();
            return;
        }

        removeGrantedPermissions();

        if (permissions == null || permissions.isEmpty()) {
            finishSuccess();
            return;
        }

        // Only items the system prompt can still show are requested; permanently denied ones are
        // left for the settings route below.
        List<PermissionItem> unauthorized = new java.util.ArrayList<>();
        for (PermissionItem item : permissions) {
            if (!item.isGranted(this) && !item.isPermanentlyDenied()) {
                unauthorized.add(item);
            }
        }

        if (!unauthorized.isEmpty()) {
            String[] permissionArray = new String[unauthorized.size()];
            for (int i = 0; i < unauthorized.size(); i++) {
                permissionArray[i] = unauthorized.get(i).getName();
            }
            // One prompt covers every requestable item, with request code 100; answers arrive in
            // onRequestPermissionsResult.
            requestPermissions(permissionArray, 100);
            return;
        }

        // 仍有未授权且被永久拒绝的，引导到独立设置页
        for (PermissionItem item : permissions) {
            // Reached only when no item is requestable; the first permanently denied one gets a
            // settings dialog and the rest wait for the next check.
            if (!item.isGranted(this) && item.isPermanentlyDenied()) {
                showOpenSettingsDialog(item);
                return;
            }
        }
    }

    /**
     * 第二步：权限请求结果处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Stops at the first refused entry, ignoring later entries of the same answer. A refusal
        // with a false rationale flag is treated as a permanent denial and offered the settings
        // route instead of another prompt; if every answer was a grant, checkPermissions drops
        // them and finishes with success once nothing is left.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Android 6.0 永久拒绝检测
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !shouldShowRequestPermissionRationale(permissions[i])) {
                    // A name matching no item falls through to the ordinary retry dialog.
                    PermissionItem item = findPermission(permissions[i]);
                    if (item != null) {
                        showPermanentlyDeniedDialog(item);
                        return;
                    }
                }

                // 普通拒绝显示重试
                showFirstDenied();
                return;
            }
        }

        // 全部授权后复核
        checkPermissions();
    }

    /**
     * 工具方法：查找指定权限项
     */
    public final PermissionItem findPermission(String name) {
        if (permissions == null || permissions.isEmpty()) return null;
        for (PermissionItem item : permissions) {
            // Names match ignoring case.
            if (item.getName().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }


    /**
     * 生成清晰的多行权限描述
     */
    public final String buildDeniedMessage(List<PermissionItem> deniedItems) {
        // For two items the text is the title line followed by "1. label : description" and "2.
        // label : description" on separate lines, with no trailing newline.
        final StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.lb_permission_title));
        sb.append("\n");

        for (int i = 0; i < deniedItems.size(); i++) {
            PermissionItem item = deniedItems.get(i);
            sb.append(i + 1).append(". ")
                    .append(item.getLabel(this))
                    .append(" : ")
                    .append(item.getDescription());

            if (i < deniedItems.size() - 1) {
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * 显示第一个未授权的权限，全部已授权则结束
     */
    public final void showFirstDenied() {
        // Uses the current grant state, so an item granted meanwhile in settings is skipped; with
        // none left the flow ends as success.
        PermissionItem firstDenied = null;

        for (PermissionItem item : permissions) {
            if (!item.isGranted(this)) {
                firstDenied = item;
                break;
            }
        }

        if (firstDenied != null) {
            showDeniedDialog(firstDenied);
        } else {
            finishSuccess();
        }
    }

    /**
     * 全部授权完成时回调
     */
    public final void finishSuccess() {
        // The event is sent before finish so the screen that opened this one can continue or give
        // up.
        EventBus.getInstance().sendEvent("event_permission_success");
        finish();
    }

    /**
     * 标准权限弹窗（重试模式）
     */
    public final void showDialog(String title, String message, String positiveBtn,
                                 final View.OnClickListener onPositiveClick, final View.OnClickListener onNegativeClick) {

        // A finishing activity shows no new dialog.
        if (isFinishing()) return;

        if (messageDialog != null) {
            messageDialog.dismiss();
        }

        messageDialog = new ConfirmDialog(this);
        // Neither a touch outside nor back dismisses it, so the flow continues only through one of
        // its two buttons.
        messageDialog.setCanceledOnTouchOutside(false);
        messageDialog.setCancelable(false);

        messageDialog.setTitle(title);
        messageDialog.setMessage(message);
        messageDialog.setDoneButton(positiveBtn, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // Each button dismisses the dialog before running its action, which may open a new
                // dialog in its place.
                messageDialog.dismiss();
                if (onPositiveClick != null) {
                    onPositiveClick.onClick(view);
                }
            }
        });

        messageDialog.setCancelButton(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                messageDialog.dismiss();
                if (onNegativeClick != null) {
                    onNegativeClick.onClick(view);
                }
            }
        });

        messageDialog.show();
    }

    /**
     * 普通拒绝 → 单个权限重试
     */
    public final void showDeniedDialog(PermissionItem denied) {
        // The feature name titles the dialog and also fills the formatted message together with
        // the denied item's label.
        String title = functionName;
        String msg = getString(
                R.string.lb_permission_with_message,
                title,
                denied.getLabel(this)
        );

        showDialog(
                title,
                msg,
                getString(R.string.com_ok),
                new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // OK runs another round of checks, which prompts again for any requestable
                        // item.
                        checkPermissions();
                    }
                },
                new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // Cancel ends the whole request as failed.
                        EventBus.getInstance().sendEvent("event_permission_failed");
                        finish();
                    }
                }
        );
    }

    /**
     * 单项被永久拒绝 → 进入设置页
     */
    public final void showOpenSettingsDialog(final PermissionItem permission) {
        String name = permission.getLabel(this);

        showSettingsDialog(
                name,
                getString(R.string.lb_permission_goto_settings, name),
                new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // Opens the item's own settings page for result with code 100;
                        // onActivityResult handles the return.
                        startActivityForResult(
                                permission.getSettingsIntent(RequestPermissionActivity.this),
                                100
                        );
                    }
                }
        );
    }

    /**
     * 通用设置引导弹窗
     */
    public final void showSettingsDialog(String title, String message, final View.OnClickListener settingsAction) {

        if (isFinishing()) return;

        if (noticeDialog != null) {
            noticeDialog.dismiss();
        }

        noticeDialog = new TitleMessageDialog(this);
        noticeDialog.setTitle(title);
        noticeDialog.setMessage(message);
        // This dialog has only the settings button, which dismisses it and then runs the settings
        // action.
        noticeDialog.setOkButton(R.string.com_setting, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                noticeDialog.dismiss();
                if (settingsAction != null) {
                    settingsAction.onClick(view);
                }
            }
        });

        noticeDialog.show();
    }

    /**
     * 单项被永久拒绝后进入系统设置
     */
    public final void showPermanentlyDeniedDialog(PermissionItem denied) {

        String name = denied.getLabel(this);
        String msg = getString(
                R.string.lb_permission_permanent_denial_with_message,
                name
        );

        showDialog(
                name,
                msg,
                getString(R.string.lb_permission_goto_settings_btn),
                new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // The flag is set before leaving because app info is not started for
                        // result, so only onResume notices the return.
                        returnFromSettings = true;
                        SettingsNavigator.openAppInfo(RequestPermissionActivity.this);
                    }
                },
                new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        EventBus.getInstance().sendEvent("event_permission_failed");
                        finish();
                    }
                }
        );
    }

    /**
     * 统一展示所有权限说明
     */
    public final void showDeniedListDialog(List<PermissionItem> permissions) {
        showDialog(
                functionName,
                buildDeniedMessage(permissions),
                getString(R.string.lb_permission_keep_trying_btn),
                new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        checkPermissions();
                    }
                },
                new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // Declining the overview falls back to the per-item denial dialog, whose
                        // cancel reports failure.
                        showFirstDenied();
                    }
                }
        );
    }


    public final void removeGrantedPermissions() {
        if (permissions == null || permissions.isEmpty()) {
            return;
        }
        for (int i = 0; i < permissions.size(); i++) {
            PermissionItem permissionItem = permissions.get(i);
            if (permissionItem.isGranted(this)) {
                // Decrementing i after a removal keeps the next element from being skipped:
                // removing index 1 of [A, B, C] moves C to index 1, which is checked next.
                permissions.remove(i--);
            }
        }
    }


    /**
     * 检查是否需要权限，并给出相关提示
     */
    public final void checkAllPermissions() {

        // Android 6.0 以下无需动态申请权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finishSuccess();
            return;
        }

        removeGrantedPermissions();

        if (permissions == null || permissions.isEmpty()) {
            finishSuccess();
            return;
        }

        // The first screen the user sees is this overview of everything still missing, not the
        // system prompt.
        showDeniedListDialog(permissions);
    }

    @Override
    public boolean shouldCheckAccount() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_no_preview_layout);
        setStatusBarEnabled(false);

        // Extras must be read before the check, which works on the permissions list they fill.
        readIntentExtras();
        // 初始检查：如果用户已经授予所有权限，直接 finish
        checkAllPermissions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both dialogs are dismissed and released so neither outlives the activity.
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
        if (noticeDialog != null) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code lands here; a RESULT_OK return runs the check again, otherwise the
        // first still-missing item is shown again.
        if (resultCode == RESULT_OK) {
            checkPermissions();
        } else {
            showFirstDenied();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only after the app info page was opened; the flag is cleared first so later resumes
        // do not repeat the check.
        if (returnFromSettings) {
            returnFromSettings = false;
            checkPermissions();
        }
    }

}
