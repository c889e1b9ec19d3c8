/*
 * Lets a signed-in user change the login password by entering the old one and a new one, or jump
 * to the password reset flow. Submitting from the button or the Done key on the new-password field
 * validates both inputs and hides the keyboard. It then sends the change with the stored user id
 * and token under a wait dialog. The result code selects one toast, and only RC_OK closes the
 * screen. The forgot-password link hands the stored email to the reset screen and sends nothing
 * from here.
 */
package bravevex.lonicera.activity.accountmanagement;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.Task;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.network.account.ModifyPasswordRequest;
import bravevex.lonicera.util.InputValidator;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.widget.DrawableFactory;

/**
 * 修改密码界面
 *
 */
public class ModifyPasswordActivity extends TitleActivity {

    //原密码输入框
    private EditText oldPasswordEt;

    //新密码输入框
    private EditText newPasswordEt;

    //修改按钮
    private Button okButton;

    //忘记密码按钮
    private TextView forgotPasswordTv;

    /**
     * Called from onCreate after the layout is set, since every lookup reads from that layout.
     */
    private void initViews() {
        setTitle(R.string.com_modify_password);
        setMoreEnabled(false);
        oldPasswordEt = findViewById(R.id.old_password_et);
        newPasswordEt = findViewById(R.id.new_password_et);
        okButton = findViewById(R.id.ok_btn);
        Drawable greenBtnDrawable = DrawableFactory.createGreenButtonBackground();
        okButton.setBackground(greenBtnDrawable);
        forgotPasswordTv = findViewById(R.id.forgot_tv);

        newPasswordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Only Done submits; other actions return false and keep the editor's default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        forgotPasswordTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The email comes from preferences, not from any field on this screen.
                String email = getPreferenceManager().getUserEmail();
                ActivityNavigator.openResetPasswordGetCheckCode(ModifyPasswordActivity.this, email);
            }
        });
    }

    private void submit() {
        if (!validateInput()) {
            return;
        }

        hideKeyboard();
        changePassword();
    }

    /**
     * Values are trimmed exactly as in validateInput, so the passwords sent match the ones that
     * were checked.
     */
    private void changePassword() {
        String oldPassword = oldPasswordEt.getText().toString().trim();
        String newPassword = newPasswordEt.getText().toString().trim();

        ModifyPasswordRequest request = new ModifyPasswordRequest();
        request.setUserId(getPreferenceManager().getUserId());
        request.setToken(getPreferenceManager().getUserToken());
        request.setOldPassword(oldPassword);
        request.setNewPassword(newPassword);
        // RC_NOT_ALLOWED shows the not-bound-email message, and RC_USER_PASSWORD_MISMATHCH shows
        // the wrong-old-password message. Any other code gets the generic error. The screen stays
        // open for every code except RC_OK.
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, Void response) {
                if (code == ResultCode.RC_OK) {
                    showToastRes(R.string.account_management_update_password_success);
                    finish();
                } else if (code == ResultCode.RC_NOT_ALLOWED) {
                    showToastRes(R.string.account_management_not_bound_email);
                } else if (code == ResultCode.RC_USER_PASSWORD_MISMATHCH) {
                    showToastRes(R.string.com_old_password_incorrect);
                } else {
                    showToastRes(R.string.com_unknown_error);
                }
            }
        });
        // The wait dialog shown here is dismissed in the callback's onFinish.
        showWaitDialog();
        TaskExecutor.execute((Task) request);
    }

    /**
     * Only whichever password field holds focus is used to close the keyboard.
     */
    private void hideKeyboard() {
        if (oldPasswordEt.hasFocus()) {
            KeyboardUtils.hideKeyboard(oldPasswordEt);
        }
        if (newPasswordEt.hasFocus()) {
            KeyboardUtils.hideKeyboard(newPasswordEt);
        }
    }

    /**
     * The old password is checked before the new one, each first for emptiness and then with
     * isValidPassword. Checking stops at the first failure, with focus moved to that field and one
     * toast shown. Both fields use the same login_input_password_hint message when the format
     * check fails.
     */
    private boolean validateInput() {
        String oldPassword = oldPasswordEt.getText().toString().trim();
        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordEt.requestFocus();
            showToastRes(R.string.com_enter_old_password);
            return false;
        }

        if (!InputValidator.isValidPassword(oldPassword)) {
            oldPasswordEt.requestFocus();
            showToastRes(R.string.login_input_password_hint);
            return false;
        }

        String newPassword = newPasswordEt.getText().toString().trim();
        if (TextUtils.isEmpty(newPassword)) {
            newPasswordEt.requestFocus();
            showToastRes(R.string.com_enter_new_password);
            return false;
        }

        if (!InputValidator.isValidPassword(newPassword)) {
            newPasswordEt.requestFocus();
            showToastRes(R.string.login_input_password_hint);
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountmanagement_modify_password);
        initViews();
    }
}
