/*
 * Final screen of the reset flow: it reports that the password was changed and offers a login
 * button that closes this screen and opens login with the email from the "email" extra. Unlike
 * steps 2 and 3 it does not validate the extra, so a missing one passes null to
 * PageRouter.jumpToLogin.
 */
package bravevex.lonicera.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.stat.StatManager;

/**
 * Reset password, step4(New password has been successfully updated)
 *
 */
public class ResetPasswordStep4Activity extends BaseActivity {
    private Button loginBtn;

    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_reset_password_step4);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatManager.onPageStart(this, getString(R.string.stat_login_reset_password4));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_login_reset_password4));
    }

    private void initData() {
        email = getIntent().getStringExtra("email");
    }

    private void initView() {
        loginBtn = (Button) findViewById(R.id.login_btn);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish only schedules closing, so the activity can still serve as the context
                // for the jump on the next line.
                finish();
                PageRouter.jumpToLogin(ResetPasswordStep4Activity.this, email);
            }
        });
    }
}
