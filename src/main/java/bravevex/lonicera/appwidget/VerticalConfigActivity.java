package bravevex.lonicera.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * 竖排小部件的配置界面，放置部件时由桌面打开
 */
public class VerticalConfigActivity extends AbstractSelectDisplayDataActivity {

    @Override
    public List<WidgetItem> getDataOptions() {
        return VerticalWidgetProvider.getDefaultItems();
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
        return VerticalWidgetProvider.SLOTS;
    }

    @Override
    public View buildPreview(AppWidgetConfig config) {
        return inflatePreview(config, VerticalWidgetProvider.LAYOUT, VerticalWidgetProvider.SLOTS);
    }

    @Override
    public void bindWidget(int appWidgetId, AppWidgetConfig config) {
        getPreferenceManager().saveAppWidgetConfig(config);
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        VerticalWidgetProvider.updateWidget(context, manager, appWidgetId);
    }

    @Override
    public int computeMaxRadius(AppWidgetConfig config) {
        return computePreviewRadius(config, VerticalWidgetProvider.LAYOUT, VerticalWidgetProvider.SLOTS);
    }
}
