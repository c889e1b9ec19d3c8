/*
 * Base for the lock screens, sharing the retry budget kept in preferences and one fingerprint
 * listening session. After creation it starts fingerprint authentication when the user has enabled
 * it and the subclass agrees through shouldUseFingerprint. Sensor outcomes are routed to abstract
 * hooks that the subclass implements. The session's cancellation signal is cancelled and cleared
 * in onDestroy.
 */
package bravevex.lonicera.activity.security;

import android.os.Bundle;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import bravevex.lonicera.activity.BaseActivity;

/**
 * 数字密码、手势密码基类
 */
public abstract class PasswordBaseActivity extends BaseActivity {
    /**
     * Exists only while a fingerprint session is running; a sensor error or onDestroy cancels it.
     */
    private CancellationSignal cancelSignal;

    protected abstract boolean shouldUseFingerprint();

    protected abstract void onFingerprintFailed();

    protected abstract void onFingerprintSuccess();

    protected abstract void onFingerprintError();

    /**
     * Decrements first, then reports whether any attempts remain: 3 becomes 2 and returns true,
     * while 1 becomes 0 and returns false.
     */
    protected boolean consumeAttempt() {
        getPreferenceManager().setPasscodeRetryTimes(getPreferenceManager().getPasscodeRetryTimes() - 1);
        return getPreferenceManager().getPasscodeRetryTimes() > 0;
    }

    protected int getRemainingAttempts() {
        return getPreferenceManager().getPasscodeRetryTimes();
    }

    // 已开启指纹解锁且当前页面允许时才开始指纹识别
    private void startFingerprintAuth() {
        if (!getPreferenceManager().isFingerprintUnlockEnabled(getApplicationContext(), getSettingsDatabase())) {
            return;
        }

        if (!shouldUseFingerprint()) {
            return;
        }
        // A fresh signal per session lets onDestroy or a sensor error stop exactly this session.
        cancelSignal = new CancellationSignal();
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(getApplicationContext());
        // No crypto object is passed, so the call only confirms an enrolled finger, with results
        // delivered to the callback below.
        fingerprintManager.authenticate(null, 0, cancelSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int i, CharSequence err) {
                // The session is cancelled explicitly on error, and the subclass hook then falls
                // back to code entry.
                if (cancelSignal != null) {
                    cancelSignal.cancel();
                }
                // Callbacks can still arrive while the activity is finishing, for example after a
                // success has already called finish, so they are ignored at that point.
                if (isFinishing()) {
                    return;
                }
                onFingerprintError();
            }

            @Override
            public void onAuthenticationHelp(int i, CharSequence help) {

            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                if (isFinishing()) {
                    return;
                }
                onFingerprintSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                if (isFinishing()) {
                    return;
                }
                onFingerprintFailed();
            }
        }, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Started in onPostCreate so the subclass's onCreate has already restored the state that
        // shouldUseFingerprint reads.
        startFingerprintAuth();
    }
}
