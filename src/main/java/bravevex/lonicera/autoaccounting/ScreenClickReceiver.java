/*
 * Stops ScreenAccountingService when it receives the screen-click broadcast that the service's
 * foreground notification sends on tap.
 */
package bravevex.lonicera.autoaccounting;

import android.content.Context;
import android.content.Intent;

import bravevex.lonicera.receiver.BaseBroadcastReceiver;

/**
 * 通知栏横幅点击关闭当前服务。<br/>
 * 需要将这个Receiver在AndroidManifest.xml中注册才生效。<br/>
 */

public class ScreenClickReceiver extends BaseBroadcastReceiver {
    /**
     * 广播Action，点击关闭服务按钮
     */
    public static final String ACTION_SCREEN_CLICK = "bravevex.lonicera.intent.action.screen.click";

    @Override
    public void handleIntent(Context context, Intent intent) {
        // Null intents and intents with any other action are ignored.
        if (intent != null && ACTION_SCREEN_CLICK.equals(intent.getAction())) {
            Intent serviceIntent = new Intent(context, ScreenAccountingService.class);
            // Any exception from stopService is printed and swallowed, so the receiver never
            // crashes.
            try {
                context.stopService(serviceIntent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
