/*
 * Third screen of the reset flow: it takes the new password twice plus the mailed verify code,
 * checks them locally, then sends the email, the password and the code to the server. On success
 * it opens step 4 with the email and finishes; on failure it shows the server's reason under the
 * verify-code field. The email comes from the "email" extra and is checked before the layout is
 * set. Editing the password field or the code field hides that field's error; the confirm field
 * has no watcher and shares the password error view.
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
import bravevex.lonicera.data.request.user.UpdatePasswordRequest;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.utils.PatternUtils;

/**
 * Reset password, step3(Input the new password and verify code)
 *
 */
public class ResetPasswordStep3Activity extends BaseActivity {
    private EditText passwordET;
    private TextView passwordErrorTV;
    private EditText passwordVerifyET;

    private EditText verifyCodeET;
    private TextView verifyCodeErrorTV;

    private Button submitBtn;

    /**
     * Read from the intent in initData; sent with the request, compared against the new password
     * and forwarded to step 4.
     */
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so an invalid email throws before any view exists.
        initData();
        setContentView(R.layout.login_reset_password_step3);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatManager.onPageStart(this, getString(R.string.stat_login_reset_password3));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_login_reset_password3));
    }

    private void initData() {
        email = getIntent().getStringExtra("email");
        if (!PatternUtils.isEmail(email)) {
            throw new InternalError("Reset password:email error");
        }
    }

    private void initView() {
        passwordET = (EditText) findViewById(R.id.password_et);
        passwordErrorTV = (TextView) findViewById(R.id.password_error_tv);
        passwordVerifyET = (EditText) findViewById(R.id.password_verify_et);

        verifyCodeET = (EditText) findViewById(R.id.verify_code_et);
        verifyCodeErrorTV = (TextView) findViewById(R.id.verify_code_error_tv);

        submitBtn = (Button) findViewById(R.id.submit_btn);

        passwordET.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Only edits in this field clear passwordErrorTV; typing in the confirm field leaves a
            // mismatch message visible until this field changes.
            public void afterTextChanged(Editable s) {
                passwordErrorTV.setVisibility(View.GONE);
            }
        });

        verifyCodeET.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                verifyCodeErrorTV.setVisibility(View.GONE);
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local checks come first and the network check second; updatePassword runs only
                // when both pass.
                if (checkForms()) {
                    if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
                        showToastRes(R.string.app_no_network);
                    } else {
                        // The values are trimmed here just as in checkForms, so the values sent
                        // are the ones that were validated.
                        updatePassword(email,
                                passwordET.getText().toString().trim(),
                                verifyCodeET.getText().toString().trim());
                    }
                }
            }
        });
    }

    /**
     * Fills the request, attaches a UI listener bound to this activity, shows a loading dialog and
     * sends the request; finallyResponse closes the dialog.
     */
    private void updatePassword(String email, String password, String verifyCode) {
        UpdatePasswordRequest request = new UpdatePasswordRequest();
        request.setEmail(email);
        request.setNewPassword(password);
        request.setVerifyCode(verifyCode);
        request.setResponseListener(request.new UIBravevexResponseListener(this) {
            @Override
            protected void finallyResponse() {
                dismissLoadingDialog();
            }

            @Override
            protected void onResponse(int resultCode, Void result) {
                if (resultCode == ResultCode.RC_OK) {
                    // Passes on the email from the intent rather than anything typed on this
                    // screen.
                    PageRouter.jumpToLoginResetPasswordStep4(ResetPasswordStep3Activity.this, email);
                    finish();
                } else {
                    // Every non-OK result uses the verify-code error view, including an
                    // unregistered account and the generic failure; the password error view is
                    // left as it is.
                    verifyCodeErrorTV.setVisibility(View.VISIBLE);
                    if (resultCode == ResultCode.RC_USER_UNREGISTERED) {
                        verifyCodeErrorTV.setText(R.string.login_rs_unregistered);
                    } else if (resultCode == ResultCode.RC_USER_VERIFY_CODE_ERROR) {
                        verifyCodeErrorTV.setText(R.string.login_rs_verify_code_error);
                    } else if (resultCode == ResultCode.RC_USER_VERIFY_CODE_EXPIRE) {
                        verifyCodeErrorTV.setText(R.string.login_rs_verify_code_expired);
                    } else {
                        verifyCodeErrorTV.setText(R.string.login_create_new_password_failed);
                    }
                }
            }
        });

        showLoadingDialogRes(R.string.login_creating_new_password);
        Transport.send(request);
    }

    /**
     * Checks in a fixed order and stops at the first failure: password format, confirm field
     * non-empty, confirm equals password, password differs from email and from the label text,
     * then verify code format. Each failure focuses a field, sets a message and makes the method
     * return false, so a click reports at most one new problem.
     */
    private boolean checkForms() {
        boolean result = true;

        String password = passwordET.getText().toString().trim();
        if (!PatternUtils.isPassword(password)) {
            passwordET.requestFocus();
            passwordErrorTV.setVisibility(View.VISIBLE);
            passwordErrorTV.setText(getString(R.string.login_error_password));
            result = false;
        } else {
            String verifyPassword = passwordVerifyET.getText().toString().trim();
            // An empty confirm field is reported with the mismatch message, and focus moves to the
            // confirm field.
            if (TextUtils.isEmpty(verifyPassword)) {
                passwordVerifyET.requestFocus();
                passwordErrorTV.setVisibility(View.VISIBLE);
                passwordErrorTV.setText(getString(R.string.login_error_password_notmatch));
                result = false;
            } else if (!password.equals(verifyPassword)) {
                // A mismatch clears the confirm field and focuses the first one, so both must be
                // typed again. Example: "secret12" against "secret13" lands here.
                passwordVerifyET.setText(null);
                passwordET.requestFocus();
                passwordErrorTV.setVisibility(View.VISIBLE);
                passwordErrorTV.setText(getString(R.string.login_error_password_notmatch));
                result = false;
            } else {
                String passwordLabel = getString(R.string.login_signup_password);
                // Rejects a password equal to the account email or to the text of the password
                // label string; both comparisons are made after trimming and are case-sensitive.
                if (password.equals(email) || password.equals(passwordLabel)) {
                    passwordVerifyET.setText(null);
                    passwordET.requestFocus();
                    passwordErrorTV.setVisibility(View.VISIBLE);
                    passwordErrorTV.setText(getString(R.string.login_error_password_sameas_email));
                    result = false;
                } else {
                    // The verify code is checked only after every password rule has passed.
                    String verifyCode = verifyCodeET.getText().toString().trim();
                    if (!PatternUtils.isVerifyCode(verifyCode)) {
                        verifyCodeET.requestFocus();
                        verifyCodeErrorTV.setVisibility(View.VISIBLE);
                        verifyCodeErrorTV.setText(R.string.login_verify_code_error);
                        result = false;
                    }
                }
            }
        }

        return result;
    }
}
