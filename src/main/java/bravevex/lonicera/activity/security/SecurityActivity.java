/*
 * Builds the security settings list and sends each change through a verification screen before
 * applying it. The list covers the numeric code, gesture code, fingerprint unlock, reset, and
 * auto-lock delay. Turning a lock off, resetting it, or switching to the other lock kind launches
 * a lock screen with a request code. onActivityResult acts only on RESULT_OK, either disabling the
 * lock or opening a setup screen according to that code. Turning on a lock without a bound email
 * first shows a hint dialog. Gesture and fingerprint rows require premium, and every applied
 * change rebuilds the list through onPageRefresh.
 */
package bravevex.lonicera.activity.security;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.setting.AbstractOptionActivity;
import bravevex.lonicera.util.PermissionRequester;
import bravevex.lonicera.util.PermissionUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 安全设置页面
 */
public class SecurityActivity extends AbstractOptionActivity {
    /**
     * Created in onCreate; onRequestPermissionsResult forwards results to it so its callbacks can
     * run.
     */
    private PermissionRequester permissionRequester;
    /**
     * Kept so that reopening replaces any old dialog and onDestroy can dismiss whichever one is
     * showing.
     */
    private ListDialog lockTimeDialog;
    private ConfirmDialog hintDialog;

    /**
     * Numeric row tap. If no numeric code exists and a gesture lock is set, the gesture is
     * verified first, and request 203 then opens numeric setup. With neither lock, setup opens
     * directly only for a logged-in user with an email; otherwise the bind hint appears. With a
     * numeric code set, verifying it under request 101 turns it off.
     */
    private void initViews() {
        if (!getPreferenceManager().isPasscodeSet()) {
            if (getPreferenceManager().isGesturePasscodeEnabled(getSettingsDatabase())) {
                ActivityNavigator.openGesturePasswordManagerForAuth(this, 203);
            } else {
                if (getPreferenceManager().isLoggedIn() && !TextUtils.isEmpty(getPreferenceManager().getUserEmail())) {
                    ActivityNavigator.openNumericPasswordManagerSet(this);
                } else {
                    showBindEmailDialog(1);
                }
            }
        } else {
            ActivityNavigator.openNumericPasswordManagerForAuth(this, 101);
        }
    }

    /**
     * Mirrors the numeric flow: an existing numeric code is verified first (103 leads to gesture
     * setup), and an enabled gesture is verified under 201 to turn it off.
     */
    private void onGesturePasswordClicked() {
        if (!getPreferenceManager().isGesturePasscodeEnabled(getSettingsDatabase())) {
            if (getPreferenceManager().isPasscodeSet()) {
                ActivityNavigator.openNumericPasswordManagerForAuth(this, 103);
            } else {
                if (getPreferenceManager().isLoggedIn() && !TextUtils.isEmpty(getPreferenceManager().getUserEmail())) {
                    ActivityNavigator.openGesturePasswordManagerSet(this);
                } else {
                    showBindEmailDialog(2);
                }
            }
        } else {
            ActivityNavigator.openGesturePasswordManagerForAuth(this, 201);
        }
    }

    /**
     * Disabling fingerprint unlock takes effect immediately. Enabling it needs the permission, the
     * two device checks below, and a code lock to fall back on.
     */
    private void onFingerprintClicked() {
        if (getPreferenceManager().isFingerprintUnlockEnabled(getApplicationContext(), getSettingsDatabase())) {
            getPreferenceManager().setUseFingerprintUnlock(false);
            onPageRefresh();
            return;
        }

        permissionRequester.request(new String[]{android.Manifest.permission.USE_FINGERPRINT}, new PermissionRequester.PermissionCallback() {
            @Override
            public void onGranted() {
                // Each failed check shows its own tip and leaves fingerprint unlock off.
                if (!PermissionUtils.canWrite(getApplicationContext())) {
                    showTipDialog(R.string.security_fingerprint_hardware_invalid);
                    return;
                }

                if (!PermissionUtils.canRead(getApplicationContext())) {
                    showTipDialog(R.string.security_no_enrolled_fingerprints);
                    return;
                }

                // Fingerprint unlock is refused unless a numeric or gesture lock exists.
                if (!getPreferenceManager().isPasscodeSet() && !getPreferenceManager().isGesturePasscodeEnabled(getSettingsDatabase())) {
                    showTipDialog(R.string.security_no_password);
                    return;
                }

                getPreferenceManager().setUseFingerprintUnlock(true);
                onPageRefresh();
            }

            @Override
            public void onDenied() {
                showTipDialog(R.string.com_lack_use_fingerprint_permission);
            }
        });
    }


