/*
 * Builds the account-management settings screen as a list of option rows whose summaries and click
 * actions depend on the stored user's email and social-account ids. Clicking an unbound social row
 * starts that provider's login helper, and its authorization callback sends a bind request
 * carrying the stored user id and session token. Clicking a bound social row, or confirming
 * account deletion, opens a password dialog; the action constant passed in picks both the dialog
 * text and the request the password is sent with. Bind and unbind results save the returned
 * account and call onPageRefresh, while logout and deletion clear the login state and finish the
 * activity. The four social helpers are created in onCreate, and every row click and forwarded
 * activity result assumes they already exist.
 */
package bravevex.lonicera.activity.accountmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.setting.AbstractOptionActivity;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.net.account.BindGoogleRequest;
import bravevex.lonicera.net.account.BindQqRequest;
import bravevex.lonicera.net.account.BindWeiboRequest;
import bravevex.lonicera.net.account.BindWeixinRequest;
import bravevex.lonicera.net.account.DeleteAccountRequest;
import bravevex.lonicera.net.account.UnbindGoogleRequest;
import bravevex.lonicera.net.account.UnbindQqRequest;
import bravevex.lonicera.net.account.UnbindWeiboRequest;
import bravevex.lonicera.net.account.UnbindWeixinRequest;
import bravevex.lonicera.social.AuthCallback;
import bravevex.lonicera.social.GoogleLogin;
import bravevex.lonicera.social.QqLogin;
import bravevex.lonicera.social.SocialLoginHelper;
import bravevex.lonicera.social.WeiboLogin;
import bravevex.lonicera.social.WeixinLogin;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * The option list, preference manager, wait dialog, toasts and onPageRefresh all come from
 * AbstractOptionActivity; this class only fills options and reacts to clicks and request results.
 */
public class AccountManagementActivity extends AbstractOptionActivity {

    // Actions confirmed through the password dialog
    private static final int UNBIND_WEIXIN = 4;

    private static final int UNBIND_QQ = 1;

    private static final int UNBIND_WEIBO = 2;

    private static final int UNBIND_GOOGLE = 3;

    /**
     * Kept well apart from the unbind values. Each action value needs a branch in both if-chains
     * of showUnbindDialog: one sets the dialog title, the other picks the request.
     */
    private static final int DELETE_ACCOUNT = 100;

    /**
     * The social helpers are assigned only in initViews, which runs from onCreate; clicks and
     * onActivityResult call them without null checks.
     */
    private SocialLoginHelper qqLogin;

    private SocialLoginHelper weiboLogin;

    private SocialLoginHelper googleLogin;

    private SocialLoginHelper weixinLogin;

    /**
     * Each dialog field holds the most recently shown instance. Reopening dismisses the previous
     * one before replacing it, and onDestroy dismisses and clears all three.
     */
    private EditDialog passwordDialog;

    /**
     * Logout confirmation, which uses the ConfirmDialog2 widget rather than ConfirmDialog.
     */
    private ConfirmDialog2 logoutDialog;

    /**
     * First of the two confirmations for deleting the account; the second is the password dialog.
     */
    private ConfirmDialog deleteDialog;

    /**
     * Title shown by the base screen for this option list.
     */
    @Override
    public String getOptionTitle() {
        return getString(R.string.account_management);
    }

