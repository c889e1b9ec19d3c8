/*
 * Builds the logout confirmation dialog. Its confirm button logs the user out in preferences,
 * broadcasts a logout action and opens the login page; the cancel button is only given its label
 * here.
 */
package bravevex.lonicera.activity.setting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.View;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.widget.NoTitleConfirmDialog;

/**
 * 注销登录确认对话框
 *
 */
public class LogoutDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        NoTitleConfirmDialog dialog = new NoTitleConfirmDialog(getActivity());
        dialog.setMessage(getString(R.string.setting_logout_dialog_message));
        dialog.setCancelButton(getString(R.string.app_cancel));
        dialog.setDoneButton(getString(R.string.app_logout), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing runs when the fragment has no host activity or the host is finishing.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // The host must be a BaseActivity; any other activity type makes this cast throw.
                BaseActivity activity = (BaseActivity) getActivity();
                activity.getPrefs().logout();
                // Receivers of the "bravevex.lonicera.logout" action are told only after the prefs
                // logout has run.
                getActivity().sendBroadcast(new Intent("bravevex.lonicera.logout"));
                PageRouter.jumpToLogin(activity, null);
            }
        });
        return dialog;
    }

}
