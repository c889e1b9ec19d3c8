/*
 * Shows the account's login sessions as an option list and lets the user sign out any session
 * other than the current one. On create it fetches the sessions with the stored user id and token,
 * fills the shared sessions list and calls onPageRefresh. loadOptions sorts that list and turns
 * each entry into an option row. Tapping a non-current row opens a confirm dialog, and confirming
 * sends a logout request for that session's token, removing it from the list on success. The
 * current device is recognised by comparing each session token with the stored user token.
 */
package bravevex.lonicera.activity.accountmanagement;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.Task;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.setting.AbstractOptionActivity;
import bravevex.lonicera.model.LoginSession;
import bravevex.lonicera.network.account.LoginSessionsRequest;
import bravevex.lonicera.network.account.LogoutSessionRequest;
import bravevex.lonicera.util.LongUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 登录会话管理界面
 *
 */
public class LoginSessionActivity extends AbstractOptionActivity {

    /**
     * At most one confirm dialog is held here; it is replaced on each row tap and released in
     * onDestroy.
     */
    private ConfirmDialog sessionDialog;

    //登录会话列表
    List<LoginSession> sessions = new ArrayList<>();

    private void showLogoutDialog(final LoginSession session) {
        // Dismissing the previous dialog first keeps repeated taps from stacking dialogs on
        // screen.
        if (sessionDialog != null) {
            sessionDialog.dismiss();
        }
        sessionDialog = new ConfirmDialog(this);
        sessionDialog.setTitle(R.string.account_management_logout_session);
        sessionDialog.setMessage(getString(R.string.account_management_logout_session_hint, session.getDeviceName(getApplicationContext())));
        sessionDialog.setCancelButton(getString(R.string.app_cancel));
        sessionDialog.setDoneButton(getString(R.string.account_management_logout_session), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The confirm dialog is closed before the request starts, so only the wait dialog
                // remains visible during the logout.
                sessionDialog.dismiss();
                logoutSession(session);
            }
        });
        sessionDialog.show();
    }

    private void initViews() {
        LoginSessionsRequest request = new LoginSessionsRequest();
        request.setUserId(getPreferenceManager().getUserId());
        request.setToken(getPreferenceManager().getUserToken());
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, List<LoginSession> response) {
                // The list is replaced only on RC_OK with a non-empty body; a failure or an empty
                // result leaves the existing list in place and shows no message.
                if (code == ResultCode.RC_OK && response != null && !response.isEmpty()) {
                    sessions.clear();
                    sessions.addAll(response);
                    onPageRefresh();
                }
            }
        });
        showWaitDialog();
        TaskExecutor.execute((Task) request);
    }

    @SuppressWarnings("ConstantConditions")
    private void logoutSession(final LoginSession session) {
        LogoutSessionRequest request = new LogoutSessionRequest();
        request.setUserId(getPreferenceManager().getUserId());
        request.setToken(getPreferenceManager().getUserToken());
        // The session's own token names which session to end, while setToken above carries the
        // current user's stored token.
        request.setSessionToken(session.token);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, Void response) {
                if (code == ResultCode.RC_OK) {
                    // Removal finds the same LoginSession object that was captured when its row
                    // was built in loadOptions.
                    sessions.remove(session);
                    onPageRefresh();
                    showToast(getString(R.string.account_management_logout_session_success, session.getDeviceName(getApplicationContext())));
                }
            }
        });
        showWaitDialog();
        TaskExecutor.execute((Task) request);
    }

    @Override
    public String getOptionTitle() {
        return getString(R.string.account_management_login_session);
    }

    @Override
    public void loadOptions() {
        // With no sessions no rows are added, so the page shows only what the base class provides.
        if (sessions == null || sessions.isEmpty()) {
            return;
        }

        final String currentToken = getPreferenceManager().getUserToken();
        // The current session sorts first; the rest go newest first because compareLongs is
        // negated. For example, createTimes 100, 300 and 200 come out as 300, 200, 100 after the
        // current session.
        Collections.sort(sessions, new Comparator<LoginSession>() {
            @Override
            public int compare(LoginSession o1, LoginSession o2) {
                if (o1.token.equals(currentToken)) {
                    return -1;
                }
                if (o2.token.equals(currentToken)) {
                    return 1;
                }

                return -LongUtils.compareLongs(o1.createTime, o2.createTime);
            }
        });

        for (int i = 0; i < sessions.size(); i++) {
            final LoginSession session = sessions.get(i);
            String sessionName = session.getDeviceName(getApplicationContext());
            // The current row gets a local-device suffix and its click is ignored below, so it
            // cannot be signed out from this screen.
            final boolean isCurrent = session.token.equals(currentToken);
            if (isCurrent) {
                sessionName = sessionName + " (" + getString(R.string.account_management_login_session_local) + ")";
            }
            OptionItem option = new OptionItem(sessionName,
                    MoneyFormatter.formatTime(getApplicationContext(), session.createTime), false, false, new OptionClickListener() {
                @Override
                public void onItemClick(View view, OptionItem option) {
                    if (isCurrent) {
                        return;
                    }
                    showLogoutDialog(session);
                }
            });
            options.add(option);
        }
    }

    @Override
    protected String getFooterHint() {
        return getString(R.string.account_management_login_session_vip_hint);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissed and cleared so the dialog does not outlive the activity.
        if (sessionDialog != null) {
            sessionDialog.dismiss();
            sessionDialog = null;
        }
    }
}
