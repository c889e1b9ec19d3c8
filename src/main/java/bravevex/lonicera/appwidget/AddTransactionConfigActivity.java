/*
 * Configuration hooks for the add-transaction widget. The only data option is today's expense,
 * exactly one must be chosen, and the preview is the add-transaction layout with one name and one
 * amount slot. On binding, an analytics event is logged first, and the config is saved only when
 * it holds at least one item. AddTransactionWidgetProvider then draws from that saved config.
 */
package bravevex.lonicera.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;

import java.util.Collections;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.settings.AppSettings;

/**
 * 添加交易的快捷方式显示
 */
public class AddTransactionConfigActivity extends AbstractSelectDisplayDataActivity {
    @Override
    public List<WidgetItem> getDataOptions() {
        return Collections.singletonList(AppSettings.todayExpenseWidget);
    }

    @Override
    public boolean isSingleSelect() {
        return true;
    }

    @Override
    public int getMinSelect() {
        return 1;
    }

    @Override
    public int getMaxSelect() {
        return 1;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        AddTransactionWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public View buildPreview(AppWidgetConfig config) {
        return inflatePreview(config, R.layout.appwidget_layout_add_transaction, new int[]{R.id.amount_ll}, new int[]{R.id.name_tv}, new int[]{R.id.amount_tv});
    }

    @Override
    public int computeMaxRadius(AppWidgetConfig config) {
        // A fresh preview is inflated on every call just to measure its radius.
        return computePreviewRadius(buildPreview(config));
    }

    @Override
    public void bindWidget(int appWidgetId, AppWidgetConfig config) {
        List<WidgetItem> items = config.items;
        Analytics.onEvent(getApplicationContext(), null, getString(R.string.appwidget_add_transaction));
        if (items == null || items.isEmpty()) {
            return;
        }

        getPreferenceManager().saveAppWidgetConfig(config);
    }
}
