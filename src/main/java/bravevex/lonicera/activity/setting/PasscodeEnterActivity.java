/*
 * Lock screen that cannot be skipped. Only a correct passcode ends it with RESULT_OK and
 * AppUtils.onUnlocked. Leaving any other way, by Back or by being destroyed, calls
 * AppUtils.onUnlockCanceled and sends the "bravevex.lonicera.close" broadcast. The unlocked and
 * canceled flags keep onDestroy from reporting the same exit a second time.
 */
package bravevex.lonicera.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import bravevex.lonicera.R;
import bravevex.lonicera.core.PasscodeEncrypter;
import bravevex.lonicera.util.AppUtils;

/**
 * 解锁界面
 */
public class PasscodeEnterActivity extends PasscodeBaseActivity {
    /**
     * 是否已经成功解锁了
     */
    private boolean unlocked = false;
    /**
     * Back has already reported the cancel, so onDestroy does not report it again.
     */
    private boolean canceled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPrompt();
    }

    @Override
    public boolean canSkip() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onInputComplete(String passcode) {
        String encryptedPasscode = getPreferences().getPasscode();
        PasscodeEncrypter encrypter = new PasscodeEncrypter();
        // The stored value is passed through the same convert call used when saving, and the
        // result is compared with the typed input.
        String storedPasscode = encrypter.convert(encryptedPasscode);
        if (!passcode.equals(storedPasscode)) {
            // A wrong entry clears the input and shows the error, but the screen stays open for
            // another try.
            unlocked = false;
            messageTv.setVisibility(View.VISIBLE);
            inputTv.setText(null);
            messageTv.setText(getString(R.string.setting_passcode_no_correct));
        } else {
            // Set before finish so that onDestroy sees the unlock and sends no close broadcast.
            unlocked = true;
            setResult(RESULT_OK);
            AppUtils.onUnlocked();
            finish();
        }
    }

    private void showPrompt() {
        promptTv.setText(getString(R.string.setting_passcode_enter_prompt));
        messageTv.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        AppUtils.onUnlockCanceled();
        sendCloseBroadcast(getApplicationContext());
        canceled = true;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Leaving without a correct passcode counts as canceled and sends the close broadcast,
        // unless Back has reported it already or the screen is only recreated for a rotation.
        if (!unlocked && !canceled && !isChangingConfigurations()) {
            AppUtils.onUnlockCanceled();
            sendCloseBroadcast(getApplicationContext());
        }
        super.onDestroy();
    }

    private final void sendCloseBroadcast(Context context) {
        Intent intent = new Intent("bravevex.lonicera.close");
        context.sendBroadcast(intent);
    }
}
