/*
 * Replaces the account's email after the user enters a new address and the login password.
 * Submitting from the button or the Done key on the password field validates the input and hides
 * the keyboard. It then sends the update with the stored user id and token under a wait dialog. On
 * success the returned account is saved to preferences and the screen closes, while each known
 * failure code maps to its own toast.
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
import bravevex.lonicera.network.account.UpdateEmailRequest;
import bravevex.lonicera.util.InputValidator;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.widget.DrawableFactory;

public class UpdateEmailActivity extends TitleActivity {

    //邮箱输入框
    private EditText emailEt;

    //登录密码输入框
    private EditText passwordEt;

    //修改按钮
    private Button okButton;

    /**
     * Runs after setContentView in onCreate; the views looked up here come from that layout.
     */
    private void initViews() {
        setTitle(R.string.account_management_modify_email);
        setMoreEnabled(false);
        emailEt = findViewById(R.id.email_et);
        passwordEt = findViewById(R.id.password_et);
        okButton = findViewById(R.id.ok_btn);
        Drawable greenBtnDrawable = DrawableFactory.createGreenButtonBackground();
        okButton.setBackground(greenBtnDrawable);

        passwordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Only the Done action submits; other actions return false so the editor handles
                // them normally.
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
     * Nothing is sent and the keyboard stays up unless every check in validateInput passes.
     */
    private void submit() {
        if (!validateInput()) {
            return;
        }

        hideKeyboard();
        updateEmail();
    }

    @SuppressWarnings("ConstantConditions")
    private void updateEmail() {
        String email = emailEt.getText().toString().trim();
        String password = passwordEt.getText().toString().trim();

        UpdateEmailRequest request = new UpdateEmailRequest();
        request.setUserId(getPreferenceManager().getUserId());
        request.setToken(getPreferenceManager().getUserToken());
        request.setEmail(email);
        request.setPassword(password);
        // Preferences are updated only for RC_OK with a body. RC_NOT_ALLOWED gives the
        // not-bound-email toast, RC_USER_PASSWORD_MISMATHCH the wrong-password toast and
        // RC_USER_REGISTERED the bound-to-another-account toast. Anything else, including RC_OK
        // with no body, gives the generic error.
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, UserAccount response) {
                if (code == ResultCode.RC_OK && response != null) {
                    getPreferenceManager().saveUserInfo(response);
                    showToastRes(R.string.account_management_update_email_success);
                    finish();
                } else if (code == ResultCode.RC_NOT_ALLOWED) {
                    showToastRes(R.string.account_management_not_bound_email);
                } else if (code == ResultCode.RC_USER_PASSWORD_MISMATHCH) {
                    showToastRes(R.string.com_password_incorrect);
                } else if (code == ResultCode.RC_USER_REGISTERED) {
                    showToastRes(R.string.account_management_bound_other);
                } else {
                    showToastRes(R.string.com_unknown_error);
                }
            }
        });
        // Shown right before execute and dismissed in onFinish.
        showWaitDialog();
        TaskExecutor.execute((Task) request);
    }

    /**
     * Only the focused field is used to close the keyboard.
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
     * Checks go in this order: empty email, bad email format, empty password, then bad password
     * format. The first failure focuses its field and shows its own toast, and the empty-email
     * message asks for a new email.
     */
    private boolean validateInput() {
        String email = emailEt.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            emailEt.requestFocus();
            showToastRes(R.string.com_enter_new_email);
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
            showToastRes(R.string.com_enter_login_password);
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
        setContentView(R.layout.accountmanagement_update_email);
        initViews();
    }
}
