/*
 * Runs the sign-in screen. The user either types an email and password, which are checked locally
 * and sent as an EmailLoginRequest, or taps one of four provider icons. A provider icon starts its
 * SocialLoginHelper, which reports openId, token and secret through an AuthCallback; that callback
 * builds the matching provider request. Every request runs through TaskExecutor: a progress dialog
 * is shown just before it starts and is dismissed in onFinish, and onSuccess branches on the
 * ResultCode. On success the account is saved, a "bravevex.lonicera.login" broadcast is sent, the
 * init screen opens and this screen finishes; the receiver registered in onCreate also finishes it
 * whenever that receiver reports a login.
 */
package bravevex.lonicera.activity.login;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.network.user.EmailLoginRequest;
import bravevex.lonicera.network.user.GoogleLoginRequest;
import bravevex.lonicera.network.user.QqLoginRequest;
import bravevex.lonicera.network.user.WeiboLoginRequest;
import bravevex.lonicera.network.user.WeixinLoginRequest;
import bravevex.lonicera.receiver.LoginReceiver;
import bravevex.lonicera.social.AuthCallback;
import bravevex.lonicera.social.GoogleLogin;
import bravevex.lonicera.social.QqLogin;
import bravevex.lonicera.social.SocialLoginHelper;
import bravevex.lonicera.social.WeiboLogin;
import bravevex.lonicera.social.WeixinLogin;
import bravevex.lonicera.startup.AppInitializer;
import bravevex.lonicera.util.InputValidator;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {

    /**
     * Views bound in initViews and null until then; onNewIntent and every listener depend on
     * initViews having already run from onCreate.
     */
    private EditText emailEt;
    private EditText passwordEt;
    private ImageView clearIv;
    private TextView showPasswordTv;
    private Button loginBtn;
    private TextView forgotPasswordTv;
    private TextView signUpTv;
    private ImageView qqIv;
    private ImageView googleIv;
    private ImageView weiboIv;
    private ImageView weixinIv;

    /**
     * Prefill values set by readIntentExtras and written into the fields by initViews and
     * onNewIntent. They are not updated as the user types, so login reads the fields instead of
     * these.
     */
    private String email;
    private String password;
    // 密码是否可见
    private boolean passwordVisible = false;
    /**
     * One helper per provider, created before the layout exists. Each is started by its icon's
     * click and receives every activity result in onActivityResult.
     */
    private SocialLoginHelper qqAuth;
    private SocialLoginHelper weiboAuth;
    private SocialLoginHelper googleAuth;
    private SocialLoginHelper weixinAuth;
    /**
     * Built lazily on the first unregistered-account result and reused afterwards; onDestroy
     * dismisses it only if it was built.
     */
    private ConfirmDialog loginFailedDialog;
    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls stay paired over the
     * activity's life.
     */
    private LoginReceiver loginReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. The auth helpers and receiver exist before any view can be clicked. Email
        // and password are read before initViews fills them into the fields.
        super.onCreate(savedInstanceState);
        initSocialLogins();
        registerLoginReceiver();
        setContentView(R.layout.login);
        readIntentExtras();
        initViews();
    }

    /**
     * 创建第三方登录助手，授权成功后用服务器登录
     */
    private void initSocialLogins() {
        // Each AuthCallback only hands its three values to the matching loginWith method, so
        // provider authorization and server login stay two separate steps. loginWithQq receives
        // the third value as its qqAppId parameter and sends it as the request secret.
        qqAuth = new QqLogin(this, true);
        qqAuth.setAuthCallback(new AuthCallback() {
            @Override
            public void onAuth(String openId, String accessToken, String secret) {
                loginWithQq(openId, accessToken, secret);
            }
        });
        googleAuth = new GoogleLogin(this, true);
        googleAuth.setAuthCallback(new AuthCallback() {
            @Override
            public void onAuth(String openId, String accessToken, String secret) {
                loginWithGoogle(openId, accessToken, secret);
            }
        });
        weiboAuth = new WeiboLogin(this, true);
        weiboAuth.setAuthCallback(new AuthCallback() {
            @Override
            public void onAuth(String openId, String accessToken, String secret) {
                loginWithWeibo(openId, accessToken, secret);
            }
        });
        weixinAuth = new WeixinLogin(this, true);
        weixinAuth.setAuthCallback(new AuthCallback() {
            @Override
            public void onAuth(String openId, String accessToken, String secret) {
                loginWithWeixin(openId, accessToken, secret);
            }
        });
    }

    /**
     * 从Intent读取邮箱和密码，没有邮箱时使用保存的邮箱
     */
    private void readIntentExtras() {
        // Extras take priority over stored state. An empty or missing "email" extra falls back to
        // the last saved email, but a missing "password" extra leaves password null. Example:
        // launched with no extras after an earlier email login, email becomes the saved address
        // and password stays null.
        Intent intent = getIntent();
        email = intent.getStringExtra("email");
        password = intent.getStringExtra("password");
        if (TextUtils.isEmpty(email)) {
            email = getPreferenceManager().getLastLoginEmail();
        }
    }

    /**
     * 初始化界面控件及其监听器
     */
    private void initViews() {
        setSwipeBackEnabled(false);

        emailEt = (EditText) findViewById(R.id.email_et);
        passwordEt = (EditText) findViewById(R.id.password_et);
        clearIv = (ImageView) findViewById(R.id.clear_iv);
        showPasswordTv = (TextView) findViewById(R.id.show_tv);
        loginBtn = (Button) findViewById(R.id.login_btn);
        loginBtn.setBackground(DrawableFactory.createGreenButtonBackground());
        forgotPasswordTv = (TextView) findViewById(R.id.forgot_tv);
        signUpTv = (TextView) findViewById(R.id.signup_tv);
        qqIv = (ImageView) findViewById(R.id.qq_iv);
        googleIv = (ImageView) findViewById(R.id.google_iv);
        weiboIv = (ImageView) findViewById(R.id.weibo_iv);
        weixinIv = (ImageView) findViewById(R.id.weixin_iv);

        googleIv.setColorFilter(getResources().getColor(R.color.red));
        clearIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

        // Setting null text empties the field, which fires the email TextWatcher below and hides
        // this icon again.
        clearIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailEt.setText(null);
            }
        });

        emailEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts raw length, so whitespace-only input still shows the clear icon. The
                // focus listener below trims first, so on focus gain the same text hides it.
                clearIv.setVisibility(s.length() <= 0 ? View.GONE : View.VISIBLE);
            }
        });

        emailEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus gain the icon appears only when the trimmed text is non-empty. On focus
                // loss it is hidden regardless of content.
                String text = emailEt.getText().toString().trim();
                clearIv.setVisibility((hasFocus && !TextUtils.isEmpty(text)) ? View.VISIBLE : View.GONE);
            }
        });

        showPasswordTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // passwordVisible, the label text and the transformation method must change
                // together, or the label would offer the wrong action for the current state.
                if (passwordVisible) {
                    passwordVisible = false;
                    showPasswordTv.setText(getString(R.string.com_show));
                    passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    passwordVisible = true;
                    showPasswordTv.setText(getString(R.string.com_hide));
                    passwordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                // Swapping the transformation method can move the cursor, so it is put back at the
                // end. The length used is that of the trimmed text: for "abc  " the cursor lands
                // at 3, before the trailing spaces. An exception from setSelection is swallowed so
                // the toggle itself still completes.
                String old = passwordEt.getText().toString().trim();
                if (!TextUtils.isEmpty(old)) {
                    try {
                        passwordEt.setSelection(old.length());
                    } catch (Exception e) {
                    }
                }
            }
        });

        passwordEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the email clear icon: the show/hide label is visible only while the
                // password field holds at least one character.
                showPasswordTv.setVisibility(s.length() <= 0 ? View.GONE : View.VISIBLE);
            }
        });

        passwordEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String text = passwordEt.getText().toString().trim();
                // Mirrors the email focus rule, so the show/hide label hides when the password
                // field loses focus.
                showPasswordTv.setVisibility((hasFocus && !TextUtils.isEmpty(text)) ? View.VISIBLE : View.GONE);
            }
        });

        passwordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action submits exactly like the login button. Returning true
                // consumes it; any other action returns false and gets the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateInputs();
                    return true;
                }
                return false;
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateInputs();
            }
        });

        forgotPasswordTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard first, then passes the trimmed email typed so far, which may
                // be empty, to the reset-password flow.
                hideKeyboard();
                String email = emailEt.getText().toString().trim();
                ActivityNavigator.openResetPasswordGetCheckCode(LoginActivity.this, email);
            }
        });

        signUpTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Sign-up from here starts with no email or password. The sign-up button in the
                // login-failed dialog carries the typed values instead.
                ActivityNavigator.openSignupGreet(LoginActivity.this, null, null);
            }
        });

        // Each provider icon uses a ThrottledClickListener built with 1000. The login result does
        // not come back here; it arrives later through the AuthCallback set in initSocialLogins.
        qqIv.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View view) {
                qqAuth.login();
            }
        });

        googleIv.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View view) {
                googleAuth.login();
            }
        });

        weiboIv.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View view) {
                weiboAuth.login();
            }
        });

        weixinIv.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View view) {
                weixinAuth.login();
            }
        });
        // The prefill runs after the listeners are attached, so the text watchers fire and set the
        // clear icon and the show/hide label to match the prefilled text.
        ViewUtils.setTextAndSelectEnd(emailEt, email);
        ViewUtils.setTextAndSelectEnd(passwordEt, password);
    }

    /**
     * 验证输入，如果输入内容合法，则尝试登录
     */
    private void validateInputs() {
        // On a validation failure the method returns before hiding the keyboard, so the keyboard
        // stays up on the field checkInputs just focused. The values sent are trimmed, so any
        // leading or trailing spaces in the password are not sent.
        if (!checkInputs()) {
            return;
        }
        hideKeyboard();
        loginWithEmail(emailEt.getText().toString().trim(), passwordEt.getText().toString().trim());
    }

    /**
     * 隐藏输入法
     */
    private void hideKeyboard() {
        // Hides the keyboard through whichever field currently has focus. When neither field has
        // focus, nothing is done.
        if (emailEt.hasFocus()) {
            KeyboardUtils.hideKeyboard(emailEt);
        }
        if (passwordEt.hasFocus()) {
            KeyboardUtils.hideKeyboard(passwordEt);
        }
    }

    /**
     * 检测输入内容是否合法
     *
     * @return true，表示内容合法；否则，为非法
     */
    private boolean checkInputs() {
        // The email is checked first and checking stops at the first failure, so at most one toast
        // is shown and focus moves to that field. Zero means no failure, because Android resource
        // ids are never 0. Example: a bad email together with an empty password shows only the
        // email hint.
        int resid = 0;
        if (!InputValidator.isValidEmail(emailEt.getText().toString().trim())) {
            resid = R.string.login_input_email_hint;
            emailEt.requestFocus();
        } else if (!InputValidator.isValidPassword(passwordEt.getText().toString().trim())) {
            resid = R.string.login_input_password_hint;
            passwordEt.requestFocus();
        }
        if (resid != 0) {
            showToastRes(resid);
            return false;
        }
        return true;
    }

    final void showLoginFailedDialog() {
        // Only the unregistered-account code of the email flow reaches this method. The sign-up
        // button reads the fields when it is tapped, so the reused dialog forwards the current
        // input rather than the input present when the dialog was built.
        if (loginFailedDialog == null) {
            loginFailedDialog = new ConfirmDialog(this);
            loginFailedDialog.setTitle(R.string.login_failed);
            loginFailedDialog.setDoneButton(R.string.login_sign_up, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginFailedDialog.dismiss();
                    String email = emailEt.getText().toString().trim();
                    String password = passwordEt.getText().toString().trim();
                    ActivityNavigator.openSignupGreet(LoginActivity.this, email, password);
                }
            });
            loginFailedDialog.setMessage(R.string.login_need_account);
        }
        loginFailedDialog.show();
    }

    /**
     * The callback finishes this screen whenever the receiver reports a login. The filter uses the
     * same action string that every successful login on this screen broadcasts.
     */
    private void registerLoginReceiver() {
        loginReceiver = new LoginReceiver();
        loginReceiver.setCallback(new LoginReceiver.LoginCallback() {
            @Override
            public void onLogin() {
                finish();
            }
        });
        registerReceiver(loginReceiver, new IntentFilter("bravevex.lonicera.login"));
    }

    /**
     * 使用email、password登录
     *
     * @param email    用户邮箱
     * @param password 用户密码
     */
    private void loginWithEmail(final String email, final String password) {
        // The callback is attached before the request runs. The titled loading dialog is shown
        // just before execution, so onFinish has a dialog to dismiss.
        EmailLoginRequest request = new EmailLoginRequest();
        request.setEmail(email);
        request.setPassword(password);
        request.setDeviceId(KeyboardUtils.getDeviceId(getApplicationContext()));
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int code, UserAccount userAccount) {
                // Success needs both the OK code and a non-null account. Example: RC_OK with a
                // null account matches none of the branches and falls through to the generic
                // failure toast.
                if (code == ResultCode.RC_OK && userAccount != null) {// 登录成功
                    // The account is stored before the login broadcast and before the init screen
                    // opens, so both see the new account. The last email saved here is what
                    // readIntentExtras falls back to on the next visit.
                    getPreferenceManager().saveUserInfo(userAccount);
                    getPreferenceManager().setLastLoginEmail(userAccount.email);
                    Analytics.logEvent(getApplicationContext(), "event_login");
                    sendBroadcast(new Intent("bravevex.lonicera.login"));
                    ActivityNavigator.openInit(LoginActivity.this, true);
                    // Only the email path runs AppInitializer here; the four social paths open the
                    // init screen and finish without this call.
                    AppInitializer.initialize((LoniceraApplication) getApplication());
                    finish();
                } else if (code == ResultCode.RC_USER_UNREGISTERED) {//账号未注册
                    // Only the unregistered code opens the dialog offering sign-up with the typed
                    // credentials. Every other failure is shown as a toast.
                    showLoginFailedDialog();
                } else if (code == ResultCode.RC_USER_PASSWORD_MISMATHCH) {//用户名或密码错误
                    showToastRes(R.string.login_erro_user);
                } else if (code == ResultCode.RC_USER_LOCKED) {//用户账号已被冻结
                    showToastRes(R.string.login_erro_locked);
                } else if (code == ResultCode.RC_USER_DELETE) {//用户账号已被删除
                    showToastRes(R.string.login_erro_deleted);
                } else {
                    showToastRes(R.string.login_erro_failed);
                }
            }
        });
        showLoadingDialogRes(R.string.login_logining_in);
        TaskExecutor.execute(request);
    }

    /**
     * 使用QQ登录
     *
     * @param qqOpenId QQ登录的OpenId
     * @param qqToken  QQ登录的token
     * @param qqAppId  QQ的appid
     */
    private void loginWithQq(String qqOpenId, String qqToken, String qqAppId) {
        // Social logins share one shape: a plain wait dialog in place of the titled loading
        // dialog, and a register-limit branch in place of the email flow's unregistered and
        // password-mismatch branches.
        QqLoginRequest request = new QqLoginRequest();
        request.setOpenId(qqOpenId);
        request.setAccessToken(qqToken);
        request.setSecret(qqAppId);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, UserAccount userAccount) {
                // On success only the account and the analytics event are recorded. The last login
                // email is not changed, so on the next visit the email field still shows the
                // address from the last email login.
                if (code == ResultCode.RC_OK && userAccount != null) {// 登录成功
                    getPreferenceManager().saveUserInfo(userAccount);
                    Analytics.logEvent(getApplicationContext(), "event_login_qq");
                    sendBroadcast(new Intent("bravevex.lonicera.login"));
                    ActivityNavigator.openInit(LoginActivity.this, true);
                    finish();
                } else if (code == ResultCode.RC_USER_LIMIT_REGISTER) {
                    showToastRes(R.string.signup_error_register_limit);
                } else if (code == ResultCode.RC_USER_LOCKED) {//用户账号已被冻结
                    showToastRes(R.string.login_erro_locked);
                } else if (code == ResultCode.RC_USER_DELETE) {//用户账号已被删除
                    showToastRes(R.string.login_erro_deleted);
                } else {
                    showToastRes(R.string.login_erro_failed);
                }
            }
        });
        showWaitDialog();
        TaskExecutor.execute(request);
    }

    /**
     * 使用微博登录
     *
     * @param openId      微博openId
     * @param accessToken 微博accessToken
     * @param secret      微博appid
     */
    private void loginWithWeibo(String openId, String accessToken, String secret) {
        // Same flow as loginWithQq, differing only in the request type and the analytics event
        // name.
        WeiboLoginRequest request = new WeiboLoginRequest();
        request.setOpenId(openId);
        request.setAccessToken(accessToken);
        request.setSecret(secret);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, UserAccount userAccount) {
                if (code == ResultCode.RC_OK && userAccount != null) {// 登录成功
                    getPreferenceManager().saveUserInfo(userAccount);
                    Analytics.logEvent(getApplicationContext(), "event_login_weibo");
                    sendBroadcast(new Intent("bravevex.lonicera.login"));
                    ActivityNavigator.openInit(LoginActivity.this, true);
                    finish();
                } else if (code == ResultCode.RC_USER_LIMIT_REGISTER) {
                    showToastRes(R.string.signup_error_register_limit);
                } else if (code == ResultCode.RC_USER_LOCKED) {//用户账号已被冻结
                    showToastRes(R.string.login_erro_locked);
                } else if (code == ResultCode.RC_USER_DELETE) {//用户账号已被删除
                    showToastRes(R.string.login_erro_deleted);
                } else {
                    showToastRes(R.string.login_erro_failed);
                }
            }
        });
        showWaitDialog();
        TaskExecutor.execute(request);
    }

    /**
     * 使用微信登录
     *
     * @param openId      微信openId
     * @param accessToken 微信accessToken
     * @param secret      微信appid
     */
    private void loginWithWeixin(String openId, String accessToken, String secret) {
        // Same flow as loginWithQq, with the Weixin request type and its own analytics event name.
        WeixinLoginRequest request = new WeixinLoginRequest();
        request.setOpenId(openId);
        request.setAccessToken(accessToken);
        request.setSecret(secret);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, UserAccount userAccount) {
                if (code == ResultCode.RC_OK && userAccount != null) {// 登录成功
                    getPreferenceManager().saveUserInfo(userAccount);
                    Analytics.logEvent(getApplicationContext(), "event_login_weixin");
                    sendBroadcast(new Intent("bravevex.lonicera.login"));
                    ActivityNavigator.openInit(LoginActivity.this, true);
                    finish();
                } else if (code == ResultCode.RC_USER_LIMIT_REGISTER) {
                    showToastRes(R.string.signup_error_register_limit);
                } else if (code == ResultCode.RC_USER_LOCKED) {//用户账号已被冻结
                    showToastRes(R.string.login_erro_locked);
                } else if (code == ResultCode.RC_USER_DELETE) {//用户账号已被删除
                    showToastRes(R.string.login_erro_deleted);
                } else {
                    showToastRes(R.string.login_erro_failed);
                }
            }
        });
        showWaitDialog();
        TaskExecutor.execute(request);
    }

    /**
     * 使用Google登录
     *
     * @param openId      Google openId
     * @param accessToken Google accessToken
     * @param secret      Google appid
     */
    private void loginWithGoogle(String openId, String accessToken, String secret) {
        // Same flow as loginWithQq, with the Google request type and its own analytics event name.
        GoogleLoginRequest request = new GoogleLoginRequest();
        request.setOpenId(openId);
        request.setAccessToken(accessToken);
        request.setSecret(secret);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, UserAccount userAccount) {
                if (code == ResultCode.RC_OK && userAccount != null) {// 登录成功
                    getPreferenceManager().saveUserInfo(userAccount);
                    Analytics.logEvent(getApplicationContext(), "event_login_google");
                    sendBroadcast(new Intent("bravevex.lonicera.login"));
                    ActivityNavigator.openInit(LoginActivity.this, true);
                    finish();
                } else if (code == ResultCode.RC_USER_LIMIT_REGISTER) {
                    showToastRes(R.string.signup_error_register_limit);
                } else if (code == ResultCode.RC_USER_LOCKED) {//用户账号已被冻结
                    showToastRes(R.string.login_erro_locked);
                } else if (code == ResultCode.RC_USER_DELETE) {//用户账号已被删除
                    showToastRes(R.string.login_erro_deleted);
                } else {
                    showToastRes(R.string.login_erro_failed);
                }
            }
        });
        showWaitDialog();
        TaskExecutor.execute(request);
    }

    /**
     * 回调，在第三方登录成功后，获取结果信息
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to all four helpers without checking requestCode, so any filtering by
        // request code is left to each helper.
        qqAuth.onActivityResult(requestCode, resultCode, data);
        weiboAuth.onActivityResult(requestCode, resultCode, data);
        googleAuth.onActivityResult(requestCode, resultCode, data);
        weixinAuth.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what onCreate and showLoginFailedDialog created: the receiver is always
        // unregistered, and the dialog is dismissed only if it was built.
        if (loginReceiver != null) {
            unregisterReceiver(loginReceiver);
        }
        if (loginFailedDialog != null) {
            loginFailedDialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the first intent and
        // readIntentExtras would reread the old extras.
        setIntent(intent);
        // Values from the new intent replace whatever is in the fields. With no email extra, the
        // saved last login email is shown again and text the user had typed is discarded.
        readIntentExtras();
        ViewUtils.setTextAndSelectEnd(emailEt, email);
        ViewUtils.setTextAndSelectEnd(passwordEt, password);
    }

}
