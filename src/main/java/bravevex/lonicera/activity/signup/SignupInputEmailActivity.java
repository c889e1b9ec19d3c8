/*
 * First signup step, collecting the email address. initViews binds the views, prefills the field
 * with any saved email, shows a clear icon only while the field has text, and routes both the next
 * button and the keyboard's next action to submitEmail. submitEmail validates the trimmed input
 * and asks for confirmation on a ".con" ending, then proceedWithEmail saves the address and opens
 * the password step. onResume installs the keyboard listener that hides the info text while the
 * keyboard is up.
 */
package bravevex.lonicera.activity.signup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.util.InputValidator;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ime.KeyboardRecognizableLinearLayout;

/**
 * 注册，输入邮箱页面
 */
public class SignupInputEmailActivity extends SignupBaseActivity {
    private KeyboardRecognizableLinearLayout rootLayout;
    private TextView infoView;
    private ImageView clearView;
    private EditText emailInput;
    private Button nextButton;

    private void initViews() {
        rootLayout = findViewById(R.id.root_ll);
        infoView = findViewById(R.id.info_tv);
        clearView = findViewById(R.id.clear_iv);
        emailInput = findViewById(R.id.email_et);
        nextButton = findViewById(R.id.next_btn);

        nextButton.setBackground(DrawableFactory.createGreenButtonBackground());

        clearView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher below, which hides this icon.
                emailInput.setText(null);
            }
        });
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "a" shows the clear icon, and deleting it hides the icon again.
                if (s.length() <= 0) {
                    clearView.setVisibility(View.GONE);
                } else {
                    clearView.setVisibility(View.VISIBLE);
                }
            }
        });
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the next action submits and consumes the event; other actions return false
                // and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    submitEmail();
                    return true;
                }
                return false;
            }
        });
        // Because the watcher is attached first, restoring a saved email also sets the clear
        // icon's visibility.
        setTextWithCursorAtEnd(emailInput, getSavedEmail());
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });
    }

    private void submitEmail() {
        // An invalid address shows the hint toast and nothing is saved.
        if (!isEmailValid()) {
            showToastRes(R.string.signup_input_email_hint);
            return;
        }
        final String email = emailInput.getText().toString().trim();
        // 疑似把 .com 误写成 .con，先让用户确认
        if (email.endsWith(".con")) {
            showAlertDialog(R.string.signup_email_con_hint, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Continues only from the dialog's listener, so nothing is saved before the
                    // user confirms.
                    proceedWithEmail(email);
                }
            });
        } else {
            proceedWithEmail(email);
        }

    }

    private boolean isEmailValid() {
        final String email = emailInput.getText().toString().trim();
        return InputValidator.isValidEmail(email);
    }

    private void proceedWithEmail(String email) {
        saveEmail(email);
        // The listener is removed before the keyboard is hidden, so onKeyboardHidden does not
        // reveal the info text during the move to the next screen; onResume puts it back.
        rootLayout.setOnSoftKeyboardListener(null);
        KeyboardUtils.hideKeyboard(emailInput);
        ActivityNavigator.openSignupInputPassword(SignupInputEmailActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_input_email);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reinstalled on every resume because proceedWithEmail removes it; the setVisibility call
        // below resets the info text after returning.
        rootLayout.setOnSoftKeyboardListener(new KeyboardRecognizableLinearLayout.SoftKeyboardListener() {

            @Override
            public void onKeyboardShown() {
                infoView.setVisibility(View.GONE);

            }

            @Override
            public void onKeyboardHidden() {
                infoView.setVisibility(View.VISIBLE);
            }
        });
        infoView.setVisibility(View.VISIBLE);
    }
}
