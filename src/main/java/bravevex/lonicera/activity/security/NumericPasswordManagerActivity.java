/*
 * Runs a numeric lock screen in one of two modes taken from the launching intent. AUTH checks the
 * entered code against the stored one, also accepts a fingerprint, and returns RESULT_OK on a
 * match. SET asks for a code twice and stores it when both entries agree. Submissions arrive
 * through onPasswordSubmitted, which dispatches on the mode. The mode and a pending first SET
 * entry survive recreation through onSaveInstanceState and restoreState.
 */
package bravevex.lonicera.activity.security;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.Animation;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.model.StringMirror;

/**
 * 管理（设置、检验）数字密码
 */
public class NumericPasswordManagerActivity extends NumericPasswordBaseActivity {
    /**
     * The screen's mode, assigned in restoreState and never null after onCreate returns.
     */
    private PasswordAction action;
    /**
     * First code typed in SET mode. When it is empty, the next submission counts as the first
     * entry; otherwise it is the confirmation.
     */
    private String firstPassword;

    /**
     * Picks the header prompt by mode. AUTH mentions fingerprint only when fingerprint unlock is
     * enabled, the same condition the base class checks before starting the sensor.
     */
    private void initViews() {
        int headerTextId = 0;
        if (action == PasswordAction.AUTH) {
            if (getPreferenceManager().isFingerprintUnlockEnabled(getApplicationContext(), getSettingsDatabase())) {
                headerTextId = R.string.security_enter_lock_password_or_fingerprint;
            } else {
                headerTextId = R.string.security_enter_lock_password;
            }
        } else if (action == PasswordAction.SET) {
            headerTextId = R.string.security_set_lock_password;
        } else {
            return;
        }
        setHeaderText(headerTextId);
    }

    /**
     * Saved state takes priority over the intent, so a recreated screen keeps its mode and the
     * half-finished first entry; the intent extra is used only when nothing was saved.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            action = (PasswordAction) savedInstanceState.getSerializable("action");
            firstPassword = savedInstanceState.getString("setPassword", null);
        }
        if (action == null) {
            action = (PasswordAction) getIntent().getSerializableExtra("action");
        }

        // Without a mode the screen could neither verify nor set a code, so creation fails here.
        if (action == null) {
            throw new RuntimeException("Password action is null.");
        }
    }


    private void verifyPassword(String password) {
        String verifyPassword = getPreferenceManager().getPasscode();
        // The stored value is passed through StringMirror before comparison, the same transform
        // handleSetPassword applies when saving.
        if (!password.equals(new StringMirror().mirrorText(verifyPassword))) {
            //密码输入错误
            if (!consumeAttempt()) {
                //输入错误密码的次数达到上限
                getPreferenceManager().setPasscodeError(true);
                // Out of retries: the error flag is persisted and the user is sent to the account
                // password guard. Finishing without setResult leaves the default RESULT_CANCELED
                // for the caller.
                ActivityNavigator.openAccountPasswordGuard(this);
                finish();
                return;
            }

            // The count is read after consumeAttempt has already decremented it, so 5 stored
            // attempts show as 4 remaining after this miss.
            setHeaderText(getString(R.string.security_lock_password_error, getRemainingAttempts()));
            clearPassword();
            // The error text stays until the shake ends, then the header reverts to the plain
            // prompt.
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
            return;
        }

        // A correct code restores the retry budget and returns RESULT_OK, the only result
        // SecurityActivity acts on.
        getPreferenceManager().resetPasscodeRetryTimes();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Two-step entry: the first submission is held in firstPassword and the input is cleared, and
     * the second must equal it exactly.
     */
    private void handleSetPassword(String password) {
        if (TextUtils.isEmpty(firstPassword)) {
            firstPassword = password;
            setHeaderText(R.string.security_confirm_lock_password);
            clearPassword();
            return;
        }

        if (firstPassword.equals(password)) {
            // On a match the mirrored code is stored and any gesture lock is switched off and
            // cleared, so only the numeric lock stays active.
            String mirrorPassword = new StringMirror().mirrorText(firstPassword);
            getPreferenceManager().setPasscode(mirrorPassword);
            getPreferenceManager().setPasscodeSet(true);
            getPreferenceManager().setUseGesturePasscode(false);
            getPreferenceManager().setGesturePasscode((String) null);
            CloudListSync.removeRemoteItem("set_lock_password");
            finish();
        } else {
            // A mismatch keeps firstPassword, so the user repeats only the confirmation, not the
            // first entry.
            setHeaderText(R.string.security_confirm_lock_password_error);
            clearPassword();
            shakeThen(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setHeaderText(R.string.security_confirm_lock_password);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    @Override
    protected boolean shouldUseFingerprint() {
        // The fingerprint sensor is started only for verification; setting a new code never
        // listens for a finger.
        return action == PasswordAction.AUTH;
    }

    @Override
    protected void onFingerprintFailed() {
        // A finger that does not match leaves the sensor listening, so after the shake the header
        // returns to the combined code-or-fingerprint prompt.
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
        // A fingerprint match counts as a correct unlock, so it also resets the retry count before
        // returning RESULT_OK.
        getPreferenceManager().resetPasscodeRetryTimes();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onFingerprintError() {
        // After a sensor error the base class has already cancelled listening, so the prompt drops
        // the fingerprint wording and adds an error subtitle.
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
        // Only AUTH sets RESULT_CANCELED explicitly; SET simply finishes.
        if (action == PasswordAction.AUTH) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onPasswordSubmitted(String password) {
        if (action == PasswordAction.AUTH) {
            verifyPassword(password);
        } else if (action == PasswordAction.SET) {
            handleSetPassword(password);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // restoreState must run before initViews, which reads the mode to choose the header.
        restoreState(savedInstanceState);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("action", action);
        // The first entry is saved only in SET mode while one is pending, so recreating the screen
        // between the two entries does not restart setup.
        if (!TextUtils.isEmpty(firstPassword) && action == PasswordAction.SET) {
            outState.putString("setPassword", firstPassword);
        }
    }

    public enum PasswordAction {
        //验证密码
        AUTH,
        //设置密码
        SET,
    }
}
