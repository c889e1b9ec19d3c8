package bravevex.lonicera.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.analytics.Analytics;

/**
 * 添加交易的快捷方式显示
 */
public class AddTransactionConfigActivity extends AbstractSelectDisplayDataActivity {
    /**
     * Shows the one stored item, or an empty list when none is stored.
     */
    @Override
    public List<AppWidgetItem> getDisplayItems() {
        List<AppWidgetItem> result = new ArrayList<AppWidgetItem>();
        AppWidgetItem item = getPreferences().getAddTransactionItem(getDatabase());
        if (item != null) {
            result.add(item);
        }
        return result;
    }

    @Override
    public boolean isSingleSelection() {
        return true;
    }

    /**
     * A minimum and maximum of one match isSingleSelection, since the widget shows exactly one
     * item.
     */
    @Override
    public int getMinSelection() {
        return 1;
    }

    @Override
    public int getMaxSelection() {
        return 1;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        AddTransactionWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void saveSelection(List<AppWidgetItem> items) {
        // The event is logged even when nothing is picked. A null or empty list leaves the stored
        // item unchanged, and only the first entry is saved.
        Analytics.onEvent(getApplicationContext(), null, getString(R.string.appwidget_add_transaction));
        if (items == null || items.isEmpty()) {
            return;
        }

        getPreferences().setAddTransactionItem(items.get(0));
    }
}
