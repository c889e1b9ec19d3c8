/*
 * Verification screen that only reports a result: a correct passcode sets RESULT_OK and finishes,
 * while a wrong one clears the input and shows an error. Unlike PasscodeEnterActivity, it makes no
 * unlock callbacks and sends no close broadcast, so leaving by Back returns without RESULT_OK.
 * SecurityActivity uses it to gate turning the lock off and changing the passcode.
 */
package bravevex.lonicera.activity.setting;

import android.os.Bundle;
import android.view.View;

import bravevex.lonicera.R;
import bravevex.lonicera.core.PasscodeEncrypter;

/**
 * 解锁界面，解锁成功后返回结果
 */
public class PasscodeEnterForResultActivity extends PasscodeBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNothing();
        showPrompt();
    }

    private void initNothing() {
    }

    @Override
    public void onInputComplete(String passcode) {
        String encryptedPasscode = getPreferences().getPasscode();
        PasscodeEncrypter encrypter = new PasscodeEncrypter();
        String storedPasscode = encrypter.convert(encryptedPasscode);
        if (!passcode.equals(storedPasscode)) {
            messageTv.setVisibility(View.VISIBLE);
            inputTv.setText(null);
            messageTv.setText(getString(R.string.setting_passcode_no_correct));
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void showPrompt() {
        promptTv.setText(getString(R.string.setting_passcode_enter_prompt));
        messageTv.setVisibility(View.INVISIBLE);
    }
}
