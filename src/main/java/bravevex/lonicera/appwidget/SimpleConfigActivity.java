package bravevex.lonicera.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * 单项数据小部件的配置界面，放置部件时由桌面打开
 */
public class SimpleConfigActivity extends AbstractSelectDisplayDataActivity {

    @Override
    public List<WidgetItem> getDataOptions() {
        return SimpleWidgetProvider.getDefaultItems();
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
        return SimpleWidgetProvider.SLOTS;
    }

    @Override
    public View buildPreview(AppWidgetConfig config) {
        return inflatePreview(config, SimpleWidgetProvider.LAYOUT, SimpleWidgetProvider.SLOTS);
    }

    @Override
    public void bindWidget(int appWidgetId, AppWidgetConfig config) {
        getPreferenceManager().saveAppWidgetConfig(config);
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        SimpleWidgetProvider.updateWidget(context, manager, appWidgetId);
    }

    @Override
    public int computeMaxRadius(AppWidgetConfig config) {
        return computePreviewRadius(config, SimpleWidgetProvider.LAYOUT, SimpleWidgetProvider.SLOTS);
    }
}