    /**
     * Row order is email, password (only with a bound email), WeChat, QQ, Weibo, Google, login
     * sessions, delete account and sign out. Summaries are computed once when the rows are built,
     * but each click handler re-reads the preferences when it runs.
     */
    @Override
    public void loadOptions() {
        options.add(new OptionItem(getString(R.string.com_email), getEmailSummary(), false, false, new OptionClickListener() {
            @Override
            public void onItemClick(View view, OptionItem item) {
                // The check runs at click time, so an email with no address stored opens the bind
                // screen, and one with an address opens the update screen.
                if (TextUtils.isEmpty(getPreferenceManager().getUserEmail())) {
                    ActivityNavigator.openBindEmail(AccountManagementActivity.this);
                } else {
                    ActivityNavigator.openUpdateEmail(AccountManagementActivity.this);
                }
            }
        }));

        // The password row exists only with a bound email, which matches the email check in
        // showUnbindDialog for every password-confirmed action.
        if (!TextUtils.isEmpty(getPreferenceManager().getUserEmail())) {
            options.add(new OptionItem(getString(R.string.com_password), getString(R.string.com_modify_password), false, false, new OptionClickListener() {
                @Override
                public void onItemClick(View view, OptionItem item) {
                    ActivityNavigator.openModifyPassword(AccountManagementActivity.this);
                }
            }));
        }

        options.add(new OptionItem(getString(R.string.account_management_weixin), getWeixinSummary(), false, false, new OptionClickListener() {
            @Override
            public void onItemClick(View view, OptionItem item) {
                // An empty WeChat id starts the provider login, and the bind itself happens in the
                // callback set in initViews. A stored id opens the password dialog for unbinding.
                // The QQ, Weibo and Google rows below follow the same pattern.
                if (TextUtils.isEmpty(getPreferenceManager().getUserWeixinId())) {
                    weixinLogin.login();
                } else {
                    showUnbindDialog(UNBIND_WEIXIN);
                }
            }
        }));
        options.add(new OptionItem(getString(R.string.account_management_qq), getQqSummary(), false, false, new OptionClickListener() {
            @Override
            public void onItemClick(View view, OptionItem item) {
                if (TextUtils.isEmpty(getPreferenceManager().getUserQqId())) {
                    qqLogin.login();
                } else {
                    showUnbindDialog(UNBIND_QQ);
                }
            }
        }));
        options.add(new OptionItem(getString(R.string.account_management_weibo), getWeiboSummary(), false, false, new OptionClickListener() {
            @Override
            public void onItemClick(View view, OptionItem item) {
                if (TextUtils.isEmpty(getPreferenceManager().getUserWeiboId())) {
                    weiboLogin.login();
                } else {
                    showUnbindDialog(UNBIND_WEIBO);
                }
            }
        }));
        options.add(new OptionItem(getString(R.string.account_management_google), getGoogleSummary(), false, false, new OptionClickListener() {
            @Override
            public void onItemClick(View view, OptionItem item) {
                if (TextUtils.isEmpty(getPreferenceManager().getUserGoogleId())) {
                    googleLogin.login();
                } else {
                    showUnbindDialog(UNBIND_GOOGLE);
                }
            }
        }));

        // Null summary: this row and the two after it show only a title and open another screen or
        // a dialog.
        options.add(new OptionItem(getString(R.string.account_management_login_session), null, false, false, new OptionClickListener() {
            @Override
            public void onItemClick(View view, OptionItem item) {
                ActivityNavigator.openLoginSession(AccountManagementActivity.this);
            }
        }));

        // Deletion starts with a warning dialog, not the password dialog directly.
        options.add(new OptionItem(getString(R.string.account_management_delete), null, false, false, new OptionClickListener() {
            @Override
            public void onItemClick(View view, OptionItem item) {
                showDeleteDialog();
            }
        }));

        options.add(new OptionItem(getString(R.string.com_exit_login), null, false, false, new OptionClickListener() {
            @Override
            public void onItemClick(View view, OptionItem item) {
                showLogoutDialog();
            }
        }));
    }

    /**
     * Every result is forwarded to all four helpers without checking requestCode here, so each
     * helper sees results meant for the others.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        qqLogin.onActivityResult(requestCode, resultCode, data);
        weiboLogin.onActivityResult(requestCode, resultCode, data);
        googleLogin.onActivityResult(requestCode, resultCode, data);
        weixinLogin.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * initViews must run here, before any click or forwarded result can reach a helper field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    /**
     * All dialogs are dismissed so that none of their windows outlives the destroyed activity. The
     * fields are nulled so later code does not reuse a dismissed instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (passwordDialog != null) {
            passwordDialog.dismiss();
            passwordDialog = null;
        }

        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }

        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    /**
     * Each callback ignores the refresh token. The first and second callback arguments go straight
     * into the matching bind method. For QQ and WeChat these are the access token and open id, for
     * Weibo the access token and user id, and for Google the client id and then the access token.
     */
    private void initViews() {
        qqLogin = new QqLogin(this, false);
        qqLogin.setAuthCallback(new AuthCallback() {
            @Override
            public void onAuthorized(String accessToken, String openId, String refreshToken) {
                bindQq(accessToken, openId);
            }
        });

        googleLogin = new GoogleLogin(this, false);
        googleLogin.setAuthCallback(new AuthCallback() {
            // The Google callback's parameters are ordered differently from the others: the first
            // is the client id, and bindGoogle takes it in that order.
            @Override
            public void onAuthorized(String clientId, String accessToken, String refreshToken) {
                bindGoogle(clientId, accessToken);
            }
        });

        weiboLogin = new WeiboLogin(this, false);
        weiboLogin.setAuthCallback(new AuthCallback() {
            @Override
            public void onAuthorized(String accessToken, String userId, String refreshToken) {
                bindWeibo(accessToken, userId);
            }
        });

        weixinLogin = new WeixinLogin(this, false);
        weixinLogin.setAuthCallback(new AuthCallback() {
            @Override
            public void onAuthorized(String accessToken, String openId, String refreshToken) {
                bindWeixin(accessToken, openId);
            }
        });
    }

