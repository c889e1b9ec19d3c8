package bravevex.lonicera.appwidget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.util.LocaleContextUtils;

/**
 * AppWidgetProvider基类
 *
 */
public class BaseWidgetProvider extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // A null or empty id array is a no-op. Otherwise the stored config of each removed widget
        // is dropped.
        super.onDeleted(context, appWidgetIds);

        if (appWidgetIds == null || appWidgetIds.length <= 0) {
            return;
        }

        AppSettings appSettings = AppSettings.getInstance(context);
        for (int i = 0; i < appWidgetIds.length; i++) {
            appSettings.removeAppWidgetConfig(appWidgetIds[i]);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts are handled with the app's chosen language rather than the system locale, so
        // the widget text follows the in-app setting.
        Context languageContext = LocaleContextUtils.createLocaleContext(context, AppSettings.getInstance(context).getAppLanguage().getLocale());
        super.onReceive(languageContext, intent);
    }
}
