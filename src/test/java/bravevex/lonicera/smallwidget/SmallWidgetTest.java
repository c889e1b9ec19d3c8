/*
 * Robolectric tests for the small home-screen widgets. The first test walks the preview screen
 * into the configuration screen and its colour picker by replaying each intent started for result,
 * edits the first item through a dialog and confirms. It then plays the launcher's part: a widget
 * id is bound in ShadowAppWidgetManager and the config's widgetData is broadcast to
 * PinWidgetReceiver, after which the stored config and the bitmap drawn by onUpdate are checked.
 * The second test shows a VIP calendar widget sending a plain account to the membership screen and
 * saving nothing, then saving once a premium login is in place.
 */
package bravevex.lonicera.smallwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.appwidget.AppWidgetType;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_2x1_Amount;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_4x2_Calendar;
import bravevex.lonicera.startup.AppInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Small widgets: a preview is configured, coloured and pinned, and the pinned widget draws its
 * data; the VIP widgets stay locked for others.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallWidgetTest {
    private LoniceraApplication app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = LoniceraApplication.getInstance();
        AppInitializer.initialize(app);
        // The shadow is kept to create widgets and read their views;
        // setRequestPinAppWidgetSupported makes isRequestPinAppWidgetSupported() answer true.
        widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        widgets.setRequestPinAppWidgetSupported(true);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A widget of the provider placed on the home screen, as the launcher binds it. */
    private int bind(Class<? extends WidgetProvider> provider) {
        // createWidget gives a new widget id, inflated from widget_image, for the provider class.
        int id = widgets.createWidget(provider, R.layout.widget_image);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        // widgetInfos and info are private members of ShadowAppWidgetManager reached by
        // reflection. The entry bound to the id gets an AppWidgetProviderInfo whose provider names
        // the given class, so getAppWidgetInfo for this id reports that component. If a
        // Robolectric release renames these members, every test that binds breaks.
        Object bound = ((java.util.Map<?, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).get(id);
        ReflectionHelpers.setField(bound, "info", info);
        return id;
    }

    @Test
    public void previewConfiguresColoursAndPinsAWidgetThatDrawsItsData() {
        WidgetPreviewActivity preview = Screens.settle(Robolectric.buildActivity(WidgetPreviewActivity.class).setup().get());
        preview.findViewById(R.id.preview_2x1_amount).performClick();
        // Tapping the 2x1 amount preview starts the configuration screen for result; the recorded
        // intent is replayed to build that screen, as the system would.
        ShadowActivity.IntentForResult settings = Shadows.shadowOf(preview).getNextStartedActivityForResult();
        WidgetConfigActivity config = Screens.settle(Robolectric.buildActivity(WidgetConfigActivity.class, settings.intent).setup().get());
        // A fresh 2x1 amount config starts with MONTH_EXPENSE as its first item.
        assertEquals(AppWidgetType.MONTH_EXPENSE, config.widgetConfig.items.get(0).type);
        assertNotNull(((ImageView) config.findViewById(R.id.preview_view)).getDrawable());

        config.findViewById(R.id.foreground_color_layout).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(config).getNextStartedActivityForResult();
        ColorActivity colors = Screens.settle(Robolectric.buildActivity(ColorActivity.class, pick.intent).setup().get());
        // Opaque black is picked as the foreground. Back in the config, the colours print as
        // decimal ints, so 0xFF000000 must read "-16777216" and the stroke is expected as white
        // 0xFFFFFFFF, "-1".
        colors.finishWithColor(0xFF000000);
        Screens.returnResult(config, colors);
        assertEquals(String.valueOf(0xFF000000), config.widgetConfig.foregroundColor.toString());
        assertEquals(String.valueOf(0xFFFFFFFF), config.widgetConfig.strokeColor.toString());

        config.findViewById(R.id.item_list).performClick();
        ((android.view.ViewGroup) config.findViewById(R.id.item_list)).getChildAt(0).performClick();
        Screens.click(Screens.dialog().getWindow().getDecorView(), app.getString(R.string.appwidget_today_income));
        assertEquals(AppWidgetType.TODAY_INCOME, config.widgetConfig.items.get(0).type);

        // Title action 0 confirms; its result intent carries the config as the widgetData string
        // and is handed back to the preview.
        Screens.titleAction(config, 0).performClick();
        Screens.returnResult(preview, config);

        int id = bind(WidgetProvider_2x1_Amount.class);
        // The launcher's answer to a pin request is played by hand: the broadcast carries
        // widgetData and the bound id, and settling lets it be handled before preferences are
        // read.
        Intent pinned = new Intent(app, bravevex.lonicera.receiver.PinWidgetReceiver.class)
                .putExtra("widgetData", Shadows.shadowOf(config).getResultIntent().getStringExtra("widgetData"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        app.sendBroadcast(pinned);
        Screens.settle(preview);
        // Stored per widget id, and the id is listed among the known widgets.
        assertEquals(AppWidgetType.TODAY_INCOME, app.getPreferences().loadWidgetConfig(app, id).items.get(0).type);
        assertTrue(app.getPreferences().getWidgetIds().contains(id));

        // onUpdate is called directly for the one id; the image view in the view the shadow holds
        // for it must then hold a BitmapDrawable.
        widgets.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        ImageView image = widgets.getViewFor(id).findViewById(R.id.image_center);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void vipWidgetsStayLockedForOthers() {
        WidgetPreviewActivity preview = Screens.settle(Robolectric.buildActivity(WidgetPreviewActivity.class).setup().get());
        // Tapping the VIP calendar preview leads to the membership screen instead of
        // configuration.
        preview.findViewById(R.id.preview_4x2_calendar).performClick();
        assertEquals(VipMemberActivity.class.getName(), Shadows.shadowOf(preview).getNextStartedActivity().getComponent().getClassName());

        int id = bind(WidgetProvider_4x2_Calendar.class);
        // The configure intent is the one a launcher sends for a bound widget, so this path skips
        // the preview.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigActivity config = Screens.settle(Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup().get());
        // Confirming without membership opens the membership screen and stores no config for the
        // id, so loadWidgetConfig gives null.
        Screens.titleAction(config, 0).performClick();
        assertEquals(VipMemberActivity.class.getName(), Shadows.shadowOf(config).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, app.getPreferences().loadWidgetConfig(app, id));

        Screens.login();
        Screens.premium();
        // After login and premium, the app is initialised again before the same confirm, which now
        // ends the screen with RESULT_OK and stores the config.
        AppInitializer.initialize(app);
        Screens.titleAction(config, 0).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(config).getResultCode());
        assertNotNull(app.getPreferences().loadWidgetConfig(app, id));
    }
}
