/*
 * Home screen widget showing one stored amount next to an add button. updateWidget loads the
 * widget's saved config and styles the views. It wires the amount area to the item's own pending
 * intent and the add button to CalculatorActivity, then pushes the views. updateAll and onUpdate
 * both go through it.
 */
package bravevex.lonicera.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Random;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.calculator.CalculatorActivity;

/**
 * 添加交易的快捷方式
 */
public class AddTransactionWidgetProvider extends BaseWidgetProvider {

    /**
     * 更新所有的小部件实例
     */
    public static void updateAll(Context context) {
        ComponentName thisWidget = new ComponentName(context,
                AddTransactionWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // The ids come from the system for this provider class, so an empty array leaves nothing
        // to do.
        if (allWidgetIds != null && allWidgetIds.length > 0) {
            for (int i = 0; i < allWidgetIds.length; ++i) {
                int appWidgetId = allWidgetIds[i];
                updateWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        LoniceraApplication app;
        // If the application context is not a LoniceraApplication, the cast throws and the shared
        // instance is used instead.
        try {
            app = (LoniceraApplication) context.getApplicationContext();
        } catch (Throwable e) {
            app = LoniceraApplication.getInstance();
        }

        AppWidgetConfig config = app.getPreferences().loadAppWidgetConfig(app.getDatabase(), appWidgetId);
        WidgetItem selectWidgetItem = config != null ? config.getFirstItem() : null;
        // With no saved config or no first item, the widget is left as it was and nothing is
        // pushed.
        if (selectWidgetItem == null) {
            return;
        }

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.appwidget_layout_add_transaction);
        applyStyle(context, views, config);

        views.setOnClickPendingIntent(R.id.amount_ll, selectWidgetItem.createPendingIntent(context));

        Intent addTransactionIntent = new Intent(context, CalculatorActivity.class);
        // The calculator is started in a new, cleared task, since a widget has no activity of its
        // own to start from.
        addTransactionIntent.putExtra("hasNextStep", true);
        addTransactionIntent.putExtra("isNeedGuard", false);
        addTransactionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A random request code keeps this PendingIntent distinct from others with the same
        // intent. FLAG_UPDATE_CURRENT refreshes the extras of any matching one.
        views.setOnClickPendingIntent(R.id.add_iv, PendingIntent.getActivity(context, new Random().nextInt(), addTransactionIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        views.setTextViewText(R.id.name_tv, selectWidgetItem.getTitle(context));
        views.setTextViewText(R.id.amount_tv, selectWidgetItem.getFormattedAmount(context));
        setAmountColor(context, selectWidgetItem, views, R.id.amount_tv, selectWidgetItem.amount);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static void setAmountColor(Context context, WidgetItem selectWidgetItem, RemoteViews views, int amountViewId, double amount) {
        // Transfer items of any of the three periods get the transfer colour. Other items are
        // green only when positive: 12.5 is green, while 0 and -3 are black.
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

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Ids that do not belong to this provider are skipped.
            if (isOwnWidget(context, appWidgetManager, appWidgetId)) {
                updateWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }
}
