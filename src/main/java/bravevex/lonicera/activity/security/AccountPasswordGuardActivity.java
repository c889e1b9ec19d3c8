/*
 * Shows a screen that asks for the account password to turn the passcode lock off, or, when the
 * preferences report no login, only offers to exit. Submitting, from the OK button or the
 * keyboard's Done action, validates the text and runs an AuthenticateAccountBookTask on the
 * TaskExecutor with the stored user email. An RC_OK result clears the numeric and gesture
 * passcodes, marks the RequestThrottle time and finishes with RESULT_OK. A bus event
 * "event_guard_unlock_account_password" also finishes the screen as unlocked, while backing out
 * resets the throttle and broadcasts "bravevex.lonicera.close".
 */
package bravevex.lonicera.activity.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.eventbus.EventListener;
import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.net.auth.AuthenticateAccountBookTask;
import bravevex.lonicera.util.InputValidator;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.RequestThrottle;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 密码守卫界面
 */
public class AccountPasswordGuardActivity extends BaseActivity {
    private EditText passwordEditText;
    private EventListener unlockListener;
    /**
     * Set before every finish that counts as an unlock. onDestroy treats false as backing out,
     * resets the throttle and broadcasts the close action, except when the screen is recreated for
     * a rotation.
     */
    private boolean unlocked = false;

    /**
     * The null check registers the listener at most once per instance, and onDestroy unregisters
     * this same object and clears the field. When another screen posts the event, this one is
     * finished as unlocked, so onDestroy sends no close broadcast.
     */
    private void registerUnlockListener() {
        if (unlockListener == null) {
            unlockListener = new EventListener() {
                @Override
                public void onEvent(Event event) {
                    unlocked = true;
                    finish();
                }
            };
            EventBus.getInstance().register("event_guard_unlock_account_password", unlockListener);
        }
    }

