/*
 * Runs the account signup screen: it checks the email and password fields locally, sends a
 * registration request, and then downloads the new user's data before it opens the home page. The
 * button handler calls checkForms, then register; a successful register stores the user in prefs
 * and calls loadUserData, which reads that stored id and token back. The text watchers and the
 * focus listener only show or hide the error and guide views. Both requests share the base class's
 * loading dialog, and each request's finallyResponse dismisses it.
 */
package bravevex.lonicera.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.Transport;
import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.bean.User;
import bravevex.lonicera.data.bean.UserData;
import bravevex.lonicera.data.request.user.RegisterRequest;
import bravevex.lonicera.data.request.user.UserDataRequest;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.utils.PatternUtils;
import bravevex.lonicera.utils.TextSpannableUtils;

/**
 * 账号注册页面
 *
 */
public class SignupActivity extends BaseActivity {

    private EditText emailET;
    private TextView emailErrorTV;
    private TextView signupErrorTV;

    private EditText passwordET;
    private LinearLayout passwordGuideLL;
    private TextView passwordErrorTV;
    private EditText passwordVerifyET;

    private Button signupBtn;
    private TextView termTV;

    /**
     * Email passed in under the "defaultEmail" extra. When it is non-empty, initView pre-fills the
     * email field with it.
     */
    private String defaultEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_signup);
        // initData must run before initView, because initView reads defaultEmail to pre-fill the
        // field.
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause with the same label, so the stats page session spans
        // the time this screen is in the foreground.
        StatManager.onPageStart(this, getString(R.string.stat_login_register));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_login_register));
    }

    private void initData() {
        // Null when the extra is absent; initView checks it with TextUtils.isEmpty before using
        // it.
        defaultEmail = getIntent().getStringExtra("defaultEmail");
    }

    private void initView() {
        emailET = (EditText) findViewById(R.id.file_tv);
        emailErrorTV = (TextView) findViewById(R.id.email_error_tv);
        signupErrorTV = (TextView) findViewById(R.id.signup_error_tv);

        passwordET = (EditText) findViewById(R.id.password_et);
        passwordGuideLL = (LinearLayout) findViewById(R.id.password_guide_ll);
        passwordErrorTV = (TextView) findViewById(R.id.password_error_tv);
        passwordVerifyET = (EditText) findViewById(R.id.password_verify_et);


        signupBtn = (Button) findViewById(R.id.signup_btn);

        termTV = (TextView) findViewById(R.id.term_tv);
        // Without LinkMovementMethod, the ClickableSpan built in getUseTerm would not receive
        // taps.
        termTV.setMovementMethod(LinkMovementMethod.getInstance());

        emailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the email hides both the format error and the server signup error,
                // so an old message does not stay beside changed input.
                emailErrorTV.setVisibility(View.GONE);
                signupErrorTV.setVisibility(View.GONE);
            }
        });

        passwordET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing shows the password guide again and hides an earlier error that checkForms
                // may have shown in its place.
                passwordGuideLL.setVisibility(View.VISIBLE);
                passwordErrorTV.setVisibility(View.GONE);
            }
        });

        passwordET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The guide is shown only while the password field has focus.
                if (!hasFocus) {
                    passwordGuideLL.setVisibility(View.GONE);
                } else {
                    passwordGuideLL.setVisibility(View.VISIBLE);
                }
            }
        });

        signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs first and shows its own error. The network check runs only for
                // valid input, and when it fails no request is sent.
                if (checkForms()) {
                    if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
                        showToastRes(R.string.app_no_network);
                    } else {
                        // Values are trimmed the same way checkForms trimmed them, so the request
                        // carries exactly what was validated.
                        register(emailET.getText().toString().trim(), passwordET.getText().toString().trim());
                    }
                }
            }
        });

        if (!TextUtils.isEmpty(defaultEmail)) {
            // This runs after the watcher is attached, so pre-filling also fires afterTextChanged,
            // which only hides the error views.
            emailET.setText(defaultEmail);
        }

        termTV.setText(getUseTerm());
    }

    private void register(String email, String password) {
        RegisterRequest register = new RegisterRequest();
        register.setEmail(email);
        register.setPassword(password);
        // The listener is an inner class of the request instance, hence the register.new syntax.
        register.setResponseListener(register.new UIBravevexResponseListener(this) {
            @Override
            protected void finallyResponse() {
                dismissLoadingDialog();
            }

            @Override
            protected void onResponse(int resultCode, User result) {
                if (resultCode == ResultCode.RC_OK && result != null) {
                    StatManager.onEvent(getApplicationContext(), "1002", getString(R.string.stat_event_reg));
                    // The user must be saved before loadUserData, which reads the user id and
                    // token back from prefs.
                    getPrefs().setUser(result);
                    loadUserData();
                } else {
                    // On failure, the email error is swapped for the signup error. An
                    // already-registered email and the generic failure move focus back to the
                    // email field; the register-limit case keeps the current focus.
                    emailErrorTV.setVisibility(View.GONE);
                    signupErrorTV.setVisibility(View.VISIBLE);

                    if (resultCode == ResultCode.RC_USER_REGISTERED) {
                        signupErrorTV.setText(R.string.login_rs_registered);
                        emailET.requestFocus();
                    } else if (resultCode == ResultCode.RC_USER_LIMIT_REGISTER) {
                        signupErrorTV.setText(R.string.login_rs_register_limit);
                    } else {
                        emailET.requestFocus();
                        signupErrorTV.setText(R.string.login_signup_failed);
                    }
                }
            }

        });

        // The dialog is shown just before sending, and finallyResponse dismisses it.
        showLoadingDialogRes(R.string.login_signing_up);
        Transport.send(register);
    }

    /**
     * Fields are checked in a fixed order, and the first failure returns false, so only one
     * password message shows at a time. All values are trimmed, so "abc1 " and "abc1" count as
     * equal. Each password failure hides the guide so the error view takes its place.
     */
    private boolean checkForms() {
        String email = emailET.getText().toString().trim();
        if (!PatternUtils.isEmail(email)) {
            emailET.requestFocus();
            signupErrorTV.setVisibility(View.GONE);
            emailErrorTV.setVisibility(View.VISIBLE);
            return false;
        }

        String password = passwordET.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            passwordET.requestFocus();
            passwordErrorTV.setVisibility(View.VISIBLE);
            passwordGuideLL.setVisibility(View.GONE);
            passwordErrorTV.setText(getString(R.string.login_error_password));
            return false;
        }

        if (!PatternUtils.isPassword(password)) {
            passwordET.requestFocus();
            passwordErrorTV.setVisibility(View.VISIBLE);
            passwordGuideLL.setVisibility(View.GONE);
            passwordErrorTV.setText(getString(R.string.login_error_password));
            return false;
        }

        String verifyPassword = passwordVerifyET.getText().toString().trim();
        if (TextUtils.isEmpty(verifyPassword)) {
            passwordVerifyET.requestFocus();
            passwordErrorTV.setVisibility(View.VISIBLE);
            passwordGuideLL.setVisibility(View.GONE);
            passwordErrorTV.setText(getString(R.string.login_error_password_notmatch));
            return false;
        }

        if (!password.equals(verifyPassword)) {
            // On a mismatch the confirmation field is cleared and focus goes to the first password
            // field, so the user re-enters both.
            passwordVerifyET.setText(null);
            passwordET.requestFocus();
            passwordErrorTV.setVisibility(View.VISIBLE);
            passwordGuideLL.setVisibility(View.GONE);
            passwordErrorTV.setText(getString(R.string.login_error_password_notmatch));
            return false;
        }

        String passwordLabel = getString(R.string.login_signup_password);
        // Also rejects a password equal to the email or to the text of the password label
        // resource.
        if (password.equals(email) || password.equals(passwordLabel)) {
            passwordVerifyET.setText(null);
            passwordET.requestFocus();
            passwordErrorTV.setVisibility(View.VISIBLE);
            passwordGuideLL.setVisibility(View.GONE);
            passwordErrorTV.setText(getString(R.string.login_error_password_sameas_email));
            return false;
        }

        return true;
    }


    /**
     * Joins three string resources and makes only the middle part black and clickable; a tap opens
     * the use-terms page. The helpers get term1's length, which is where term2 begins, and term2's
     * length. For example, a 5-character term1 and a 4-character term2 pass 5 and 4.
     */
    private SpannableString getUseTerm() {
        String term1 = getString(R.string.login_signup_term1);
        String term2 = getString(R.string.login_signup_term2);
        String term3 = getString(R.string.login_signup_term3);

        SpannableString term = new SpannableString(term1 + term2 + term3);
        TextSpannableUtils.setTextColor(term, term1.length(), term2.length(), getResources().getColor(R.color.black));
        TextSpannableUtils.setClickable(term, term1.length(), term2.length(), new ClickableSpan() {
            @Override
            public void onClick(View view) {
                PageRouter.jumpToSettingUseTerms(SignupActivity.this);
            }
        });

        return term;
    }


    /**
     * Second step after registration: requests the user's data with the stored id, the token and
     * the app version code, behind its own loading dialog.
     */
    private void loadUserData() {

        UserDataRequest req = new UserDataRequest(SignupActivity.this, getBackupDatabase());
        req.setUserId(getPrefs().getUserId());
        req.setToken(getPrefs().getUserToken());
        req.setVersionCode(KeyboardUtils.getVersionCode(getApplicationContext()));
        req.setResponseListener(req.new UIBravevexResponseListener(this) {
            @Override
            protected void onResponse(int resultCode, UserData result) {

                if (resultCode == ResultCode.RC_OK && result != null) {
                    dismissLoadingDialog();
                    // On success, opens home, closes this page and broadcasts the
                    // "bravevex.lonicera.login" action.
                    PageRouter.jumpToHome(SignupActivity.this, getPersonalizedPrefs().isEnterRecord(), false);
                    finish();
                    sendBroadcast(new Intent("bravevex.lonicera.login"));
                } else {
                    // Registration has already succeeded and the user is stored, but here only a
                    // toast appears and this page stays open.
                    showToastRes(R.string.login_download_data_failed);
                }
            }

            @Override
            protected void finallyResponse() {
                dismissLoadingDialog();
            }
        });

        showLoadingDialogRes(R.string.login_downloading_data);
        Transport.send(req);
    }
}
