/*
 * Stand-in for the Google sign-in SDK, which is not in the build: every authorization answers
 * cancelled.
 */
package bravevex.lonicera.social;

import bravevex.lonicera.activity.BaseActivity;

public class GoogleLogin extends SocialLoginHelper {

    public GoogleLogin(BaseActivity activity, boolean forLogin) {
        super(activity, forLogin);
    }

    @Override
    public void login() {
        onAuthCancelled();
    }
}
