/*
 * Sets or checks the gesture passcode, taking a PasswordAction from the saved state or, failing
 * that, from the launching intent. In AUTH mode, a matching pattern or fingerprint finishes with
 * RESULT_OK, and running out of attempts sets the error flag and opens the account-password guard.
 * In SET mode, a first pattern of at least four dots is held, the second must match it, and a
 * match stores the mirrored pattern, turns gesture use on and clears the numeric passcode.
 * onSaveInstanceState keeps the mode and the held first pattern across recreation.
 */
package bravevex.lonicera.activity.security;

import android.os.Bundle;
import android.text.TextUtils;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.model.StringMirror;
import bravevex.lonicera.util.ToastUtils;

/**
 * 设置或验证手势密码的界面
 */
public class GesturePasswordManagerActivity extends GesturePasswordBaseActivity {
    /**
     * 密码操作
     */
    public enum PasswordAction {
        /**
         * 验证输入是否正确
         */
        AUTH,
        /**
         * 设置图案密码
         */
        SET
    }

    /**
     * Never null after readArguments, which throws otherwise.
     */
    private PasswordAction mode;
    /**
     * In SET mode, holds the first drawn pattern; it stays empty until one is accepted.
     */
    private String setPassword;

    private void initViews() {
        // Resource ids are positive, so -1 marks that no mode matched and the header is left as it
        // is.
        int headerTextId = -1;
        if (mode == PasswordAction.AUTH) {
            headerTextId = getPreferenceManager().isFingerprintUnlockEnabled(getApplicationContext(), getSettingsDatabase()) ?
                    R.string.security_enter_gesture_or_fingerprint : R.string.security_enter_gesture;
        } else if (mode == PasswordAction.SET) {
            headerTextId = R.string.security_set_gesture;
        }
        if (headerTextId > 0) {
            setHeaderText(headerTextId);
        }
    }

    private void readArguments(Bundle savedInstanceState) {
        // Saved state is read first so a recreated screen keeps its mode and held pattern; the
        // intent extra is only a fallback.
        if (savedInstanceState != null) {
            mode = (PasswordAction) savedInstanceState.getSerializable("action");
            setPassword = savedInstanceState.getString("setPassword", null);
        }

        if (mode == null) {
            mode = (PasswordAction) getIntent().getSerializableExtra("action");
        }

        if (mode == null) {
            // Without an action the screen cannot choose a flow, so onCreate fails at once.
            throw new RuntimeException("Password action is null.");
        }
    }

    @Override
    protected boolean shouldUseFingerprint() {
        // The fingerprint is offered only when verifying, never while setting a pattern.
        return mode == PasswordAction.AUTH;
    }

    @Override
    protected void onFingerprintFailed() {
        ToastUtils.showToast(getApplicationContext(), R.string.security_fingerprint_failed);
    }

    @Override
    protected void onFingerprintSuccess() {
        getPreferenceManager().resetPasscodeRetryTimes();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onFingerprintError() {
        setHeaderText(R.string.security_enter_gesture);
        setSubText(R.string.security_fingerprint_error);
    }

    @Override
    public void onPatternComplete(String pattern, int dotsCount) {
        if (mode == PasswordAction.AUTH) {
            handleAuthPattern(pattern);
        } else if (mode == PasswordAction.SET) {
            // The four-dot minimum applies only to the first pattern. For example, a three-dot
            // first pattern is rejected here, while a three-dot confirmation goes on to the
            // equality check.
            if (dotsCount < 4 && TextUtils.isEmpty(setPassword)) {
                showErrorAndReset(R.string.security_set_gesture_error);
                return;
            }
            handleSetPattern(pattern);
        }
    }

    private void handleAuthPattern(String pattern) {
        String password = getPreferenceManager().getGesturePasscode();
        // On a mismatch with attempts left, only the error is shown and no result is set. Unlike
        // the guard screen, a success here does not mark the RequestThrottle time.
        if (!pattern.equals(new StringMirror().mirrorText(password))) {
            if (!consumeAttempt()) {
                //密码错误次数用尽，锁定整个程序，直到输入账户密码解锁
                getPreferenceManager().setPasscodeError(true);
                ActivityNavigator.openAccountPasswordGuard(GesturePasswordManagerActivity.this);
                finish();
                return;
            }
            showErrorAndReset(getString(R.string.security_gesture_error, getRemainingAttempts()));
            return;
        }

        getPreferenceManager().resetPasscodeRetryTimes();
        setResult(RESULT_OK);
        finish();
    }

    private void handleSetPattern(String pattern) {
        if (TextUtils.isEmpty(setPassword)) {
            // The first pattern is stored raw, and the view is cleared for the confirmation draw.
            setPassword = pattern;

            setHeaderText(R.string.security_confirm_gesture);
            clearPattern();
            return;
        }

        if (setPassword.equals(pattern)) {
            // Only the mirrored form is saved. Gesture use is enabled and the numeric passcode is
            // turned off, and this branch finishes without setting a result.
            String password = new StringMirror().mirrorText(setPassword);
            getPreferenceManager().setGesturePasscode(password);
            getPreferenceManager().setUseGesturePasscode(true);
            getPreferenceManager().setPasscodeSet(false);
            getPreferenceManager().setPasscode(null);
            finish();
        } else {
            // setPassword is kept, so the next draw is again compared as the confirmation rather
            // than taken as a new first pattern.
            showErrorAndReset(R.string.security_confirm_gesture_error);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readArguments(savedInstanceState);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("action", mode);
        // The held pattern is saved only in SET mode and only when non-empty; otherwise
        // readArguments reads back null.
        if (!TextUtils.isEmpty(setPassword) && mode == PasswordAction.SET) {
            outState.putString("setPassword", setPassword);
        }
    }
}
