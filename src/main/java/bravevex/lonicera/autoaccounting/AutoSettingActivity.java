/*
 * Settings screen for automatic accounting, built as one GroupingView of rows keyed by group and
 * item numbers. The same number pairs are used when adding rows, when dispatching clicks and in
 * refreshSwitches. refreshSwitches re-reads every value from AutoAccountingHelper, the
 * preferences, and notification and accessibility access, then redraws the view. Between onCreate
 * and onDestroy the screen listens on EventBus for permission success and for tile addition or
 * removal, and it also re-reads on page refresh. A title action lets the user pick a bill image
 * and opens BillRecognitionActivity with it.
 */
package bravevex.lonicera.autoaccounting;


import bravevex.lonicera.R;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.function.Consumer;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.widget.GroupingView;

import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.Distribution;
import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.eventbus.EventListener;
import bravevex.android.sdk.imagepicker.ImageSourceDialog;
import bravevex.lonicera.util.SettingsNavigator;

/**
 * 自动记账设置界面
 *
 */
public class AutoSettingActivity extends TitleActivity implements EventListener {

    public GroupingView groupingView;
    public ScrollView scrollView;
    /**
     * Picks bill images; this screen forwards its activity and permission results to it.
     */
    public ImageSourceDialog permissionHelper;
    /**
     * Becomes true once automatic accounting has been seen enabled, so the enabled hint is shown
     * at most once per screen.
     */
    public boolean permissionChecked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_setting);
        initGroupingView();
        EventBus.getInstance().register("event_permission_success", this);
        EventBus.getInstance().register("event_auto_tile_added", this);

        // Starting from the current state means the hint appears only when automatic accounting is
        // switched on while this screen is open.
        permissionChecked = AutoAccountingHelper.isEnabled(this);

        permissionHelper = new ImageSourceDialog(this);
        permissionHelper.setCompress(false);
        permissionHelper.setShowCamera(false);
        permissionHelper.setCallback(new ImageSourceDialog.ImagesCallback() {
            @Override
            public void onImagesSelected(ArrayList<Uri> uris) {
                // Only the first selected image is passed on, as the data of a VIEW intent with an
                // image MIME type.
                if (uris != null && !uris.isEmpty()) {
                    Intent intent = new Intent(AutoSettingActivity.this, BillRecognitionActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(uris.get(0), "image/*");
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors both registrations made in onCreate; a name added there must be removed here
        // too.
        EventBus.getInstance().unregister("event_permission_success", this);
        EventBus.getInstance().unregister("event_auto_tile_added", this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (permissionHelper != null) {
            permissionHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissionHelper is created in onCreate, before it can request any permission.
        permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    private void initGroupingView() {
        setTitleDividerVisible(false);
        setTitle(R.string.auto_accounting);
        addTitleAction(getString(R.string.bill_recognition_action), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showTwoButtonDialog(getString(R.string.select_format, getString(R.string.bill_image)), getString(R.string.bill_recognition_hint), getString(R.string.select_format, getString(R.string.bill_image)), new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        dismissConfirmDialog();
                        // The confirm button closes the dialog before the picker opens.
                        permissionHelper.showOptions(1);
                    }
                });
            }
        });

        scrollView = findViewById(R.id.scroll_view);
        groupingView = findViewById(R.id.grouping_view);
        groupingView.setActivity(this);
        groupingView.setShowHelp(true);
        groupingView.setSwitchNotChanged(true);


        // Rows added with a null value are never updated by refreshSwitches; all the other rows
        // are.
        groupingView.addItem(0, 1, R.string.auto_setting_0_1, R.string.auto_setting_0_1_desc, null, null);

        groupingView.addItem(1, 1, R.string.auto_accounting, R.string.auto_accounting_desc, AutoAccountingHelper.isEnabled(this), null);
        // Quick settings tiles exist only from Android 7.0, so both tile rows are added only
        // there, and refreshSwitches checks the same version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            groupingView.addItem(1, 2, R.string.auto_tile, R.string.auto_tile_desc, getPreferenceManager().isAutoTileAdded(), null);
        }
        // The notification access row is left out of the GOOGLE distribution.
        if (Distribution.current != Distribution.Type.GOOGLE) {
            groupingView.addItem(1, 3, R.string.notification_access, R.string.notification_access_desc, NotificationAccess.isGranted(this), null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            groupingView.addItem(2, 1, R.string.screen_tile, R.string.screen_tile_desc, getPreferenceManager().isScreenTileAdded(), null);
        }

        groupingView.addItem(3, 1, R.string.auto_setting_3_1, R.string.auto_setting_3_1_desc, null, null);

        groupingView.addItem(8, 1, R.string.auto_setting_8_1, R.string.auto_setting_8_1_desc, null, null);
        groupingView.addItem(8, 2, R.string.auto_setting_8_2, R.string.auto_setting_8_2_desc, null, null);
        groupingView.addItem(8, 3, R.string.accessibility_access, R.string.accessibility_access_desc, AccessibilityAccess.isEnabled(this), null);
        groupingView.addItem(8, 4, R.string.auto_setting_8_4, R.string.auto_setting_8_4_desc, null, null);
        groupingView.addItem(8, 5, R.string.device_settings, R.string.device_settings_desc, null, null);

        groupingView.addItem(4, 1, R.string.auto_setting_4_1, R.string.auto_setting_4_1_desc, null, null);
        groupingView.addItem(4, 2, R.string.auto_setting_4_2, R.string.auto_setting_4_2_desc, getPreferenceManager().isAutoSetting42Enabled(), null);
        groupingView.addItem(4, 3, R.string.auto_setting_4_3, R.string.auto_setting_4_3_desc, getPreferenceManager().isAutoSetting43Enabled(), null);
        groupingView.addItem(4, 4, R.string.auto_setting_4_4, R.string.auto_setting_4_4_desc, getPreferenceManager().isAutoSetting44Enabled(), null);
        groupingView.addItem(5, 1, R.string.auto_setting_5_1, R.string.auto_setting_5_1_desc, getPreferenceManager().isAutoSetting51Enabled(), null);


        groupingView.setGroupTitle(2, R.string.auto_group_2_title);
        groupingView.setGroupFooter(8, R.string.auto_group_8_footer);
        groupingView.setGroupTitle(8, R.string.auto_group_8_title);
        // Clicks are matched on the group and item numbers used above. Rows 0-1, 3-1, 4-1 and 8-4
        // have no branch, so clicking them does nothing in this listener.
        groupingView.setOnGroupingItemClickListener(new GroupingView.OnGroupingItemClickListener() {
            @Override
            public void onItemClick(GroupingView.Item item) {
                if (item.groupId == 1 && item.itemId == 1) {
                    // Always passes true. refreshSwitches then shows the helper's state and may
                    // show the first-time hint.
                    AutoAccountingHelper.setEnabled(AutoSettingActivity.this, true);
                    refreshSwitches();
                } else if (item.groupId == 1 && item.itemId == 2) {
                    // If the preference already records the tile, a hint is shown instead of
                    // asking the system again.
                    if (getPreferenceManager().isAutoTileAdded()) {
                        showMessageDialog(R.string.auto_tile, R.string.tile_added_hint);
                        return;
                    }
                    // addTileToStatusBar returns false below Android 13 or when there is no status
                    // bar manager; the same hint is then shown.
                    if (!addTileToStatusBar(R.string.auto_accounting, R.drawable.auto_tile_icon)) {
                        showMessageDialog(R.string.auto_tile, R.string.tile_added_hint);
                    }
                } else if (item.groupId == 1 && item.itemId == 3) {
                    NotificationAccess.openSettings(AutoSettingActivity.this);
                    // The switch is re-read at once. A change made in system settings is picked up
                    // by a later refreshSwitches, such as the one from onPageRefresh.
                    refreshSwitches();
                } else if (item.groupId == 2 && item.itemId == 1) {
                    if (getPreferenceManager().isScreenTileAdded()) {
                        showMessageDialog(R.string.screen_tile, R.string.tile_added_hint);
                        return;
                    }
                    if (!addTileToStatusBar(R.string.screen_tile, R.drawable.screen_tile_icon)) {
                        showMessageDialog(R.string.screen_tile, R.string.tile_added_hint);
                    }
                } else if (item.groupId == 4 && item.itemId == 2) {
                    // Toggles by writing back the negation of the stored value, then redraws. Rows
                    // 4-3, 4-4 and 5-1 work the same way.
                    getPreferenceManager().setAutoSetting42Enabled(!getPreferenceManager().isAutoSetting42Enabled());
                    refreshSwitches();
                } else if (item.groupId == 4 && item.itemId == 3) {
                    getPreferenceManager().setAutoSetting43Enabled(!getPreferenceManager().isAutoSetting43Enabled());
                    refreshSwitches();
                } else if (item.groupId == 4 && item.itemId == 4) {
                    getPreferenceManager().setAutoSetting44Enabled(!getPreferenceManager().isAutoSetting44Enabled());
                    refreshSwitches();
                } else if (item.groupId == 5 && item.itemId == 1) {
                    getPreferenceManager().setAutoSetting51Enabled(!getPreferenceManager().isAutoSetting51Enabled());
                    refreshSwitches();
                } else if (item.groupId == 8 && item.itemId == 1) {
                    // Rows 8-1 and 8-2 both open the app's info page.
                    SettingsNavigator.openAppInfo(AutoSettingActivity.this);
                } else if (item.groupId == 8 && item.itemId == 2) {
                    SettingsNavigator.openAppInfo(AutoSettingActivity.this);
                } else if (item.groupId == 8 && item.itemId == 3) {
                    // Accessibility settings open only while the service is off; otherwise a toast
                    // is shown.
                    if (!AccessibilityAccess.isEnabled(AutoSettingActivity.this)) {
                        AccessibilityAccess.openSettings(AutoSettingActivity.this);
                    } else {
                        showToastRes(R.string.accessibility_enabled);
                    }
                } else if (item.groupId == 8 && item.itemId == 5) {
                    SettingsNavigator.openDeviceSettings(AutoSettingActivity.this);
                }
            }
        });
    }

    /**
     * Sets every row that carries a value from its current source and then re-renders, so it can
     * be called after any change.
     */
    private void refreshSwitches() {
        groupingView.setItemValue(1, 1, AutoAccountingHelper.isEnabled(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            groupingView.setItemValue(1, 2, getPreferenceManager().isAutoTileAdded());
        }
        groupingView.setItemValue(1, 3, NotificationAccess.isGranted(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            groupingView.setItemValue(2, 1, getPreferenceManager().isScreenTileAdded());
        }
        groupingView.setItemValue(4, 2, getPreferenceManager().isAutoSetting42Enabled());
        groupingView.setItemValue(4, 3, getPreferenceManager().isAutoSetting43Enabled());
        groupingView.setItemValue(4, 4, getPreferenceManager().isAutoSetting44Enabled());
        groupingView.setItemValue(5, 1, getPreferenceManager().isAutoSetting51Enabled());
        groupingView.setItemValue(8, 3, AccessibilityAccess.isEnabled(this));
        // Render is called once, after all values are set.
        groupingView.render();

        // Runs once: when automatic accounting is found enabled and was not enabled before, the
        // hint is shown and the flag is set so later refreshes skip this.
        if (!permissionChecked && AutoAccountingHelper.isEnabled(this)) {
            permissionChecked = true;
            showMessageDialog(R.string.auto_accounting, R.string.auto_accounting_enabled_hint);
            // After one second, the view scrolls so that the sixth child of groupingView, offset
            // by groupingView's own top, sits at the top.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, groupingView.getChildAt(5).getTop() + groupingView.getTop());
                }
            }, 1000);
        }
    }

    /**
     * Asks the system to add a tile for this app. It returns true once the request is sent, not
     * when the tile is added; the outcome arrives in the callback.
     */
    public final boolean addTileToStatusBar(int tileNameResId, int iconResId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }

        // "statusbar" is the system service name held by Context.STATUS_BAR_SERVICE.
        StatusBarManager statusBarManager = (StatusBarManager) getSystemService("statusbar");
        if (statusBarManager == null) {
            return false;
        }

        // The tile service is chosen from the icon: screen_tile_icon selects ScreenTileService,
        // and any other icon selects AutoTileService, so callers must pass the matching pair.
        Class<?> serviceClass = AutoTileService.class;
        if (iconResId == R.drawable.screen_tile_icon) {
            serviceClass = ScreenTileService.class;
        }
        ComponentName componentName = new ComponentName(this, serviceClass);
        Icon icon = Icon.createWithResource(this, iconResId);
        statusBarManager.requestAddTileService(
                componentName, // Service 类
                getString(tileNameResId),  // 用户看到的快捷开关名称
                icon, // 快捷开关图标
                TaskExecutor.EXECUTOR,
                new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) {
                        // The result comes on TaskExecutor.EXECUTOR, so view work is posted to the
                        // handler. The result code is ignored, and the switches re-read
                        // preferences that the tile services set.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshSwitches();
                            }
                        });
                    }
                }
        );
        return true;
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // Re-reads all values whenever the base screen signals a refresh.
        refreshSwitches();
    }

    @Override
    public void onEvent(Event event) {
        // A permission success first lets AutoAccountingHelper refresh its state and then redraws.
        // The tile event, which AutoTileService sends on both addition and removal, only redraws.
        if (event.getName().equals("event_permission_success")) {
            AutoAccountingHelper.refresh(this);
            refreshSwitches();
        } else if (event.getName().equals("event_auto_tile_added")) {
            refreshSwitches();
        }
    }

}
