/*
 * Builds the settings menu as a list of option rows, each opening another screen through
 * ActivityNavigator. loadOptions fills the inherited options list in display order: account
 * management (only when logged in), basic settings, security, backup, sync and about. The backup
 * row first asks for storage read and write permissions through permissionHelper, which is created
 * in onCreate and is handed the system's permission results in onRequestPermissionsResult. The
 * about row is highlighted when the server reports a newer version code than the installed one.
 */
package bravevex.lonicera.activity.setting;

import android.os.Bundle;
import android.view.View;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.PermissionRequester;

/**
 * 设置页面
 */
public class SettingActivity extends AbstractOptionActivity {
    /**
     * Created in onCreate and only read inside the backup row's click listener, so it is set by
     * the time a row can be tapped.
     */
    private PermissionRequester permissionHelper;

    @Override
    public String getOptionTitle() {
        return getString(R.string.app_settings);
    }

    @Override
    public void loadOptions() {
        // Logged-out users get no account row, so the list then starts at basic settings.
        if (getPreferenceManager().isLoggedIn()) {
            // 账户中心
            options.add(new OptionItem(getString(R.string.account_management), null, false, false, new OptionClickListener() {

                @Override
                public void onItemClick(View view, OptionItem item) {
                    ActivityNavigator.openAccountManagement(SettingActivity.this);
                }
            }));
        }
        // 基础设置
        options.add(new OptionItem(getString(R.string.setting_option), null, false, false, new OptionClickListener() {

            @Override
            public void onItemClick(View view, OptionItem item) {
                ActivityNavigator.openOption(SettingActivity.this);
            }
        }));
        // 安全设置
        options.add(new OptionItem(getString(R.string.setting_security), null, false, false, new OptionClickListener() {

            @Override
            public void onItemClick(View view, OptionItem item) {
                ActivityNavigator.openSecurity(SettingActivity.this);
            }
        }));
        // 备份设置
        options.add(new OptionItem(getString(R.string.backup), null, false, false, new OptionClickListener() {

            @Override
            public void onItemClick(View view, OptionItem item) {
                // onGranted opens the backup screen; onDenied shows the missing-storage toast and
                // no navigation happens.
                permissionHelper.request(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE"},
                        new PermissionRequester.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                ActivityNavigator.openBackup(SettingActivity.this);
                            }

                            @Override
                            public void onDenied() {
                                showToastRes(R.string.com_lack_storage_permission);
                            }
                        });
            }
        }));
        // 同步设置
        options.add(new OptionItem(getString(R.string.setting_sync), null, false, false, new OptionClickListener() {

            @Override
            public void onItemClick(View view, OptionItem item) {
                ActivityNavigator.openSync(SettingActivity.this);
            }
        }));
        // 关于与帮助
        OptionItem optionItem = new OptionItem(getString(R.string.setting_about), null, false, false, new OptionClickListener() {

            @Override
            public void onItemClick(View view, OptionItem item) {
                ActivityNavigator.openAbout(SettingActivity.this);
            }
        });
        // Example: a server code of 42 against an installed 40 gives true and highlights the row;
        // equal codes give false.
        boolean isNewVersion = getPreferenceManager().getServerVersionCode() > KeyboardUtils.getVersionCode(getApplicationContext());
        optionItem.highlighted = isNewVersion;
        options.add(optionItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHelper = new PermissionRequester(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes every permission result on to permissionHelper, the object that holds the backup
        // row's granted and denied callbacks.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
