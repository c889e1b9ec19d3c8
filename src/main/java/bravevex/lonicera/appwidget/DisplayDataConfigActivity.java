package bravevex.lonicera.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.analytics.Analytics;

/**
 * AppWidget显示数据配置界面
 */
public class DisplayDataConfigActivity extends AbstractSelectDisplayDataActivity {
    @Override
    public List<AppWidgetItem> getDisplayItems() {
        return getPreferences().getDisplayDataItems(getDatabase());
    }

    @Override
    public boolean isSingleSelection() {
        return false;
    }

    /**
     * One to three items, matching the three slots the display widget draws.
     */
    @Override
    public int getMinSelection() {
        return 1;
    }

    @Override
    public int getMaxSelection() {
        return 3;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        DisplayDataWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void saveSelection(List<AppWidgetItem> items) {
        // The event is logged even on an empty pick. A null or empty list keeps the stored items.
        Analytics.onEvent(getApplicationContext(), null, getString(R.string.appwidget_display_data));
        if (items == null || items.isEmpty()) {
            return;
        }

        getPreferences().setDisplayDataItems(items);
    }
}
