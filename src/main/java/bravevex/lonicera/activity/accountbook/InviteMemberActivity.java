/*
 * Sends an invitation for the typed email to the account book whose id arrives as the bookId
 * extra, and reports the server's result code as a toast. The email is trimmed and checked locally
 * first, so an invalid address never reaches the network. The request carries the saved user id
 * and token. A wait dialog covers the call and is hidden in onFinish. Only a success closes the
 * page; any other code leaves the form open for another try.
 */
package bravevex.lonicera.activity.accountbook;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.network.book.InviteMemberRequest;
import bravevex.lonicera.util.InputValidator;

/**
 * 邀请成员: invites a user, named by email, into the account book given as "bookId".
 */
public class InviteMemberActivity extends TitleActivity {
    private EditText emailEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountbook_invite_member);
        setTitle(R.string.accountbook_invite);
        setMoreEnabled(false);
        emailEt = findViewById(R.id.email_et);
        Button okBtn = findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invite(emailEt.getText().toString().trim());
            }
        });
    }

    private void invite(String email) {
        // An invalid address shows the email hint and sends nothing.
        if (!InputValidator.isValidEmail(email)) {
            showToastRes(R.string.login_input_email_hint);
            return;
        }
        InviteMemberRequest request = new InviteMemberRequest();
        request.setUserId(getPreferenceManager().getUserId());
        request.setToken(getPreferenceManager().getUserToken());
        request.setBookId(getIntent().getStringExtra("bookId"));
        request.setEmail(email);
        // onSuccess maps each result code to a message. The literal 8402 gets the book-not-exists
        // message, and unlisted codes fall to the unknown-error message.
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, Void result) {
                if (code == ResultCode.RC_OK) {
                    showToastRes(R.string.accountbook_invite_sent);
                    finish();
                } else if (code == ResultCode.RC_USER_UNREGISTERED) {
                    showToastRes(R.string.accountbook_invite_unregistered);
                } else if (code == 8402) {
                    showToastRes(R.string.accountbook_not_exists);
                } else if (code == ResultCode.RC_NOT_ALLOWED) {
                    showToastRes(R.string.app_not_allowed);
                } else {
                    showToastRes(R.string.com_unknown_error);
                }
            }
        });
        // The wait dialog is shown just before the request starts. onFinish closes it.
        showWaitDialog();
        TaskExecutor.execute(request);
    }
}
