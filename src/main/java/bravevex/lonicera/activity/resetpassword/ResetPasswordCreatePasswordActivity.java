/*
 * Checks a new password locally, then sends it with the email and check code saved by the earlier
 * steps, and on success opens the success screen. An expired or wrong check code each get their
 * own message, and any other server code gets a generic error. A wait dialog covers the request,
 * and onFinish closes it.
 */
package bravevex.lonicera.activity.resetpassword;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.network.user.ResetPasswordRequest;
import bravevex.lonicera.util.InputValidator;

/**
 * Reset password, step 3: the new password.
 */
public class ResetPasswordCreatePasswordActivity extends ResetPasswordBaseActivity {
    private EditText passwordEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password_create_password);
        setTitle(R.string.reset_password_title);
        setMoreEnabled(false);
        passwordEt = findViewById(R.id.password_et);
        Button okBtn = findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces around the password are trimmed before validation, so they never reach
                // the server.
                resetPassword(passwordEt.getText().toString().trim());
            }
        });
    }

    private void resetPassword(String password) {
        // An invalid password shows the input hint and no request is sent.
        if (!InputValidator.isValidPassword(password)) {
            showToastRes(R.string.login_input_password_hint);
            return;
        }
        ResetPasswordRequest request = new ResetPasswordRequest();
        // Both values come from the step preferences; step 2 saves the code only after the server
        // has accepted it.
        request.setEmail(getEmail());
        request.setCheckCode(getCheckCode());
        request.setPassword(password);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, Void result) {
                // Finishing on success leaves only the success screen, so Back does not return to
                // this form.
                if (code == ResultCode.RC_OK) {
                    ActivityNavigator.openResetPasswordSuccess(ResetPasswordCreatePasswordActivity.this);
                    finish();
                } else if (code == ResultCode.RC_USER_VERIFY_CODE_EXPIRE) {
                    // The code may expire while the user is on this step, so it is reported here
                    // as well as in step 2.
                    showToastRes(R.string.login_rs_verify_code_expired);
                } else if (code == ResultCode.RC_USER_VERIFY_CODE_ERROR) {
                    showToastRes(R.string.login_rs_verify_code_error);
                } else {
                    showToastRes(R.string.com_unknown_error);
                }
            }
        });
        // Shown before execution so the callback's onFinish always has an open dialog to close.
        showWaitDialog();
        TaskExecutor.execute(request);
    }
}
