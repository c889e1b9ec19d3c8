/*
 * Stand-in for the WeChat sign-in SDK, which is not in the build: every authorization answers
 * cancelled.
 */
package bravevex.lonicera.social;

import bravevex.lonicera.activity.BaseActivity;

public class WeixinLogin extends SocialLoginHelper {

    public WeixinLogin(BaseActivity activity, boolean forLogin) {
        super(activity, forLogin);
    }

    @Override
    public void login() {
        onAuthCancelled();
    }
}