    private void initViews() {
        setSwipeBackEnabled(false);

        TextView headerTextView = (TextView) findViewById(R.id.header_tv);
        passwordEditText = (EditText) findViewById(R.id.password_et);
        Button okButton = (Button) findViewById(R.id.ok_btn);
        okButton.setBackground(DrawableFactory.createGreenButtonBackground());
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the IME Done action submits; returning false for any other action leaves it
                // to the default editor handling.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    submitPassword();
                    return true;
                }
                return false;
            }
        });
        okButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The same button signs in when logged in and exits otherwise, matching the label
                // set below; exiting goes through onBackPressed so the throttle reset and close
                // broadcast still happen.
                if (getPreferenceManager().isLoggedIn()) {
                    submitPassword();
                } else {
                    onBackPressed();
                }
            }
        });
        TextView forgotSecurityTextView = (TextView) findViewById(R.id.forgot_tv);
        forgotSecurityTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before leaving for the reset-password flow, which is
                // given the stored email as the account.
                KeyboardUtils.hideKeyboard(passwordEditText);
                String account = getPreferenceManager().getUserEmail();
                ActivityNavigator.openResetPasswordGetCheckCode(AccountPasswordGuardActivity.this, account);
            }
        });

        LinearLayout passwordLayout = (LinearLayout) findViewById(R.id.password_ll);

        // One visibility value drives both the password row and the forgot link, so when logged
        // out both are GONE and only the header and the Exit button remain.
        int passwordVisibility = View.VISIBLE;
        if (getPreferenceManager().isLoggedIn()) {
            headerTextView.setText(R.string.security_reset_error_password);
            okButton.setText(R.string.com_sign_in);
        } else {
            headerTextView.setText(R.string.security_exit_for_error_password);
            okButton.setText(R.string.com_exit);
            passwordVisibility = View.GONE;
        }
        passwordLayout.setVisibility(passwordVisibility);
        forgotSecurityTextView.setVisibility(passwordVisibility);
    }

    private void submitPassword() {
        // A failed check has already focused the field and shown a toast, so nothing more is done
        // here.
        if (!validateInput()) {
            return;
        }

        KeyboardUtils.hideKeyboard(passwordEditText);
        // Validation and the request both use the trimmed text, so surrounding spaces are not part
        // of the password that is sent.
        verifyPassword(getPreferenceManager().getUserEmail(), passwordEditText.getText().toString().trim());
    }

    /**
     * The wait dialog is shown just before execution and dismissed in onFinish. In onSuccess,
     * every code other than RC_OK only shows a toast and leaves the screen open for another try;
     * codes not listed fall through to the unknown-error message.
     */
    private void verifyPassword(String email, String password) {
        AuthenticateAccountBookTask task = new AuthenticateAccountBookTask();
        task.setLoginName(email);
        task.setPassword(password);
        task.setCallback(task.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, Void nouse) {
                if (code == ResultCode.RC_OK) {
                    onPasswordUnlocked();
                } else if (code == ResultCode.RC_USER_PASSWORD_MISMATHCH) {
                    showToastRes(R.string.com_password_incorrect);
                } else if (code == ResultCode.RC_USER_LOCKED) {
                    showToastRes(R.string.login_erro_locked);
                } else if (code == ResultCode.RC_USER_DELETE) {
                    showToastRes(R.string.login_erro_deleted);
                } else {
                    showToastRes(R.string.com_unknown_error);
                }
            }
        });
        showWaitDialog();
        TaskExecutor.execute(task);
    }

    /**
     * unlocked is set first so onDestroy skips the close broadcast, and setResult comes before
     * finish so the caller receives RESULT_OK. The passcode settings are cleared and every
     * listener under the unlock event name is unregistered before the screen closes.
     */
    final void onPasswordUnlocked() {
        unlocked = true;
        setResult(RESULT_OK);
        RequestThrottle.markTime();
        disablePasswordGuard();
        showToastRes(R.string.security_disabled_password);

        EventBus.getInstance().unregisterAll("event_guard_unlock_account_password");
        finish();
    }

    /**
     * Clears both passcode values and both enabled flags; the error flag is written false both
     * before and after the other writes.
     */
    private void disablePasswordGuard() {
        getPreferenceManager().setPasscodeError(false);
        getPreferenceManager().setPasscodeSet(false);
        getPreferenceManager().setPasscode(null);
        getPreferenceManager().setUseGesturePasscode(false);
        getPreferenceManager().setGesturePasscode(null);
        getPreferenceManager().setPasscodeError(false);
    }

    /**
     * The empty case is checked first so it gets its own message; otherwise InputValidator
     * decides. Either failure refocuses the field and returns false, and no request is sent.
     */
    private boolean validateInput() {
        String password = passwordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            passwordEditText.requestFocus();
            showToastRes(R.string.com_enter_password);
            return false;
        }

        if (!InputValidator.isValidPassword(password)) {
            passwordEditText.requestFocus();
            showToastRes(R.string.login_input_password_hint);
            return false;
        }

        return true;
    }

    private void sendCloseBroadcast(Context context) {
        // Implicit broadcast with the close action; both callers pass the application context.
        Intent intent = new Intent("bravevex.lonicera.close");
        context.sendBroadcast(intent);
    }

    @Override
    public boolean shouldCheckAccount() {
        return false;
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

        // The layout must be set before initViews, which looks up every view by id.
        setContentView(R.layout.security_account_passcode);
        initViews();
        registerUnlockListener();
    }

    @Override
    protected void onDestroy() {
        // Any destroy without an unlock, other than a recreation for a rotation, is handled like
        // backing out, even when the user did not press Back.
        if (!unlocked && !isChangingConfigurations()) {
            RequestThrottle.reset();

            Context context = getApplicationContext();
            sendCloseBroadcast(context);
        }

        // The listener is removed by reference and the field nulled, so a later call cannot
        // unregister it twice.
        if (unlockListener != null) {
            EventBus.getInstance().unregister("event_guard_unlock_account_password", unlockListener);
            unlockListener = null;
        }
        super.onDestroy();
    }
}
