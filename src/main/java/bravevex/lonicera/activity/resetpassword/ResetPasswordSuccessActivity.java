/*
 * After a password reset, shows a page whose only action is a login button. The button opens the
 * login page with the email kept by the reset flow, then closes this page.
 */
package bravevex.lonicera.activity.resetpassword;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;

/**
 * Reset password, step 4: the password is changed; signing in comes next.
 */
public class ResetPasswordSuccessActivity extends ResetPasswordBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password_success);
        setTitle(R.string.reset_password_title);
        setMoreEnabled(false);
        Button loginBtn = findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openLogin(ResetPasswordSuccessActivity.this, getEmail());
                // finish() takes this page off the back stack, so pressing back on the login page
                // does not return to the success page.
                finish();
            }
        });
    }
}
