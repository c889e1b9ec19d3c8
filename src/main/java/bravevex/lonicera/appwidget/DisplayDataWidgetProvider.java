/*
 * Home screen widget showing up to three chosen amounts under the current account book's name,
 * plus an add button. updateWidget loads the widget's saved config, fills one row per item in
 * order, hides unused rows with their dividers, then pushes the views. updateAll redraws every
 * instance of this provider, and onUpdate redraws the ids the system passes in.
 */
package bravevex.lonicera.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;
import java.util.Random;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.calculator.CalculatorActivity;

/**
 * 显示选中数据的Widget
 */
public class DisplayDataWidgetProvider extends BaseWidgetProvider {
    /**
     * 更新所有的小部件实例
     */
    public static void updateAll(Context context) {
        ComponentName thisWidget = new ComponentName(context,
                DisplayDataWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // An empty or null id list means no widget of this kind is placed.
        if (allWidgetIds != null && allWidgetIds.length > 0) {
            for (int i = 0; i < allWidgetIds.length; ++i) {
                int appWidgetId = allWidgetIds[i];
                updateWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        LoniceraApplication app;
        try {
            // A failing cast falls back to the shared application instance.
            app = (LoniceraApplication) context.getApplicationContext();
        } catch (Throwable e) {
            app = LoniceraApplication.getInstance();
        }

        AppWidgetConfig config = app.getPreferences().loadAppWidgetConfig(app.getDatabase(), appWidgetId);
        List<WidgetItem> selectWidgetItems = config != null ? config.items : null;
        // No config or an empty selection leaves the widget's current views in place.
        if (selectWidgetItems == null || selectWidgetItems.isEmpty()) {
            return;
        }

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.appwidget_layout_display_data);
        applyStyle(context, views, config);

        Intent addTransactionIntent = new Intent(context, CalculatorActivity.class);
        addTransactionIntent.putExtra("hasNextStep", true);
        addTransactionIntent.putExtra("isNeedGuard", false);
        addTransactionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The random request code keeps this PendingIntent from matching an earlier one.
        // FLAG_UPDATE_CURRENT refreshes the extras when it does match.
        views.setOnClickPendingIntent(R.id.add_iv, PendingIntent.getActivity(context, new Random().nextInt(), addTransactionIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The title is the current account book, read at draw time, so every instance shows the
        // same book whatever its config.
        views.setTextViewText(R.id.title_tv, app.getCurrentAccountBook().name);

        // Rows fill in list order. With two items, layout0, divider0 and layout1 show, while
        // divider1 and layout2 are hidden. Items past the third are ignored.
        if (selectWidgetItems.size() >= 1) {
            views.setViewVisibility(R.id.layout0, View.VISIBLE);
            WidgetItem item = selectWidgetItems.get(0);
            views.setTextViewText(R.id.name0_tv, item.getTitle(context));
            views.setTextViewText(R.id.amount0_tv, item.getFormattedAmount(context));
            // Each row gets its own colour and its own click target from the item's pending
            // intent.
            setAmountColor(context, item, views, R.id.amount0_tv, item.amount);
            views.setOnClickPendingIntent(R.id.layout0, item.createPendingIntent(context));
        } else {
            views.setViewVisibility(R.id.layout0, View.GONE);
        }

        if (selectWidgetItems.size() >= 2) {
            // divider0 sits between rows 0 and 1, so it appears only together with row 1; divider1
            // likewise appears only with row 2.
            views.setViewVisibility(R.id.divider0, View.VISIBLE);
            views.setViewVisibility(R.id.layout1, View.VISIBLE);
            WidgetItem item = selectWidgetItems.get(1);
            views.setTextViewText(R.id.name1_tv, item.getTitle(context));
            views.setTextViewText(R.id.amount1_tv, item.getFormattedAmount(context));
            setAmountColor(context, item, views, R.id.amount1_tv, item.amount);
            views.setOnClickPendingIntent(R.id.layout1, item.createPendingIntent(context));
        } else {
            views.setViewVisibility(R.id.divider0, View.GONE);
            views.setViewVisibility(R.id.layout1, View.GONE);
        }

        if (selectWidgetItems.size() >= 3) {
            views.setViewVisibility(R.id.divider1, View.VISIBLE);
            views.setViewVisibility(R.id.layout2, View.VISIBLE);
            WidgetItem item = selectWidgetItems.get(2);
            views.setTextViewText(R.id.name2_tv, item.getTitle(context));
            views.setTextViewText(R.id.amount2_tv, item.getFormattedAmount(context));
            setAmountColor(context, item, views, R.id.amount2_tv, item.amount);
            views.setOnClickPendingIntent(R.id.layout2, item.createPendingIntent(context));
        } else {
            views.setViewVisibility(R.id.divider1, View.GONE);
            views.setViewVisibility(R.id.layout2, View.GONE);
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static void setAmountColor(Context context, WidgetItem selectWidgetItem, RemoteViews views, int amountViewId, double amount) {
        // The same colour rule as the add-transaction widget: today, week and month transfers use
        // the transfer colour. Other amounts are green above zero and black at zero or below, so
        // 40 is green and -15 is black.
        if (selectWidgetItem.type == AppWidgetType.TODAY_TRANSFER
                || selectWidgetItem.type == AppWidgetType.WEEK_TRANSFER
                || selectWidgetItem.type == AppWidgetType.MONTH_TRANSFER) {
            views.setTextColor(amountViewId, context.getResources().getColor(R.color.transaction_transfer_color));
        } else {
            if (amount > 0) {
                views.setTextColor(amountViewId, context.getResources().getColor(R.color.green));
            } else {
                views.setTextColor(amountViewId, context.getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * Each id of this provider's widgets is redrawn from the stored selection. Ids that have no
     * selection keep their old views.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            if (isOwnWidget(context, appWidgetManager, appWidgetId)) {
                updateWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }
}