    /**
     * Shows the stored address, or the "not bound" text when the address is null or empty.
     */
    private String getEmailSummary() {
        String email = getPreferenceManager().getUserEmail();
        if (TextUtils.isEmpty(email)) {
            return getString(R.string.account_management_not_bound);
        }

        return email;
    }

    /**
     * Both the id and the nickname must be non-empty for the nickname to show. A stored id with an
     * empty name still reads "not bound", although clicking the row goes to unbinding, because the
     * click tests only the id. QQ, Weibo and Google use the same two checks.
     */
    private String getWeixinSummary() {
        if (TextUtils.isEmpty(getPreferenceManager().getUserWeixinId())) {
            return getString(R.string.account_management_not_bound);
        }

        String weixinNickname = getPreferenceManager().getUserWeixinName();
        if (TextUtils.isEmpty(weixinNickname)) {
            return getString(R.string.account_management_not_bound);
        }

        return weixinNickname;
    }

    private String getQqSummary() {
        if (TextUtils.isEmpty(getPreferenceManager().getUserQqId())) {
            return getString(R.string.account_management_not_bound);
        }

        String qqNickname = getPreferenceManager().getUserQqName();
        if (TextUtils.isEmpty(qqNickname)) {
            return getString(R.string.account_management_not_bound);
        }

        return qqNickname;
    }

    private String getWeiboSummary() {
        if (TextUtils.isEmpty(getPreferenceManager().getUserWeiboId())) {
            return getString(R.string.account_management_not_bound);
        }

        String weiboNickname = getPreferenceManager().getUserWeiboName();
        if (TextUtils.isEmpty(weiboNickname)) {
            return getString(R.string.account_management_not_bound);
        }

        return weiboNickname;
    }

    private String getGoogleSummary() {
        if (TextUtils.isEmpty(getPreferenceManager().getUserGoogleId())) {
            return getString(R.string.account_management_not_bound);
        }

        String googleNickname = getPreferenceManager().getUserGoogleName();
        if (TextUtils.isEmpty(googleNickname)) {
            return getString(R.string.account_management_not_bound);
        }

        return googleNickname;
    }

    /**
     * Any earlier logout dialog is dismissed before a new one is built, so repeated clicks leave
     * one visible dialog.
     */
    private void showLogoutDialog() {
        if (logoutDialog != null) {
            logoutDialog.dismiss();
        }

        logoutDialog = new ConfirmDialog2(this);
        logoutDialog.setMessage(getString(R.string.setting_logout_dialog_message));
        logoutDialog.setCancelText(getString(R.string.app_cancel));
        logoutDialog.setConfirm(getString(R.string.app_sign_out), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Ignores a confirm tap that arrives while the activity is already finishing.
                if (isFinishing()) {
                    return;
                }

                // If the stored state shows no login, the user gets a toast and the dialog stays
                // up without logging out.
                if (!getPreferenceManager().isLoggedIn()) {
                    Toast.makeText(getApplicationContext(), R.string.app_login_none, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Local login state is cleared before finish, and the toast uses the application
                // context so it can still show after the activity closes.
                getPreferenceManager().logout();
                Toast.makeText(getApplicationContext(), R.string.app_logouted, Toast.LENGTH_SHORT).show();

                finish();
            }
        });

        logoutDialog.show();
    }

