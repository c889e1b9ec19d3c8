/*
 * Unlocks the app with the stored gesture or, when enabled, a fingerprint. A drawn pattern is
 * compared with the stored passcode after StringMirror.mirrorText; a match resets the retry count,
 * marks the RequestThrottle time and finishes with RESULT_OK. A miss spends an attempt, and once
 * consumeAttempt returns false the screen sets the passcode error flag and hands over to the
 * account-password guard. An "event_guard_unlock_gesture" bus event also finishes the screen as
 * unlocked, and leaving without an unlock, except for a rotation, resets the throttle and
 * broadcasts "bravevex.lonicera.close".
 */
package bravevex.lonicera.activity.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.eventbus.EventListener;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.model.StringMirror;
import bravevex.lonicera.util.RequestThrottle;
import bravevex.lonicera.util.ToastUtils;

/**
 * 输入手势密码解锁界面
 */
public class GesturePasswordGuardActivity extends GesturePasswordBaseActivity {
    private EventListener unlockListener;
    /**
     * Stays false until an unlock, or until the lock is handed to the account-password guard.
     * onDestroy treats false as backing out, except when the screen is recreated for a rotation.
     */
    private boolean unlocked = false;

    private void initViews() {
        // Registers the unlock listener at most once per instance; onDestroy unregisters it by
        // reference.
        if (unlockListener == null) {
            unlockListener = new EventListener() {
                @Override
                public void onEvent(Event event) {
                    unlocked = true;
                    finish();
                }
            };
            EventBus.getInstance().register("event_guard_unlock_gesture", unlockListener);
        }
    }

    private void updateHeaderText() {
        // The header mentions fingerprints only when the preference reports fingerprint unlock
        // enabled.
        setHeaderText(getPreferenceManager().isFingerprintUnlockEnabled(getApplicationContext(), getSettingsDatabase()) ?
                R.string.security_enter_gesture_or_fingerprint : R.string.security_enter_gesture);
    }

    @Override
    protected boolean shouldUseFingerprint() {
        return true;
    }

    @Override
    protected void onFingerprintFailed() {
        // Keeping unlocked false means a later destroy still counts as backing out; a failed scan
        // only shows a toast, and pattern entry stays open.
        unlocked = false;
        ToastUtils.showToast(getApplicationContext(), R.string.security_fingerprint_failed);
    }

    @Override
    protected void onFingerprintSuccess() {
        onUnlockSuccess();
    }

    @Override
    protected void onFingerprintError() {
        unlocked = false;
        // After a fingerprint error the header falls back to the gesture-only prompt, and the
        // error is shown under it.
        setHeaderText(R.string.security_enter_gesture);
        setSubText(R.string.security_fingerprint_error);
    }

    @Override
    public void onPatternComplete(String pattern, int dotsCount) {
        String password = getPreferenceManager().getGesturePasscode();
        // The drawn pattern string is compared with the mirrorText result of the stored passcode,
        // not with the stored value itself.
        if (!pattern.equals(new StringMirror().mirrorText(password))) {
            if (!consumeAttempt()) {
                // Attempts are used up. unlocked is set so this finish does not broadcast close,
                // and the error flag is written before the account-password guard is opened.
                unlocked = true;
                //密码错误次数用尽，锁定整个程序，直到输入账户密码解锁
                getPreferenceManager().setPasscodeError(true);
                ActivityNavigator.openAccountPasswordGuard(GesturePasswordGuardActivity.this);
                finish();
                return;
            }
            unlocked = false;
            // The remaining attempt count is formatted into the error text before the pattern is
            // marked wrong and cleared.
            showErrorAndReset(getString(R.string.security_gesture_error, getRemainingAttempts()));
        } else {
            onUnlockSuccess();
        }
    }

    /**
     * The retry count is reset and unlocked set before finish, so onDestroy skips the close
     * broadcast and the caller receives RESULT_OK.
     */
    private void onUnlockSuccess() {
        getPreferenceManager().resetPasscodeRetryTimes();
        unlocked = true;
        setResult(RESULT_OK);
        RequestThrottle.markTime();

        EventBus.getInstance().unregisterAll("event_guard_unlock_gesture");
        finish();
    }

    private void sendCloseBroadcast(Context context) {
        Intent intent = new Intent("bravevex.lonicera.close");
        context.sendBroadcast(intent);
    }

    @Override
    public boolean shouldCheckAccount() {
        return false;
    }

    @Override
    public void onBackPressed() {
        RequestThrottle.reset();

        Context context = getApplicationContext();
        sendCloseBroadcast(context);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateHeaderText();
        initViews();
    }

    @Override
    protected void onDestroy() {
        if (!unlocked && !isChangingConfigurations()) {
            RequestThrottle.reset();

            Context context = getApplicationContext();
            sendCloseBroadcast(context);
        }

        if (unlockListener != null) {
            EventBus.getInstance().unregister("event_guard_unlock_gesture", unlockListener);
            unlockListener = null;
        }
        super.onDestroy();
    }
}
