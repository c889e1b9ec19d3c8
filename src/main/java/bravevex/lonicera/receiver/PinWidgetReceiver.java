/*
 * Stores a widget's configuration when a broadcast carries both a widget id and a JSON string. The
 * JSON is parsed into a WidgetConfig and saved in the preferences under that id.
 */
package bravevex.lonicera.receiver;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import bravevex.lonicera.smallwidget.WidgetConfig;

import org.json.JSONException;
import org.json.JSONObject;

import bravevex.lonicera.LoniceraApplication;

public class PinWidgetReceiver extends BaseBroadcastReceiver {
    @Override
    public void handleIntent(Context context, Intent intent) {
        int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        String widgetData = intent.getStringExtra("widgetData");
        // Both extras are required; a missing id (INVALID_APPWIDGET_ID) or an empty or missing
        // JSON string means nothing is saved.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && !TextUtils.isEmpty(widgetData)) {
            WidgetConfig entity;
            try {
                entity = new WidgetConfig(context, new JSONObject(widgetData));
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            LoniceraApplication.from(context).getPreferences().setWidgetConfig(appWidgetId, entity);
        }
    }
}
