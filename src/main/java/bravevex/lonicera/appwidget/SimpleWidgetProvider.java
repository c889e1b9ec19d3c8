package bravevex.lonicera.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import java.util.Collections;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.settings.AppSettings;

/**
 * 单项数据的桌面小部件（最多 1 项）
 */
public class SimpleWidgetProvider extends BaseWidgetProvider {
    static final int LAYOUT = R.layout.appwidget_simple;
    static final int SLOTS = 1;

    /**
     * 未配置时显示的数据项
     */
    static List<WidgetItem> getDefaultItems() {
        return Collections.singletonList(AppSettings.todayExpenseWidget);
    }

    /**
     * 更新所有实例，例如语言或皮肤改变之后
     */
    public static void update(Context context) {
        updateAll(context, SimpleWidgetProvider.class, LAYOUT, SLOTS, getDefaultItems());
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        updateWidget(context, appWidgetManager, appWidgetId, LAYOUT, SLOTS, getDefaultItems());
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
