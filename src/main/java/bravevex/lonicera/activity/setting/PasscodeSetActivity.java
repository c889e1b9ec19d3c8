/*
 * First step of setting a passcode: the typed value is passed to the confirm screen, and this
 * screen finishes so the confirm screen replaces it. The optional "message" extra carries text to
 * show with the input, such as the no-match notice PasscodeConfirmActivity sends when the two
 * entries differ.
 */
package bravevex.lonicera.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import bravevex.lonicera.AppNavigator;
import bravevex.lonicera.R;

/**
 * 设置密码界面
 */
public class PasscodeSetActivity extends PasscodeBaseActivity {

    /**
     * Intent extra key
     */
    public static final String MESSAGE_EXTRA_KEY = "message";

    private String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readMessageFromIntent();
        showPromptAndMessage();
    }

    @Override
    public void onInputComplete(String passcode) {
        AppNavigator.startPasscodeConfirm(this, passcode);
        finish();
    }

    private void readMessageFromIntent() {
        Intent data = getIntent();
        message = data.getStringExtra(MESSAGE_EXTRA_KEY);
    }

    private void showPromptAndMessage() {
        promptTv.setText(getString(R.string.setting_passcode_set_prompt));
        // A null or empty extra leaves the message line invisible.
        if (!TextUtils.isEmpty(message)) {
            messageTv.setVisibility(View.VISIBLE);
            messageTv.setText(message);
        } else {
            messageTv.setVisibility(View.INVISIBLE);
        }
    }

}
