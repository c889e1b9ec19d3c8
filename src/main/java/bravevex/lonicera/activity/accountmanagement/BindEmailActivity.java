/*
 * Lets a signed-in user attach an email address to their account by entering the address and their
 * login password. Tapping the button or the keyboard's Done action on the password field both go
 * through submit. submit validates locally, hides the keyboard and then sends the request with the
 * stored user id and token. A wait dialog covers the request. On success the returned account is
 * saved to preferences and the screen closes, while any other result code only shows a toast.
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
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.network.account.BindEmailRequest;
import bravevex.lonicera.util.InputValidator;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.widget.DrawableFactory;

/**
 * 绑定邮箱界面
 *
 */
public class BindEmailActivity extends TitleActivity {

    //邮箱输入框
    private EditText emailEt;

    //登录密码输入框
    private EditText passwordEt;

    //绑定按钮
    private Button okButton;

    /**
     * Must run after setContentView in onCreate, because every view lookup here reads from that
     * layout.
     */
    private void initViews() {
        setTitle(R.string.account_management_bind_email);
        setMoreEnabled(false);
        emailEt = findViewById(R.id.email_et);
        passwordEt = findViewById(R.id.password_et);
        okButton = findViewById(R.id.ok_btn);
        Drawable greenBtnDrawable = DrawableFactory.createGreenButtonBackground();
        okButton.setBackground(greenBtnDrawable);

        passwordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Only the Done action submits; any other action returns false so the editor keeps
                // its default handling.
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
    }

    /**
     * Validation runs first, so an invalid field leaves the keyboard open and no request is sent.
     */
    private void submit() {
        if (!validateInput()) {
            return;
        }

        hideKeyboard();
        bindEmail();
    }

    @SuppressWarnings("ConstantConditions")
    private void bindEmail() {
        String email = emailEt.getText().toString().trim();
        String password = passwordEt.getText().toString().trim();

        BindEmailRequest request = new BindEmailRequest();
        request.setUserId(getPreferenceManager().getUserId());
        request.setToken(getPreferenceManager().getUserToken());
        request.setEmail(email);
        request.setPassword(password);
        // The account is saved only when the code is RC_OK and a body came back; RC_OK with a null
        // body falls through to the unknown-error toast, and RC_USER_REGISTERED shows the
        // already-bound-to-another-account message.
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, UserAccount response) {
                if (code == ResultCode.RC_OK && response != null) {
                    getPreferenceManager().saveUserInfo(response);
                    showToastRes(R.string.account_management_bind_success);
                    finish();
                } else if (code == ResultCode.RC_USER_REGISTERED) {
                    showToastRes(R.string.account_management_bound_other);
                } else {
                    showToastRes(R.string.com_unknown_error);
                }
            }
        });
        // The wait dialog is shown just before execute and is removed in onFinish above.
        showWaitDialog();
        TaskExecutor.execute((Task) request);
    }

    /**
     * Only the field that currently holds focus is asked to hide the keyboard.
     */
    private void hideKeyboard() {
        if (emailEt.hasFocus()) {
            KeyboardUtils.hideKeyboard(emailEt);
        }
        if (passwordEt.hasFocus()) {
            KeyboardUtils.hideKeyboard(passwordEt);
        }
    }

    /**
     * Checks run in field order and stop at the first failure, which moves focus to that field and
     * shows one toast. An empty email is reported before a badly formed one, and the password is
     * not looked at until the email passes.
     */
    private boolean validateInput() {
        String email = emailEt.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            emailEt.requestFocus();
            showToastRes(R.string.com_enter_email);
            return false;
        }

        if (!InputValidator.isValidEmail(email)) {
            emailEt.requestFocus();
            showToastRes(R.string.com_enter_valid_email);
            return false;
        }

        String password = passwordEt.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            passwordEt.requestFocus();
            showToastRes(R.string.com_set_account_password);
            return false;
        }

        if (!InputValidator.isValidPassword(password)) {
            passwordEt.requestFocus();
            showToastRes(R.string.login_input_password_hint);
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountmanagement_bind_email);
        initViews();
    }
}
