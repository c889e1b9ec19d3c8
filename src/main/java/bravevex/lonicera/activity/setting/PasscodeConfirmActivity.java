/*
 * Second step of setting a passcode: the user retypes the value carried in the "passcode" extra. A
 * match saves the converted passcode and enables the lock. A mismatch restarts PasscodeSetActivity
 * with the no-match text, so both entries are asked for again.
 */
package bravevex.lonicera.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import bravevex.lonicera.AppNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.core.PasscodeEncrypter;

/**
 * 确认密码界面
 */
public class PasscodeConfirmActivity extends PasscodeBaseActivity {

    /**
     * 之前输入的密码
     */
    private String expectedPasscode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readPasscodeFromIntent();
        showPrompt();
    }

    @Override
    public void onInputComplete(String passcode) {
        if (!passcode.equals(expectedPasscode)) {
            AppNavigator.startPasscodeSet(this, getString(R.string.setting_passcode_no_match));
        } else {
            PasscodeEncrypter encrypter = new PasscodeEncrypter();
            String encryptedPasscode = encrypter.convert(passcode);
            // The converted form is what gets stored, and PasscodeEnterActivity passes it through
            // the same convert call before comparing.
            getPreferences().setPasscode(encryptedPasscode);
            getPreferences().setPasscodeEnabled(true);
        }
        finish();
    }

    private void readPasscodeFromIntent() {
        Intent data = getIntent();
        expectedPasscode = data.getStringExtra("passcode");
    }

    private void showPrompt() {
        promptTv.setText(getString(R.string.setting_passcode_confirm_prompt));
        messageTv.setVisibility(View.INVISIBLE);
    }

}
