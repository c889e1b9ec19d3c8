/*
 * Stand-in for the QQ sign-in SDK, which is not in the build: every authorization answers
 * cancelled.
 */
package bravevex.lonicera.social;

import bravevex.lonicera.activity.BaseActivity;

public class QqLogin extends SocialLoginHelper {

    public QqLogin(BaseActivity activity, boolean forLogin) {
        super(activity, forLogin);
    }

    @Override
    public void login() {
        onAuthCancelled();
    }
}
