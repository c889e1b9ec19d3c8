/*
 * Handles the server reply to an apply request from the detail screen. It dismisses the wait
 * dialog when the request finishes and maps each result code to an action or a toast.
 */
package bravevex.lonicera.appactivity;


import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.R;
import android.text.TextUtils;

import bravevex.lonicera.activity.BaseActivity;

import bravevex.lonicera.net.ApiRequest;
import bravevex.lonicera.utils.ClipboardUtils;
import bravevex.lonicera.util.BrowserUtils;

public class ApplyCallback extends ApiRequest.ActivityCallback {
    public final AppActivityDetailActivity owner;

    public ApplyCallback(AppActivityDetailActivity owner, ApplyActivityRequest request, BaseActivity host) {
        // ActivityCallback is an inner class of ApiRequest, so this qualified super call ties the
        // callback to the given request instance.
        request.super(host);
        this.owner = owner;
    }

    @Override
    public void onFinish() {
        owner.dismissWaitDialog();
    }

    @Override
    public void onSuccess(int resultCode, Object result) {
        onApplyResult(resultCode, (ApplyResult) result);
    }

    public void onApplyResult(int resultCode, ApplyResult result) {
        if (resultCode == ResultCode.RC_OK && result != null) {
            // On success, LINK activities open their url in a browser. Other types copy a
            // non-empty card number to the clipboard and show it in a dialog. With no card number,
            // nothing is shown.
            if (owner.activityItem.type == AppActivityItem.Type.LINK) {
                BrowserUtils.openUrl(owner, owner.activityItem.url);
            } else if (!TextUtils.isEmpty(result.cardNumber)) {
                ClipboardUtils.setText(owner, result.cardNumber);
                owner.showMessageDialog(owner.getString(R.string.apply_success), owner.getString(R.string.gift_card_number, result.cardNumber));
            }
        } else if (resultCode == ResultCode.RC_NOT_ALLOWED) {
            owner.showToastRes(R.string.app_activity_applied);
        } else if (resultCode == 201) {
            owner.showToastRes(R.string.app_activity_full);
        } else if (resultCode == 470) {
            owner.showToastRes(R.string.backup_not_supported);
        } else {
            owner.showToastRes(R.string.app_activity_apply_failed);
        }

    }
}
