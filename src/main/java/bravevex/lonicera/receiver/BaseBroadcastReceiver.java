/*
 * Wraps every received context with the locale of the app's chosen language before handing it to
 * the subclass. Strings a subclass loads then follow that setting rather than the system one.
 */
package bravevex.lonicera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.util.LocaleUtils2;

/**
 * 广播接收器基础类，对Context进行国际化处理
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppSettings appSettings = AppSettings.getInstance(context);
        Context baseContext = LocaleUtils2.wrapContext(context, appSettings.getAppLanguage().getLocale());
        handleIntent(baseContext, intent);
    }

    public abstract void handleIntent(Context context, Intent intent);

}
