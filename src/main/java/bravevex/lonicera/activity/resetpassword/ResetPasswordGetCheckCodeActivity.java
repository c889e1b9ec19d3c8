/*
 * Step 1 takes an email, prefilled from the intent's email extra, validates it, asks the server to
 * mail a check code and, on success, saves the email and opens step 2. An unregistered address and
 * other failures each get their own message. A loading dialog with a sending message covers the
 * request.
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
import bravevex.lonicera.network.user.SendCheckCodeRequest;
import bravevex.lonicera.util.InputValidator;

/**
 * Reset password, step 1: the registered email, to which a check code is mailed.
 */
public class ResetPasswordGetCheckCodeActivity extends ResetPasswordBaseActivity {
    private EditText emailEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password_get_check_code);
        setTitle(R.string.reset_password_title);
        setMoreEnabled(false);
        emailEt = findViewById(R.id.email_et);
        Button nextBtn = findViewById(R.id.next_btn);
        // An intent without the extra leaves the field empty.
        emailEt.setText(getIntent().getStringExtra("email"));
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces around the address are trimmed before validation and sending.
                sendCheckCode(emailEt.getText().toString().trim());
            }
        });
    }

    private void sendCheckCode(final String email) {
        // A malformed address shows the email hint and no request is sent.
        if (!InputValidator.isValidEmail(email)) {
            showToastRes(R.string.login_input_email_hint);
            return;
        }
        SendCheckCodeRequest request = new SendCheckCodeRequest();
        request.setEmail(email);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                // This step uses the loading dialog with a message, not the wait dialog of later
                // steps; onFinish closes it.
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int code, Void result) {
                if (code == ResultCode.RC_OK) {
                    // Saved only after the server accepted the address, so step 2 shows and
                    // verifies this same email.
                    saveEmail(email);
                    ActivityNavigator.openResetPasswordConfirmCheckCode(ResetPasswordGetCheckCodeActivity.this);
                    finish();
                } else if (code == ResultCode.RC_USER_UNREGISTERED) {
                    showToastRes(R.string.login_need_account);
                } else {
                    showToastRes(R.string.login_send_verify_code_failed);
                }
            }
        });
        showLoadingDialogRes(R.string.login_sending_verify_code);
        TaskExecutor.execute(request);
    }
}
