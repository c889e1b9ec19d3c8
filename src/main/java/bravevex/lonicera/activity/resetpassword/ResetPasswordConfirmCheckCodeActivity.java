/*
 * Shows which email received the code, checks the typed code with the server, and on success
 * stores the code and opens the new-password step. The email comes from the step preferences saved
 * in step 1. The code is saved only after the server accepts it, so step 3 sends a code the server
 * has already checked. A wait dialog covers the request from start to finish.
 */
package bravevex.lonicera.activity.resetpassword;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.network.user.VerifyCheckCodeRequest;

/**
 * Reset password, step 2: the check code mailed to the email.
 */
public class ResetPasswordConfirmCheckCodeActivity extends ResetPasswordBaseActivity {
    private EditText checkCodeEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password_confirm_check_code);
        setTitle(R.string.reset_password_title);
        setMoreEnabled(false);
        TextView infoTv = findViewById(R.id.info_tv);
        // Reads the email step 1 saved; with none saved, the message is formatted with null.
        infoTv.setText(getString(R.string.reset_password_check_code_sent, getEmail()));
        checkCodeEt = findViewById(R.id.check_code_et);
        Button nextBtn = findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces around the typed code are trimmed before it is checked.
                verify(checkCodeEt.getText().toString().trim());
            }
        });
    }

    private void verify(final String checkCode) {
        // Empty input is rejected locally and no request is sent.
        if (TextUtils.isEmpty(checkCode)) {
            showToastRes(R.string.login_verify_code_error);
            return;
        }
        VerifyCheckCodeRequest request = new VerifyCheckCodeRequest();
        request.setEmail(getEmail());
        request.setCheckCode(checkCode);
        // The callback is tied to this activity, and onFinish closes the wait dialog opened before
        // the request starts.
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, Void result) {
                if (code == ResultCode.RC_OK) {
                    // Saved before navigating so step 3 can read it with getCheckCode.
                    saveCheckCode(checkCode);
                    ActivityNavigator.openResetPasswordCreatePassword(ResetPasswordConfirmCheckCodeActivity.this);
                    // Finishing drops this step from the back stack, so Back from step 3 does not
                    // return here.
                    finish();
                } else if (code == ResultCode.RC_USER_VERIFY_CODE_EXPIRE) {
                    showToastRes(R.string.login_rs_verify_code_expired);
                } else {
                    showToastRes(R.string.login_rs_verify_code_error);
                }
            }
        });
        // The dialog is shown before execution so it is already visible when onFinish closes it.
        showWaitDialog();
        TaskExecutor.execute(request);
    }
}
