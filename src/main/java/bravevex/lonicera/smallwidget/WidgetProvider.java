/*
 * Base home-screen widget provider whose subclasses, such as the 3x1 and 4x1 amount providers,
 * share its drawing code. onUpdate skips drawing when isValidPeriod holds and marks the refresher
 * pending instead. Otherwise it wraps the context in the app language, keeps only the ids bound to
 * the running subclass, and loads each id's WidgetManager and config. buildRemoteViews then
 * renders one bitmap, picks a layout by subclass, shows the aligned image view and attaches click
 * PendingIntents built by createLaunchIntents. Deletion drops stored configs, restore maps old ids
 * to new ones, and option changes redraw one widget. updateAllWidgets triggers the whole cycle for
 * every provider of the app.
 */
package bravevex.lonicera.smallwidget;


import bravevex.lonicera.R;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;
import java.util.Random;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_3x1_Amount;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_4x1_Amount;

import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.LocaleUtils2;
import bravevex.lonicera.util.PendingIntentUtils;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // When a last-active time exists on a different day than now, nothing is drawn, and the
        // app's widget refresher is flagged as pending instead.
        if (isValidPeriod(context)) {
            LoniceraApplication.from(context).getWidgetRefresher().setPending(true);
            return;
        }

        AppSettings dataHelper = LoniceraApplication.from(context).getPreferences();
        // Wrapping makes resources resolved while drawing use the app's chosen language rather
        // than the system one.
        context = LocaleUtils2.wrapContext(context, dataHelper.getAppLanguage().getLocale());

        for (int appWidgetId : appWidgetIds) {
            // Only ids bound to this class are drawn.
            if (!isThisProviderWidget(context, appWidgetManager, appWidgetId)) {
                continue;
            }
            // A null manager skips this id, so the widget keeps whatever the launcher last showed
            // for it.
            WidgetManager widgetManager = WidgetManager.load(context, appWidgetId);
            if (widgetManager == null) {
                continue;
            }
            WidgetConfig widgetConfig = widgetManager.getConfig();
            RemoteViews remoteViews = buildRemoteViews(context, widgetManager, widgetConfig);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppSettings dataHelper = LoniceraApplication.from(context).getPreferences();
        context = LocaleUtils2.wrapContext(context, dataHelper.getAppLanguage().getLocale());
        // The base class dispatches to onUpdate, onDeleted and the other callbacks with this
        // wrapped context.
        super.onReceive(context, intent);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Only the stored configs of the removed ids are dropped, and an empty or null array does
        // nothing.
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            AppSettings dataHelper = LoniceraApplication.from(context).getPreferences();
            for (int appWidgetId : appWidgetIds) {
                dataHelper.removeAppWidgetConfig(appWidgetId);
            }
        }
    }

    public static void updateAllWidgets(Context context) {
        // The stored id list only decides whether any broadcast is sent. The ids actually
        // delivered come from AppWidgetManager, per provider.
        List<Integer> widgetIds = LoniceraApplication.from(context).getPreferences().getWidgetIds();
        if (widgetIds == null || widgetIds.isEmpty()) {
            return;
        }
        // Each provider of the app gets its own broadcast, naming it, with the ids of its own
        // widgets: a broadcast that names no component reaches no manifest receiver on Android 8
        // and later. No broadcast is sent to a provider without widgets.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ComponentName provider = new ComponentName(context, receiver.activityInfo.name);
            int[] providerWidgetIds = appWidgetManager.getAppWidgetIds(provider);
            if (providerWidgetIds != null && providerWidgetIds.length > 0) {
                // new Intent(intent) copies the template, so each broadcast carries only its own
                // component and ids.
                context.sendBroadcast(new Intent(intent).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, providerWidgetIds));
            }
        }
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        // The arrays are parallel, with old id i mapping to new id i, so unequal lengths or an
        // empty array abort the whole restore.
        if (oldWidgetIds == null || oldWidgetIds.length <= 0 || newWidgetIds == null || oldWidgetIds.length != newWidgetIds.length) {
            return;
        }
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        AppSettings dataHelper = LoniceraApplication.from(context).getPreferences();
        for (int index = 0; index < oldWidgetIds.length; index++) {
            int oldWidgetId = oldWidgetIds[index];
            int newWidgetId = newWidgetIds[index];
            boolean isSuccess = dataHelper.restoreWidget(context, oldWidgetId, newWidgetId);
            Bundle newBundle = new Bundle();
            newBundle.putBoolean("appWidgetRestoreCompleted", isSuccess);
            // Each widget's restore outcome is written into its own options under
            // appWidgetRestoreCompleted, so a failed config copy can be told apart from a
            // successful one later.
            mAppWidgetManager.updateAppWidgetOptions(newWidgetId, newBundle);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        int[] widgetIds = new int[]{appWidgetId};
        // A resize or other option change redraws only this widget, through the same day check and
        // provider match as a normal update.
        onUpdate(context, appWidgetManager, widgetIds);
    }

    private boolean isThisProviderWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        if (appWidgetProviderInfo == null || appWidgetProviderInfo.provider == null) {
            return false;
        }

        // getClass returns the runtime subclass, so each concrete provider answers true only for
        // its own ids, even though all of them share this code.
        ComponentName thisProvider = new ComponentName(context, getClass());
        return thisProvider.equals(appWidgetProviderInfo.provider);
    }

    private RemoteViews buildRemoteViews(Context context, WidgetManager widgetManager, WidgetConfig widgetConfig) {
        // One bitmap holds the whole picture. The layouts below only place it and lay tap areas
        // over it.
        Bitmap bitmap = widgetManager.createBitmap(context, widgetConfig, 0, false);

        if (this instanceof WidgetProvider_3x1_Amount) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_3x1_amount);

            // The 3x1 layout has three tap areas, which open the items at index 0, 1 and 2.
            setClickIntent(context, views, R.id.item_area_1, widgetManager.getItemIntent(widgetConfig, 0), widgetConfig.addMainActivity);
            setClickIntent(context, views, R.id.item_area_2, widgetManager.getItemIntent(widgetConfig, 1), widgetConfig.addMainActivity);
            setClickIntent(context, views, R.id.item_area_3, widgetManager.getItemIntent(widgetConfig, 2), widgetConfig.addMainActivity);

            int viewId = applyAlignment(views, widgetConfig);
            views.setImageViewBitmap(viewId, bitmap);
            return views;
        } else if (this instanceof WidgetProvider_4x1_Amount) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_4x1_amount);
            setClickIntent(context, views, R.id.item_area_1, widgetManager.getItemIntent(widgetConfig, 0), widgetConfig.addMainActivity);
            setClickIntent(context, views, R.id.item_area_2, widgetManager.getItemIntent(widgetConfig, 1), widgetConfig.addMainActivity);
            setClickIntent(context, views, R.id.item_area_3, widgetManager.getItemIntent(widgetConfig, 2), widgetConfig.addMainActivity);
            // The fourth area opens the total rather than a fourth item.
            setClickIntent(context, views, R.id.item_area_4, widgetManager.getTotalIntent(widgetConfig), widgetConfig.addMainActivity);

            int viewId = applyAlignment(views, widgetConfig);
            views.setImageViewBitmap(viewId, bitmap);
            return views;
        } else {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_image);
            int viewId = applyAlignment(views, widgetConfig);
            // Other sizes have a single tap target, the visible image itself, so the alignment
            // must be applied first to learn its id.
            setClickIntent(context, views, viewId, widgetManager.getClickIntent(widgetConfig), widgetConfig.addMainActivity);
            views.setImageViewBitmap(viewId, bitmap);
            return views;
        }
    }

    // Shows only the image view for the configured alignment and returns its id
    private int applyAlignment(RemoteViews views, WidgetConfig widgetConfig) {
        int viewId = 0;
        switch (widgetConfig.alignment) {
            case TOP:
                viewId = R.id.image_top;
                views.setViewVisibility(R.id.image_center, View.GONE);
                views.setViewVisibility(R.id.image_bottom, View.GONE);
                break;
            case CENTER:
                viewId = R.id.image_center;
                views.setViewVisibility(R.id.image_top, View.GONE);
                views.setViewVisibility(R.id.image_bottom, View.GONE);
                break;
            case BOTTOM:
                viewId = R.id.image_bottom;
                views.setViewVisibility(R.id.image_top, View.GONE);
                views.setViewVisibility(R.id.image_center, View.GONE);
                break;
        }
        // Made visible explicitly as well, so the chosen view shows regardless of its default
        // visibility in the layout.
        views.setViewVisibility(viewId, View.VISIBLE);
        return viewId;
    }

    private void setClickIntent(Context context, RemoteViews remoteViews, int viewId, Intent intent, boolean addMainActivity) {
        // A null intent leaves the view without a click action.
        if (intent == null) {
            return;
        }
        // PendingIntent matching ignores extras, so a fresh request code keeps tap areas whose
        // intents differ only in extras from sharing one PendingIntent.
        int requestCode = new Random().nextInt();
        Intent[] intents = createLaunchIntents(context, intent, addMainActivity);
        PendingIntent pendingIntent = PendingIntentUtils.getActivities(context, requestCode, intents);
        remoteViews.setOnClickPendingIntent(viewId, pendingIntent);
    }

    // Builds the activity stack to launch; the main activity goes below the target unless the target is the main activity or a calculator launched alone
    private Intent[] createLaunchIntents(Context context, Intent launchIntent, boolean alwaysAddMainActivity) {
        boolean isFromCalculator = false;
        if (launchIntent != null && launchIntent.getComponent().getClassName()
                .equals(CalculatorActivity.class.getName())) {
            launchIntent.putExtra("isNeedGuard", false);
            isFromCalculator = true;
        }

        Intent mainIntent = new Intent(context, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces any existing task, so every tap starts from a
        // fresh stack.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (launchIntent == null) {
            return new Intent[]{mainIntent};
        }
        // Example: with addMainActivity false, a calculator tap launches the calculator alone.
        // With it true, or for any target other than the main activity, the stack is the main
        // activity followed by the target.
        if (mainIntent.getComponent().equals(launchIntent.getComponent()) || (!alwaysAddMainActivity && isFromCalculator)) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return new Intent[]{launchIntent};
        } else {
            // Stripping these flags from the second intent keeps it from clearing the task the
            // main intent just created, so Back from the target returns to the main screen.
            launchIntent.setFlags(launchIntent.getFlags()
                    & (~Intent.FLAG_ACTIVITY_NEW_TASK)
                    & (~Intent.FLAG_ACTIVITY_CLEAR_TASK));
            return new Intent[]{mainIntent, launchIntent};
        }
    }

    private boolean isValidPeriod(Context context) {
        long now = System.currentTimeMillis();
        long validPeriod = LoniceraApplication.from(context).getActivityState().getLastActiveTime();
        // Example: last active at 23:00 yesterday and now 08:00 gives true. A value of 0, meaning
        // no recorded activity, or any time earlier today gives false.
        return validPeriod > 0 && !DateUtils.isSameDay(now, validPeriod);
    }
}
