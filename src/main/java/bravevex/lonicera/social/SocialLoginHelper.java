package bravevex.lonicera.social;

import android.content.Intent;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;

/**
 * Authorizes the user with a social account provider and hands the result to an AuthCallback.
 */
public abstract class SocialLoginHelper {
    protected final BaseActivity activity;
    private final boolean forLogin;
    private AuthCallback authCallback;

    /**
     * forLogin: true when the authorization signs the user in, false when it binds the account.
     */
    public SocialLoginHelper(BaseActivity activity, boolean forLogin) {
        this.activity = activity;
        this.forLogin = forLogin;
    }

    public void setAuthCallback(AuthCallback authCallback) {
        this.authCallback = authCallback;
    }

    /**
     * Starts the provider's authorization.
     */
    public abstract void login();

    /**
     * Providers that answer through an activity result read it here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onAuthSuccess(String openId, String accessToken, String secret, String refreshToken) {
        if (authCallback == null) {
            return;
        }
        if (forLogin) {
            authCallback.onAuth(openId, accessToken, secret);
        } else {
            authCallback.onAuthorized(accessToken, openId, refreshToken);
        }
    }

    protected void onAuthCancelled() {
        activity.showToastRes(R.string.com_cancelled);
    }
}
