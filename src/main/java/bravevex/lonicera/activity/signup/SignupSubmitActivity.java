/*
 * Final signup step: shows the agreement text and a signup button that sends the email and
 * password saved by the earlier steps to the server. buildAgreementText joins five string pieces
 * and turns the second and fourth into coloured links to the use terms and the member terms.
 * submitSignup shows a loading dialog and runs a SignupRequest on TaskExecutor. On success it
 * stores the account, clears the saved input, opens the init screen and broadcasts login and
 * signup-done, the latter finishing the other signup screens.
 */
package bravevex.lonicera.activity.signup;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.net.account.SignupRequest;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.SpanUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.UnderlineClickableSpan;

/**
 * 注册页面
 */
public class SignupSubmitActivity extends SignupBaseActivity {

    private Button signupButton;
    private TextView infoView;

    private void initViews() {
        signupButton = findViewById(R.id.signup_btn);
        infoView = findViewById(R.id.info_tv);

        signupButton.setBackground(DrawableFactory.createGreenButtonBackground());

        signupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the preferences at tap time, so it sends whatever the email and password
                // steps last saved.
                submitSignup(getSavedEmail(), getSavedPassword());
            }
        });
        // LinkMovementMethod is what lets the clickable spans receive taps.
        infoView.setMovementMethod(LinkMovementMethod.getInstance());
        infoView.setText(buildAgreementText());
    }

    private SpannableStringBuilder buildAgreementText() {
        String content1 = getString(R.string.signup_submit_content_1);
        String content2 = getString(R.string.signup_submit_content_2);
        String content3 = getString(R.string.signup_submit_content_3);
        String content4 = getString(R.string.signup_submit_content_4);
        String content5 = getString(R.string.signup_submit_content_5);

        String content = content1 +
                content2 +
                content3 +
                content4 +
                content5;
        SpannableStringBuilder ssb = new SpannableStringBuilder(content);

        int foregroundColor = getResources().getColor(R.color.skin_content_foreground);
        // Each call passes a start offset and a piece's length. Example: piece lengths 5, 7, 3, 9
        // and 4 give a span at 5 of length 7 for the second piece and a span at 15 of length 9 for
        // the fourth.
        SpanUtils.setForegroundColor(ssb, content1.length(), content2.length(), foregroundColor);
        SpanUtils.setForegroundColor(ssb, content1.length() + content2.length() + content3.length(), content4.length(), foregroundColor);

        SpanUtils.setClickSpan(ssb, content1.length(), content2.length(), new UnderlineClickableSpan() {
            @Override
            public void onClick(View widget) {
                ActivityNavigator.openUseTerms(SignupSubmitActivity.this);
            }
        });

        SpanUtils.setClickSpan(ssb, content1.length() + content2.length() + content3.length(), content4.length(), new UnderlineClickableSpan() {
            @Override
            public void onClick(View widget) {
                ActivityNavigator.openVipTerms(SignupSubmitActivity.this);
            }
        });

        return ssb;
    }


    private void submitSignup(String email, String password) {
        SignupRequest request = new SignupRequest();
        request.setEmail(email);
        request.setPassword(password);
        request.setDeviceId(KeyboardUtils.getDeviceId(getApplicationContext()));
        // ActivityCallback is an inner class of SignupRequest, so it is created through the
        // request instance.
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int code, UserAccount account) {
                // A success code with a null account falls through to the generic failure toast.
                if (code == ResultCode.RC_OK && account != null) {
                    Analytics.logEvent(getApplicationContext(), "event_register");

                    getPreferenceManager().saveUserInfo(account);
                    getPreferenceManager().setLastLoginEmail(account.email);
                    // Removes the saved email and password once the account is stored.
                    clearSavedInput();

                    ActivityNavigator.openInit(SignupSubmitActivity.this, false);
                    finish();
                    sendBroadcast(new Intent("bravevex.lonicera.login"));
                    // Every SignupBaseActivity still registered finishes on this broadcast, which
                    // closes the email and password steps.
                    sendBroadcast(new Intent("bravevex.lonicera.signup.done"));
                } else if (code == ResultCode.RC_USER_REGISTERED) {
                    showToastRes(R.string.signup_error_registered);
                } else if (code == ResultCode.RC_USER_LIMIT_REGISTER) {
                    showToastRes(R.string.signup_error_register_limit);
                } else {
                    showToastRes(R.string.signup_error_failed);
                }
            }
        });
        // Shown before the request runs; onFinish dismisses it.
        showLoadingDialogRes(R.string.signup_doing);
        TaskExecutor.execute(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_submit);
        initViews();
    }
}