    /**
     * Offers every LockTime in declaration order; tapping one stores it and refreshes the page so
     * the row's hint shows the new label.
     */
    private void showLockTimeDialog() {
        if (lockTimeDialog != null) {
            lockTimeDialog.dismiss();
        }
        lockTimeDialog = new ListDialog(this);
        lockTimeDialog.setTitle(R.string.security_lock_time);
        final LockTime[] lockTimes = LockTime.values();
        for (int i = 0; i < lockTimes.length; i++) {
            // The index is copied into a final local so each listener keeps its own position.
            final int index = i;
            lockTimeDialog.add(lockTimes[i].describe(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPreferenceManager().setPasscodeLockTime(lockTimes[index]);
                    onPageRefresh();
                }
            });
        }
        lockTimeDialog.setCancelable(true);
        lockTimeDialog.setCanceledOnTouchOutside(true);
        lockTimeDialog.show();
    }

    /**
     * The which argument picks the setup to open if the user continues without an email: 1 opens
     * numeric setup, 2 opens gesture setup, and any other value opens nothing.
     */
    private void showBindEmailDialog(final int which) {
        if (hintDialog != null) {
            hintDialog.dismiss();
        }
        hintDialog = new ConfirmDialog(this);
        hintDialog.setTitle(R.string.com_hint);
        hintDialog.setMessage(getString(R.string.security_bind_email_for_password_hint));
        hintDialog.setCancelButton(R.string.com_continue, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                hintDialog.dismiss();
                if (which == 1) {
                    ActivityNavigator.openNumericPasswordManagerSet(SecurityActivity.this);
                } else if (which == 2) {
                    ActivityNavigator.openGesturePasswordManagerSet(SecurityActivity.this);
                }
            }
        });
        hintDialog.setDoneButton(R.string.security_go_bind, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                hintDialog.dismiss();
                // Binding an email needs a session, so a logged-out user is sent to login instead,
                // prefilled with the stored email.
                if (getPreferenceManager().isLoggedIn()) {
                    ActivityNavigator.openBindEmail(SecurityActivity.this);
                } else {
                    ActivityNavigator.openLogin(SecurityActivity.this, getPreferenceManager().getUserEmail());
                }
            }
        });
        hintDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before any row tap, because onFingerprintClicked calls it.
        permissionRequester = new PermissionRequester(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog from outliving its activity.
        if (lockTimeDialog != null) {
            lockTimeDialog.dismiss();
            lockTimeDialog = null;
        }
        if (hintDialog != null) {
            hintDialog.dismiss();
            hintDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed verification leaves every setting unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Codes in the 100s come from the numeric screen and codes in the 200s from the gesture
        // screen. x01 turns that lock off, x02 resets it, and x03 opens setup for the other lock
        // kind.
        switch (requestCode) {
            // 关闭数字密码
            case 101: {
                getPreferenceManager().setPasscodeSet(false);
                getPreferenceManager().setPasscode((String) null);
                break;
            }
            // 重设数字密码
            case 102: {
                // Cases that open a setup screen return early, so fingerprint unlock is left as it
                // is.
                ActivityNavigator.openNumericPasswordManagerSet(this);
                return;
            }
            // 验证数字密码后设置手势密码
            case 103: {
                ActivityNavigator.openGesturePasswordManagerSet(this);
                return;
            }
            // 关闭手势密码
            case 201: {
                getPreferenceManager().setUseGesturePasscode(false);
                getPreferenceManager().setGesturePasscode((String) null);
                break;
            }
            // 重设手势密码
            case 202: {
                ActivityNavigator.openGesturePasswordManagerSet(this);
                return;
            }
            // 验证手势密码后设置数字密码
            case 203: {
                ActivityNavigator.openNumericPasswordManagerSet(this);
                return;
            }
            default: {
                return;
            }
        }
        // Reached only after a lock was turned off (101 or 201), so fingerprint unlock is disabled
        // too before the list rebuilds.
        getPreferenceManager().setUseFingerprintUnlock(false);
        onPageRefresh();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets the requester deliver onGranted or onDenied to the callback registered
        // in onFingerprintClicked.
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public String getOptionTitle() {
        return getString(R.string.setting_security);
    }

    @Override
    public void loadOptions() {
        options.add(new OptionItem(getString(R.string.security_numeric_password),
                null, false, getPreferenceManager().isPasscodeSet(), true, new OptionClickListener() {
            @Override
            public void onItemClick(View view, OptionItem item) {
                // Delegates to initViews, which either starts setup or asks for verification
                // before turning the lock off.
                initViews();
            }
        }));

        options.add(new OptionItem(getString(R.string.security_gesture_password),
                null, false, getPreferenceManager().isGesturePasscodeEnabled(getSettingsDatabase()), true, new OptionClickListener() {
            @Override
            public void onItemClick(View view, OptionItem item) {
                // Non-premium users are sent to the membership page and never reach the toggle
                // logic.
                if (!getPreferenceManager().isPremium()) {
                    ActivityNavigator.openVipMember(SecurityActivity.this);
                    return;
                }
                onGesturePasswordClicked();
            }
        }));

        options.add(new OptionItem(getString(R.string.security_fingerprint_unlock),
                null, false, getPreferenceManager().isFingerprintUnlockEnabled(getApplicationContext(), getSettingsDatabase()), true, new OptionClickListener() {
            @Override
            public void onItemClick(View view, OptionItem item) {
                if (!getPreferenceManager().isPremium()) {
                    ActivityNavigator.openVipMember(SecurityActivity.this);
                    return;
                }
                onFingerprintClicked();
            }
        }));

        // The reset row appears only while some lock exists.
        if (getPreferenceManager().isPasscodeSet() || getPreferenceManager().isGesturePasscodeEnabled(getSettingsDatabase())) {
            options.add(new OptionItem(getString(R.string.security_reset_password),
                    null, false, false, new OptionClickListener() {
                @Override
                public void onItemClick(View view, OptionItem item) {
                    // When both locks are set, the numeric code takes precedence for reset.
                    if (getPreferenceManager().isPasscodeSet()) {
                        ActivityNavigator.openNumericPasswordManagerForAuth(SecurityActivity.this, 102);
                    } else if (getPreferenceManager().isGesturePasscodeEnabled(getSettingsDatabase())) {
                        ActivityNavigator.openGesturePasswordManagerForAuth(SecurityActivity.this, 202);
                    }
                }
            }));
        }


        // The hint shows the current delay through LockTime.describe; for example, 300 seconds
        // appears as a five-minute label.
        options.add(new OptionItem(getString(R.string.security_lock_time),
                getString(R.string.security_lock_time_hint, getPreferenceManager().getPasscodeLockTime().describe(getApplicationContext())), false, false,
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem item) {
                        showLockTimeDialog();
                    }
                }));
    }
}
