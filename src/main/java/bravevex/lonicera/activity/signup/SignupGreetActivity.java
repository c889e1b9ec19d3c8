/*
 * Opens the signup flow. It stores any email and password passed in the launching intent so the
 * later steps can prefill them, and its next button opens the email-input step.
 */
package bravevex.lonicera.activity.signup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;

/**
 * 注册，欢迎页面. The email and password it is opened with prefill the later steps.
 */
public class SignupGreetActivity extends SignupBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_greet);
        String email = getIntent().getStringExtra("email");
        String password = getIntent().getStringExtra("password");
        // A missing or empty extra gives no save call at all, so nothing held before is
        // overwritten with an empty value.
        if (!TextUtils.isEmpty(email)) {
            saveEmail(email);
        }
        if (!TextUtils.isEmpty(password)) {
            savePassword(password);
        }
        Button nextBtn = findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the activity is passed on, so the next step has to read the email through
                // whatever saveEmail stored.
                ActivityNavigator.openSignupInputEmail(SignupGreetActivity.this);
            }
        });
    }
}
