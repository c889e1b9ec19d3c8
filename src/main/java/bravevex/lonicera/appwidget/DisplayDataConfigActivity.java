/*
 * Configuration hooks for the display-data widget. Every type in AppSettings.widgetTypes is
 * offered, and one to three may be picked. The preview uses the same slot, name and amount id
 * arrays as the provider. Binding logs an analytics event and saves the config only when it holds
 * at least one item.
 */
package bravevex.lonicera.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.settings.AppSettings;

/**
 * AppWidget显示数据配置界面
 */
public class DisplayDataConfigActivity extends AbstractSelectDisplayDataActivity {
    @Override
    public List<WidgetItem> getDataOptions() {
        return Arrays.asList(AppSettings.widgetTypes);
    }

    @Override
    public boolean isSingleSelect() {
        return false;
    }

    @Override
    public int getMinSelect() {
        return 1;
    }

    @Override
    public int getMaxSelect() {
        // The limit of 3 matches the three rows DisplayDataWidgetProvider fills; a fourth item
        // would not be drawn.
        return 3;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        DisplayDataWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public View buildPreview(AppWidgetConfig config) {
        return inflatePreview(config, R.layout.appwidget_layout_display_data, BaseWidgetProvider.SLOT_IDS, BaseWidgetProvider.NAME_IDS, BaseWidgetProvider.AMOUNT_IDS);
    }

    @Override
    public int computeMaxRadius(AppWidgetConfig config) {
        return computePreviewRadius(buildPreview(config));
    }

    @Override
    public void bindWidget(int appWidgetId, AppWidgetConfig config) {
        List<WidgetItem> items = config.items;
        Analytics.onEvent(getApplicationContext(), null, getString(R.string.appwidget_display_data));
        if (items == null || items.isEmpty()) {
            return;
        }

        getPreferenceManager().saveAppWidgetConfig(config);
    }
}
