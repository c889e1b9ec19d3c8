/*
 * Unlocks the app with the stored numeric passcode or, when enabled, a fingerprint, using the
 * shared keypad. A completed entry is compared with StringMirror.mirrorText of the stored
 * passcode; a match resets retries, marks the RequestThrottle time and finishes with RESULT_OK. A
 * miss spends an attempt and shakes the field, and once consumeAttempt returns false the screen
 * sets the passcode error flag and opens the account-password guard. An
 * "event_guard_unlock_numeric" bus event also finishes the screen as unlocked. Cancel, Back, or a
 * destroy without an unlock that is not a rotation resets the throttle and broadcasts
 * "bravevex.lonicera.close".
 */
package bravevex.lonicera.activity.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.eventbus.EventListener;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.model.StringMirror;
import bravevex.lonicera.util.RequestThrottle;

/**
 * 输入数字密码解锁界面
 */
public class NumericPasswordGuardActivity extends NumericPasswordBaseActivity {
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
            EventBus.getInstance().register("event_guard_unlock_numeric", unlockListener);
        }
    }

    private void bindNumberButtons() {
        // Sets the opening header, naming fingerprints only when the preference reports
        // fingerprint unlock enabled.
        setHeaderText(getPreferenceManager().isFingerprintUnlockEnabled(getApplicationContext(), getSettingsDatabase()) ?
                R.string.security_enter_lock_password_or_fingerprint : R.string.security_enter_lock_password);
    }

    @Override
    protected boolean shouldUseFingerprint() {
        return true;
    }

    @Override
    protected void onFingerprintFailed() {
        // Keeping unlocked false means a later destroy still counts as backing out. The failure
        // text shows during the shake, after which the header returns to the
        // password-or-fingerprint prompt.
        unlocked = false;
        setHeaderText(R.string.security_fingerprint_failed);
        shakeThen(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setHeaderText(R.string.security_enter_lock_password_or_fingerprint);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    protected void onFingerprintSuccess() {
        onUnlockSuccess();
    }

    @Override
    protected void onFingerprintError() {
        // After the shake, the header drops the fingerprint wording and the sub-text shows the
        // error, leaving the keypad as the only way in.
        unlocked = false;

        shakeThen(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setHeaderText(R.string.security_enter_lock_password);
                setSubText(R.string.security_fingerprint_error);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    protected void onCancel() {
        // Cancel takes the same path as Back, so it also resets the throttle and broadcasts close.
        onBackPressed();
    }

    @Override
    public boolean shouldCheckAccount() {
        return false;
    }

    @Override
    public void onPasswordSubmitted(String password) {
        String numericPassword = getPreferenceManager().getPasscode();
        // The typed digits are compared with the mirrorText result of the stored passcode, not
        // with the stored value itself.
        if (!password.equals(new StringMirror().mirrorText(numericPassword))) {
            if (!consumeAttempt()) {
                // Attempts are used up. unlocked is set so this finish does not broadcast close,
                // and the error flag is written before the account-password guard is opened.
                unlocked = true;
                //密码错误次数用尽，锁定整个程序，直到输入账户密码解锁
                getPreferenceManager().setPasscodeError(true);
                ActivityNavigator.openAccountPasswordGuard(NumericPasswordGuardActivity.this);
                finish();
                return;
            }

            unlocked = false;
            // The header shows the remaining attempt count first, then the entry is cleared and
            // the field shakes; when the shake ends, the header returns to the plain password
            // prompt.
            setHeaderText(getString(R.string.security_lock_password_error, getRemainingAttempts()));

            clearPassword();
            shakeThen(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setHeaderText(R.string.security_enter_lock_password);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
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

        EventBus.getInstance().unregisterAll("event_guard_unlock_numeric");
        finish();
    }

    private void sendCloseBroadcast(Context context) {
        Intent intent = new Intent("bravevex.lonicera.close");
        context.sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // Back resets the throttle and broadcasts close before finishing; because unlocked is
        // still false, onDestroy then does both again.
        RequestThrottle.reset();

        Context context = getApplicationContext();
        sendCloseBroadcast(context);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate has already inflated the keypad layout, so the header view exists when
        // its text is set here.
        bindNumberButtons();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Any destroy without an unlock, other than a recreation for a rotation, resets the
        // throttle and broadcasts close as if the user had backed out.
        if (!unlocked && !isChangingConfigurations()) {
            RequestThrottle.reset();

            Context context = getApplicationContext();
            sendCloseBroadcast(context);
        }

        if (unlockListener != null) {
            EventBus.getInstance().unregister("event_guard_unlock_numeric", unlockListener);
            unlockListener = null;
        }
        super.onDestroy();
    }
}
