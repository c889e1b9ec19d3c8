/*
 * First screen of the password-reset flow: it collects an email address, checks it locally, asks
 * the server to mail a verify code to it and, on success, opens step 2 with that address and
 * closes itself. Typing hides any shown error and enables the send button only while the trimmed
 * field is non-empty. A click then runs the format check, the network check and the request, in
 * that order. Server failures appear in the same error view that the local format check uses.
 */
package bravevex.lonicera.activity.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.Transport;
import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.request.user.SendVerifyCodeRequest;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.utils.PatternUtils;

/**
 * Reset password, step1(input the registed email)
 *
 */
public class ResetPasswordStep1Activity extends BaseActivity {
    /**
     * Email input; its trimmed text is validated, sent to the server and forwarded to step 2.
     */
    private EditText emailET;
    private TextView emailErrorTV;

    private Button sendBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_reset_password_step1);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the same string key as onPageEnd in onPause, so each start call has a matching end
        // call.
        StatManager.onPageStart(this, getString(R.string.stat_login_reset_password1));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_login_reset_password1));
    }

    private void initView() {
        emailET = (EditText) findViewById(R.id.file_tv);
        emailErrorTV = (TextView) findViewById(R.id.email_error_tv);
        sendBtn = (Button) findViewById(R.id.import_btn);

        emailET.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any edit clears the previous error and recomputes whether sending is allowed; this
            // is also what turns the button back on after checkForms disabled it.
            public void afterTextChanged(Editable s) {
                emailErrorTV.setVisibility(View.GONE);
                checkSendEnabled();
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The format check runs before connectivity, so an invalid address shows its error
                // even when offline; the request is sent only when both pass.
                if (checkForms()) {
                    if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
                        showToastRes(R.string.app_no_network);
                    } else {
                        sendVerifyCode(emailET.getText().toString().trim());
                    }
                }
            }
        });
    }

    /**
     * Builds the request with the already trimmed address, attaches a UI response listener bound
     * to this activity, shows a loading dialog and hands the request to Transport.
     */
    private void sendVerifyCode(String email) {
        SendVerifyCodeRequest request = new SendVerifyCodeRequest();
        request.setEmail(email);
        request.setResponseListener(request.new UIBravevexResponseListener(this) {
            @Override
            protected void finallyResponse() {
                dismissLoadingDialog();
            }

            @Override
            protected void onResponse(int resultCode, Void result) {
                if (resultCode == ResultCode.RC_OK) {
                    // Re-reads the field instead of using the email argument; steps 2 and 3 throw
                    // InternalError if this value fails PatternUtils.isEmail.
                    PageRouter.jumpToLoginResetPasswordStep2(
                            ResetPasswordStep1Activity.this,
                            emailET.getText().toString().trim());
                    finish();
                } else {
                    // Unregistered and deleted accounts each get their own message; any other
                    // non-OK code falls back to a generic send-failure text.
                    emailErrorTV.setVisibility(View.VISIBLE);
                    if (resultCode == ResultCode.RC_USER_UNREGISTERED) {
                        emailErrorTV.setText(R.string.login_rs_unregistered);
                    } else if (resultCode == ResultCode.RC_USER_DELETE) {
                        emailErrorTV.setText(R.string.login_rs_user_deleted);
                    } else {
                        emailErrorTV.setText(R.string.login_send_verify_code_failed);
                    }
                }
            }
        });

        // The dialog is shown just before sending and closed in finallyResponse above.
        showLoadingDialogRes(R.string.login_sending_verify_code);
        Transport.send(request);
    }

    /**
     * Example: "   " trims to empty, so the button is disabled; "a" enables it even though it is
     * not a valid address, because full validation waits for the click.
     */
    private void checkSendEnabled() {
        String email = emailET.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            sendBtn.setEnabled(false);
        } else {
            sendBtn.setEnabled(true);
        }
    }

    /**
     * Returns false and focuses the field when the trimmed text fails PatternUtils.isEmail; it
     * also disables the button, which stays off until the next edit runs checkSendEnabled.
     */
    private boolean checkForms() {
        boolean result = true;

        String email = emailET.getText().toString().trim();
        if (!PatternUtils.isEmail(email)) {
            emailET.requestFocus();

            emailErrorTV.setVisibility(View.VISIBLE);
            emailErrorTV.setText(R.string.login_email_error);

            sendBtn.setEnabled(false);
            result = false;
        }

        return result;
    }

}
