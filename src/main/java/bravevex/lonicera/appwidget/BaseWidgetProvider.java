/*
 * Base provider for the app's widgets. It removes stored configs when widgets are deleted and
 * delivers every broadcast through a context set to the app's chosen language. It also offers
 * shared helpers to style a widget root from its config and to check whether an id belongs to the
 * running provider class. The three slot arrays hold the container, name and amount view ids of
 * the data layouts, matched by index.
 */
package bravevex.lonicera.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.TypedValue;
import android.widget.RemoteViews;

import bravevex.lonicera.R;
import bravevex.lonicera.settings.AppSettings;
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
        super.onDeleted(context, appWidgetIds);

        // A null or empty id array ends here with nothing removed.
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
        // Wrapping before super.onReceive means the update and delete callbacks it dispatches
        // resolve strings in the app language rather than the system one.
        Context languageContext = LocaleUtils2.wrapContext(context, AppSettings.getInstance(context).getAppLanguage().getLocale());
        super.onReceive(languageContext, intent);
    }

    /**
     * Whether the id is of a widget of this provider, which alone is drawn in its layout.
     */
    boolean isOwnWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // getClass gives the runtime subclass, so only ids registered to that concrete provider
        // match.
        for (int id : appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()))) {
            if (id == appWidgetId) {
                return true;
            }
        }
        return false;
    }

    /**
     * 数据部件布局中各槽位的视图id：容器、名称、金额
     */
    static final int[] SLOT_IDS = {R.id.layout0, R.id.layout1, R.id.layout2};
    static final int[] NAME_IDS = {R.id.name0_tv, R.id.name1_tv, R.id.name2_tv};
    static final int[] AMOUNT_IDS = {R.id.amount0_tv, R.id.amount1_tv, R.id.amount2_tv};

    /**
     * 按部件的配置画背景：皮肤的背景色、透明度和圆角
     */
    static void applyStyle(Context context, RemoteViews views, AppWidgetConfig config) {
        int background = context.getResources().getColor(ThemeUtils.getThemedResourceId(context, R.color.skin_content_background, config.style));
        // The colour is set through RemoteViews by method name, as the skin's content background
        // with the config alpha applied.
        views.setInt(R.id.widget_root, "setBackgroundColor", ColorUtils.withAlpha(background, config.getAlpha()));
        // setViewOutlinePreferredRadius exists only from API 31, so on older systems no corner
        // radius is set here.
        if (Build.VERSION.SDK_INT >= 31) {
            views.setViewOutlinePreferredRadius(R.id.widget_root, config.radius, TypedValue.COMPLEX_UNIT_PX);
        }
    }
}