    /**
     * The delete dialog is recreated on each call, and its message is colored red to mark the
     * action as destructive.
     */
    private void showDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setTitle(R.string.account_management_delete);
        deleteDialog.setMessage(getString(R.string.account_management_delete_alert));
        deleteDialog.setCancelButton(getString(R.string.app_cancel));

        deleteDialog.getMessageView().setTextColor(getResources().getColor(R.color.red));
        deleteDialog.setDoneButton(getString(R.string.app_delete), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The password dialog opens before this one is dismissed. If no email is bound,
                // showUnbindDialog only shows a toast, and this dialog still closes.
                showUnbindDialog(DELETE_ACCOUNT);
                deleteDialog.dismiss();
            }
        });

        deleteDialog.show();
    }

    /**
     * Builds the bind request from the stored user id and session token plus the provider tokens.
     * The wait dialog appears before execution, and onFinish dismisses it. Success needs RC_OK and
     * a non-null account. RC_DUPLICATE reports the QQ account as bound elsewhere, and any other
     * outcome shows the generic error.
     */
    private void bindQq(String accessToken, String openId) {
        BindQqRequest request = new BindQqRequest();
        request.setUserId(getPreferenceManager().getUserId());
        request.setSessionToken(getPreferenceManager().getUserToken());
        request.setAccessToken(accessToken);
        request.setOpenId(openId);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, UserAccount userAccount) {
                // The returned account replaces the stored user info, so the refreshed page reads
                // the new QQ id and nickname from preferences.
                if (code == ResultCode.RC_OK && userAccount != null) {
                    getPreferenceManager().saveUserInfo(userAccount);
                    showToastRes(R.string.account_management_bind_success);
                    onPageRefresh();
                } else {
                    showToastRes(code == ResultCode.RC_DUPLICATE ? R.string.account_management_bound_other : R.string.com_unknown_error);
                }
            }
        });

        showWaitDialog();
        TaskExecutor.execute(request);
    }

    /**
     * The openId parameter receives the Weibo user id from the auth callback. The result handling
     * is the same as for QQ.
     */
    private void bindWeibo(String accessToken, String openId) {
        BindWeiboRequest request = new BindWeiboRequest();
        request.setUserId(getPreferenceManager().getUserId());
        request.setSessionToken(getPreferenceManager().getUserToken());
        request.setAccessToken(accessToken);
        request.setOpenId(openId);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, UserAccount userAccount) {
                if (code == ResultCode.RC_OK && userAccount != null) {
                    getPreferenceManager().saveUserInfo(userAccount);
                    showToastRes(R.string.account_management_bind_success);
                    onPageRefresh();
                } else {
                    showToastRes(code == ResultCode.RC_DUPLICATE ? R.string.account_management_bound_other : R.string.com_unknown_error);
                }
            }
        });

        showWaitDialog();
        TaskExecutor.execute(request);
    }

    /**
     * Same flow as bindQq, using the WeChat access token and open id.
     */
    private void bindWeixin(String accessToken, String openId) {
        BindWeixinRequest request = new BindWeixinRequest();
        request.setUserId(getPreferenceManager().getUserId());
        request.setSessionToken(getPreferenceManager().getUserToken());
        request.setAccessToken(accessToken);
        request.setOpenId(openId);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, UserAccount userAccount) {
                if (code == ResultCode.RC_OK && userAccount != null) {
                    getPreferenceManager().saveUserInfo(userAccount);
                    showToastRes(R.string.account_management_bind_success);
                    onPageRefresh();
                } else {
                    showToastRes(code == ResultCode.RC_DUPLICATE ? R.string.account_management_bound_other : R.string.com_unknown_error);
                }
            }
        });

        showWaitDialog();
        TaskExecutor.execute(request);
    }

    /**
     * Google binding sends a client id and access token and no open id. Success and the duplicate
     * case are handled as for the other providers.
     */
    private void bindGoogle(String googleClientId, String accessToken) {
        BindGoogleRequest request = new BindGoogleRequest();
        request.setUserId(getPreferenceManager().getUserId());
        request.setSessionToken(getPreferenceManager().getUserToken());
        request.setClientId(googleClientId);
        request.setAccessToken(accessToken);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, UserAccount userAccount) {
                if (code == ResultCode.RC_OK && userAccount != null) {
                    getPreferenceManager().saveUserInfo(userAccount);
                    showToastRes(R.string.account_management_bind_success);
                    onPageRefresh();
                } else {
                    showToastRes(code == ResultCode.RC_DUPLICATE ? R.string.account_management_bound_other : R.string.com_unknown_error);
                }
            }
        });

        showWaitDialog();
        TaskExecutor.execute(request);
    }

    /**
     * Shared password dialog for the four unbind actions and for account deletion. The action is
     * captured as final so the done-button listener can dispatch on it later.
     */
    private void showUnbindDialog(final int action) {
        // Returns with a toast and no dialog when no email is stored, since the confirmation asks
        // for the account password.
        if (TextUtils.isEmpty(getPreferenceManager().getUserEmail())) {
            showToastRes(R.string.account_management_not_bound_email);
            return;
        }

        // The previous password dialog is dismissed so only one is ever showing.
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
        passwordDialog = new EditDialog(this, true);
        // Password input is capped at 32 characters.
        passwordDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        passwordDialog.getEditText().setHint(R.string.com_enter_password);
        // Each unbind action gets its own title and the shared unbind button text, and deletion
        // uses the delete text for both. A value matching none of the constants leaves the title
        // and button text unset.
        if (action == UNBIND_WEIXIN) {
            passwordDialog.setTitle(R.string.account_management_unbind_weixin);
            passwordDialog.getDoneView().setText(R.string.account_management_unbind);
        } else if (action == UNBIND_QQ) {
            passwordDialog.setTitle(R.string.account_management_unbind_qq);
            passwordDialog.getDoneView().setText(R.string.account_management_unbind);
        } else if (action == UNBIND_WEIBO) {
            passwordDialog.setTitle(R.string.account_management_unbind_weibo);
            passwordDialog.getDoneView().setText(R.string.account_management_unbind);
        } else if (action == UNBIND_GOOGLE) {
            passwordDialog.setTitle(R.string.account_management_unbind_google);
            passwordDialog.getDoneView().setText(R.string.account_management_unbind);
        } else if (action == DELETE_ACCOUNT) {
            passwordDialog.setTitle(R.string.account_management_delete);
            passwordDialog.getDoneView().setText(R.string.account_management_delete);
        }

        passwordDialog.getDoneView().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // An empty input keeps the dialog open and shows the enter-password toast. A
                // non-empty one closes the dialog before the request starts, and the wait dialog
                // takes over from there.
                String password = passwordDialog.getInputText();
                if (!TextUtils.isEmpty(password)) {
                    passwordDialog.dismiss();
                    // Routes the password to the request matching the captured action. An action
                    // matching no branch only closes the dialog.
                    if (action == UNBIND_WEIXIN) {
                        unbindWeixin(password);
                    } else if (action == UNBIND_QQ) {
                        unbindQq(password);
                    } else if (action == UNBIND_WEIBO) {
                        unbindWeibo(password);
                    } else if (action == UNBIND_GOOGLE) {
                        unbindGoogle(password);
                    } else if (action == DELETE_ACCOUNT) {
                        deleteAccount(password);
                    }
                } else {
                    showToastRes(R.string.com_enter_password);
                }
            }
        });

        passwordDialog.show();
    }

    /**
     * Sends the user id, session token and password. RC_OK with a non-null account saves it and
     * refreshes the page. RC_NOT_ALLOWED shows the email-required message,
     * RC_USER_PASSWORD_MISMATHCH shows the wrong-password message, and anything else shows the
     * generic error.
     */
    private void unbindQq(String password) {
        UnbindQqRequest request = new UnbindQqRequest();
        request.setUserId(getPreferenceManager().getUserId());
        request.setSessionToken(getPreferenceManager().getUserToken());
        request.setPassword(password);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, UserAccount userAccount) {
                if (code == ResultCode.RC_OK && userAccount != null) {
                    getPreferenceManager().saveUserInfo(userAccount);
                    showToastRes(R.string.account_management_unbind_success);
                    onPageRefresh();
                } else {
                    showToastRes(code == ResultCode.RC_NOT_ALLOWED ? R.string.account_management_not_bound_email
                            : (code == ResultCode.RC_USER_PASSWORD_MISMATHCH ? R.string.com_password_incorrect : R.string.com_unknown_error));
                }
            }
        });

        showWaitDialog();
        TaskExecutor.execute(request);
    }

    /**
     * Same request and result mapping as unbindQq, for the Weibo account.
     */
    private void unbindWeibo(String password) {
        UnbindWeiboRequest request = new UnbindWeiboRequest();
        request.setUserId(getPreferenceManager().getUserId());
        request.setSessionToken(getPreferenceManager().getUserToken());
        request.setPassword(password);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, UserAccount userAccount) {
                if (code == ResultCode.RC_OK && userAccount != null) {
                    getPreferenceManager().saveUserInfo(userAccount);
                    showToastRes(R.string.account_management_unbind_success);
                    onPageRefresh();
                } else {
                    showToastRes(code == ResultCode.RC_NOT_ALLOWED ? R.string.account_management_not_bound_email
                            : (code == ResultCode.RC_USER_PASSWORD_MISMATHCH ? R.string.com_password_incorrect : R.string.com_unknown_error));
                }
            }
        });

        showWaitDialog();
        TaskExecutor.execute(request);
    }

    /**
     * Same request and result mapping as unbindQq, for the WeChat account.
     */
    private void unbindWeixin(String password) {
        UnbindWeixinRequest request = new UnbindWeixinRequest();
        request.setUserId(getPreferenceManager().getUserId());
        request.setSessionToken(getPreferenceManager().getUserToken());
        request.setPassword(password);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, UserAccount userAccount) {
                if (code == ResultCode.RC_OK && userAccount != null) {
                    getPreferenceManager().saveUserInfo(userAccount);
                    showToastRes(R.string.account_management_unbind_success);
                    onPageRefresh();
                } else {
                    showToastRes(code == ResultCode.RC_NOT_ALLOWED ? R.string.account_management_not_bound_email
                            : (code == ResultCode.RC_USER_PASSWORD_MISMATHCH ? R.string.com_password_incorrect : R.string.com_unknown_error));
                }
            }
        });

        showWaitDialog();
        TaskExecutor.execute(request);
    }

    /**
     * Sends the same fields as the other unbinds. The result mapping matches them too.
     */
    private void unbindGoogle(String password) {
        UnbindGoogleRequest request = new UnbindGoogleRequest();
        request.setUserId(getPreferenceManager().getUserId());
        request.setSessionToken(getPreferenceManager().getUserToken());
        request.setPassword(password);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, UserAccount userAccount) {
                // Here RC_OK alone counts as success: the returned account is saved without the
                // non-null check used by the other unbinds.
                if (code == ResultCode.RC_OK) {
                    getPreferenceManager().saveUserInfo(userAccount);
                    showToastRes(R.string.account_management_unbind_success);
                    onPageRefresh();
                } else {
                    showToastRes(code == ResultCode.RC_NOT_ALLOWED ? R.string.account_management_not_bound_email
                            : (code == ResultCode.RC_USER_PASSWORD_MISMATHCH ? R.string.com_password_incorrect : R.string.com_unknown_error));
                }
            }
        });

        showWaitDialog();
        TaskExecutor.execute(request);
    }

    /**
     * Deletion is confirmed by password. On RC_OK the returned account is ignored: the local login
     * is cleared, a toast is shown and the screen finishes. Failure codes map to the same messages
     * as the unbind requests.
     */
    private void deleteAccount(String password) {
        DeleteAccountRequest request = new DeleteAccountRequest();
        request.setUserId(getPreferenceManager().getUserId());
        request.setSessionToken(getPreferenceManager().getUserToken());
        request.setPassword(password);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, UserAccount userAccount) {
                if (code == ResultCode.RC_OK) {
                    // Logout runs before finish so that no screen reached after this one still
                    // sees the deleted account as logged in.
                    getPreferenceManager().logout();
                    showToastRes(R.string.account_management_delete_success);
                    finish();
                } else {
                    showToastRes(code == ResultCode.RC_NOT_ALLOWED ? R.string.account_management_not_bound_email
                            : (code == ResultCode.RC_USER_PASSWORD_MISMATHCH ? R.string.com_password_incorrect : R.string.com_unknown_error));
                }
            }
        });

        showWaitDialog();
        TaskExecutor.execute(request);
    }

}
