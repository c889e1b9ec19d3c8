/*
 * Handles a tap on the automatic accounting notification: it turns the stored automatic accounting
 * preference off and then lets AutoAccountingHelper handle the click.
 */
package bravevex.lonicera.autoaccounting;

import android.content.Context;
import android.content.Intent;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.receiver.BaseBroadcastReceiver;


/**
 * 针对通知响应
 */
public class AutoClickReceiver extends BaseBroadcastReceiver {

    /**
     * action：自动记账 - 响应通知点击
     */
    public static final String ACTION_AUTO_CLICK = "bravevex.lonicera.intent.action.auto.click";

    @Override
    public void handleIntent(Context context, Intent intent) {
        if (intent == null || !ACTION_AUTO_CLICK.equals(intent.getAction())) {
            return;
        }
        // The preference is written first, so the helper runs with it already off.
        LoniceraApplication.getInstance().getPreferences().setAutoAccountingEnabled(false);
        AutoAccountingHelper.handleAutoClick(context);
    }
}
