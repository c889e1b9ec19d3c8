package bravevex.lonicera.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.theme.ThemeMode;
import bravevex.lonicera.theme.ThemeUtils;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.LocaleUtils2;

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
        Context languageContext = LocaleUtils2.wrapContext(context, AppSettings.getInstance(context).getAppLanguage().getLocale());
        super.onReceive(languageContext, intent);
    }

    /**
     * 部件布局中各槽位的视图id：容器、名称、金额
     */
    static final int[] SLOT_IDS = {R.id.layout0, R.id.layout1, R.id.layout2};
    static final int[] NAME_IDS = {R.id.name0_tv, R.id.name1_tv, R.id.name2_tv};
    static final int[] AMOUNT_IDS = {R.id.amount0_tv, R.id.amount1_tv, R.id.amount2_tv};

    /**
     * 重绘某个提供者的所有部件实例
     */
    static void updateAll(Context context, Class<? extends BaseWidgetProvider> provider, int layoutId, int slots, List<WidgetItem> defaults) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
        for (int i = 0; ids != null && i < ids.length; i++) {
            updateWidget(context, manager, ids[i], layoutId, slots, defaults);
        }
    }

    /**
     * 按部件保存的配置（没有配置时用默认项）重绘它：背景按皮肤、透明度和圆角，每个槽位显示一项的名称和金额，
     * 点击打开该项对应的页面，多出的槽位隐藏
     */
    static void updateWidget(Context context, AppWidgetManager manager, int appWidgetId, int layoutId, int slots, List<WidgetItem> defaults) {
        AppWidgetConfig config = AppSettings.getInstance(context).loadAppWidgetConfig(LoniceraApplication.from(context).getDatabase(), appWidgetId);
        if (config == null) {
            config = new AppWidgetConfig(defaults);
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        int background = context.getResources().getColor(ThemeUtils.getThemedResourceId(context, R.color.skin_content_background, config.style));
        views.setInt(R.id.widget_root, "setBackgroundColor", ColorUtils.withAlpha(background, config.getAlpha()));
        if (Build.VERSION.SDK_INT >= 31) {
            views.setViewOutlinePreferredRadius(R.id.widget_root, config.radius, TypedValue.COMPLEX_UNIT_PX);
        }
        int count = config.items == null ? 0 : config.items.size();
        for (int i = 0; i < slots; i++) {
            if (i >= count) {
                views.setViewVisibility(SLOT_IDS[i], View.GONE);
                continue;
            }
            WidgetItem item = config.items.get(i);
            views.setViewVisibility(SLOT_IDS[i], View.VISIBLE);
            views.setTextViewText(NAME_IDS[i], item.getTitle(context));
            views.setTextColor(NAME_IDS[i], context.getResources().getColor(
                    ThemeUtils.getThemedResourceId(context, R.color.skin_content_foreground_secondary, config.style)));
            // getFormattedAmount also stores the amount that picks the colour.
            views.setTextViewText(AMOUNT_IDS[i], item.getFormattedAmount(context));
            views.setTextColor(AMOUNT_IDS[i], getAmountColor(context, item, config.style));
            views.setOnClickPendingIntent(SLOT_IDS[i], item.createPendingIntent(context));
        }
        manager.updateAppWidget(appWidgetId, views);
    }

    /**
     * 转账为天蓝色，支出为前景色，其余金额大于零时为绿色、否则为前景色（前景色随皮肤）
     */
    static int getAmountColor(Context context, WidgetItem item, ThemeMode style) {
        int foreground = context.getResources().getColor(ThemeUtils.getThemedResourceId(context, R.color.skin_content_foreground, style));
        if (item.type == AppWidgetType.TODAY_TRANSFER || item.type == AppWidgetType.WEEK_TRANSFER || item.type == AppWidgetType.MONTH_TRANSFER) {
            return context.getResources().getColor(R.color.sky_blue);
        }
        if (item.type == AppWidgetType.TODAY_EXPENSE || item.type == AppWidgetType.WEEK_EXPENSE || item.type == AppWidgetType.MONTH_EXPENSE) {
            return foreground;
        }
        return item.amount > 0 ? context.getResources().getColor(R.color.green) : foreground;
    }
}
