package bravevex.lonicera.appactivity;


import bravevex.lonicera.R;
import android.text.TextUtils;

import bravevex.lonicera.activity.BaseActivity;

import unnamed.ApiRequest;
import unnamed.ApplyActivityRequest;
import unnamed.ClipboardUtils;
import unnamed.LinkUtils;

/**
 * Turns the apply response into navigation, a clipboard copy or a toast for the detail screen.
 */
public class ApplyCallback extends ApiRequest.Callback {
    public final AppActivityDetailActivity owner;

    public ApplyCallback(AppActivityDetailActivity owner, ApplyActivityRequest request, BaseActivity host) {
        // Callback is an inner class of ApiRequest, so this qualified call binds it to this
        // request instance.
        request.super(host);
        this.owner = owner;
    }

    @Override
    public void onComplete() {
        owner.hideLoading();
    }

    @Override
    public void onResponse(int statusCode, Object result) {
        onApplyResult(statusCode, (ApplyResult) result);
    }

    public void onApplyResult(int statusCode, ApplyResult result) {
        // On success a LINK activity opens its url. Otherwise a card number, only when non-empty,
        // is copied and shown. A success with neither shows nothing.
        if (statusCode == 200 && result != null) {
            if (owner.activityItem.type == AppActivityItem.Type.LINK) {
                LinkUtils.open(owner, owner.activityItem.url);
            } else if (!TextUtils.isEmpty(result.cardNumber)) {
                ClipboardUtils.copy(owner, null, result.cardNumber);
                owner.showMessageDialog(owner.getString(R.string.apply_success), owner.getString(R.string.gift_card_number, result.cardNumber));
            }
        } else if (statusCode == 403) {
            owner.showToast(R.string.app_activity_applied);
        } else if (statusCode == 201) {
            owner.showToast(R.string.app_activity_full);
        } else if (statusCode == 470) {
            owner.showToast(R.string.backup_not_supported);
        } else {
            owner.showToast(R.string.app_activity_apply_failed);
        }

    }
}
