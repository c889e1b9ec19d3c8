/*
 * Stand-in for the Weibo sign-in SDK, which is not in the build: every authorization answers
 * cancelled.
 */
package bravevex.lonicera.social;

import bravevex.lonicera.activity.BaseActivity;

public class WeiboLogin extends SocialLoginHelper {

    public WeiboLogin(BaseActivity activity, boolean forLogin) {
        super(activity, forLogin);
    }

    @Override
    public void login() {
        onAuthCancelled();
    }
}
