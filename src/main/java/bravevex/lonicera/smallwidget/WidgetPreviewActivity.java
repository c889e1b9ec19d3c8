/*
 * Lays out one tappable image preview for each home-screen widget provider, sizes each to its cell
 * span, and on a tap opens a settings screen for that provider. When that screen returns OK, the
 * activity asks the launcher to pin the widget. The chosen provider is held in currentComponent
 * between the tap and onActivityResult. It is also saved to and restored from the instance state,
 * so a recreated activity can still finish the pin. Request code 104 links the settings launch to
 * its result, and the settings screen's widgetData string is forwarded to PinWidgetReceiver
 * through the pin callback.
 */
package bravevex.lonicera.smallwidget;


import bravevex.lonicera.R;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.receiver.PinWidgetReceiver;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_1x1;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_2x1_Amount;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_2x1_Progress;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_2x2_AmountDouble;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_2x2_AmountSecond;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_2x2_Progress;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_3x1_Amount;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_4x1_Amount;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_4x2_Calendar;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_4x2_Chart;

import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.util.PendingIntentUtils;
import bravevex.lonicera.util.DensityUtils;

public class WidgetPreviewActivity extends TitleActivity {

    /**
     * Provider picked by the last accepted tap. It stays null until then, and onActivityResult
     * ignores a result that arrives while it is null.
     */
    private ComponentName currentComponent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_preview);
        // Runs before any result can be delivered, so a result that arrives after recreation finds
        // the provider chosen before the activity was destroyed.
        restoreState(savedInstanceState);
        initPreviews();
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        // The key must match the one written in onSaveInstanceState. If no provider was chosen,
        // the key is absent and the field stays null.
        currentComponent = (ComponentName) savedInstanceState.getParcelable("currentComponentName");
    }

    private void initPreviews() {
        setTitle(R.string.widget_preview_title);
        setMoreEnabled(false);

        addPreview(R.id.preview_2x2_amount_double, new ComponentName(this, WidgetProvider_2x2_AmountDouble.class), 2, 2, R.drawable.widget_preview_2x2_amount_double);
        addPreview(R.id.preview_2x1_amount, new ComponentName(this, WidgetProvider_2x1_Amount.class), 2, 1, R.drawable.widget_preview_2x1_amount);

        // Passing true marks the progress and calendar previews as premium-only. Every addPreview
        // call passes false instead.
        addRestrictedPreview(R.id.preview_2x2_progress, new ComponentName(this, WidgetProvider_2x2_Progress.class), 2, 2, R.drawable.widget_preview_2x2_progress, true);
        addPreview(R.id.preview_2x2_amount_second, new ComponentName(this, WidgetProvider_2x2_AmountSecond.class), 2, 2, R.drawable.widget_preview_2x2_amount_second);
        addRestrictedPreview(R.id.preview_2x1_progress, new ComponentName(this, WidgetProvider_2x1_Progress.class), 2, 1, R.drawable.widget_preview_2x1_progress, true);

        addPreview(R.id.preview_4x1_amount, new ComponentName(this, WidgetProvider_4x1_Amount.class), 4, 1, R.drawable.widget_preview_4x1_amount);
        addRestrictedPreview(R.id.preview_4x2_calendar, new ComponentName(this, WidgetProvider_4x2_Calendar.class), 4, 2, R.drawable.widget_preview_4x2_calendar, true);

        addPreview(R.id.preview_3x1_amount, new ComponentName(this, WidgetProvider_3x1_Amount.class), 3, 1, R.drawable.widget_preview_3x1_amount);
        addPreview(R.id.preview_1x1, new ComponentName(this, WidgetProvider_1x1.class), 1, 1, R.drawable.widget_preview_1x1);

        addPreview(R.id.preview_4x2_chart, new ComponentName(this, WidgetProvider_4x2_Chart.class), 4, 2, R.drawable.widget_preview_4x2_chart);
    }

    private void addPreview(int previewId, final ComponentName component, int widthNumber, int heightNumber, int drawableId) {
        addRestrictedPreview(previewId, component, widthNumber, heightNumber, drawableId, false);
    }

    private void addRestrictedPreview(int previewId, final ComponentName component, int widthNumber, int heightNumber, int drawableId, final boolean isRestricted) {
        // previewId must name an ImageView whose parent is a RelativeLayout, because the layout
        // params are cast to that type.
        ImageView preview = findViewById(previewId);
        final int width = calculateSize(widthNumber);
        final int height = calculateSize(heightNumber);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) preview.getLayoutParams();
        params.width = width;
        params.height = height;
        preview.setLayoutParams(params);
        preview.setImageResource(drawableId);
        preview.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Restricted widgets need the upgraded account
                if (isRestricted && !getPreferenceManager().isPremium()) {
                    ActivityNavigator.openVipMember(WidgetPreviewActivity.this);
                    return;
                }

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                // isRequestPinAppWidgetSupported exists only from API 26, so the version test must
                // come first. When pinning is unavailable the user only sees a toast, and no
                // provider is remembered.
                if (Build.VERSION.SDK_INT >= 26 && appWidgetManager.isRequestPinAppWidgetSupported()) {
                    // Stored before the settings screen opens, so that onActivityResult knows
                    // which provider to pin.
                    currentComponent = component;
                    ActivityNavigator.openWidgetSettingForResult(WidgetPreviewActivity.this, 104, component);
                } else {
                    showToastRes(R.string.widget_pin_not_supported);
                }
            }
        });
    }

    // Pixel size of a preview spanning the given number of cells
    private int calculateSize(int cellSpan) {
        // Worked example with a margin of 48 px on a 1080 px wide screen: spinnerWidth is 984,
        // intervalWidth is 936 and size is 468. Spans 1, 2, 3 and 4 then give 210, 468, 726 and
        // 984 px. A 1-span and a 3-span preview with one margin between them fill exactly 984, as
        // do two 2-spans.
        int margin = DensityUtils.dpToPx(this, 16f);
        int spinnerWidth = getResources().getDisplayMetrics().widthPixels - 2 * margin;
        int intervalWidth = spinnerWidth - margin;

        int size = intervalWidth / 2;

        if (cellSpan == 1) {
            return (size - margin) / 2;
        } else if (cellSpan == 2) {
            return size;
        } else if (cellSpan == 3) {
            return intervalWidth - (size - margin) / 2;
        } else if (cellSpan == 4) {
            return spinnerWidth;
        } else {
            // Only spans 1 to 4 are handled, and any other value throws while the previews are
            // being built.
            throw new RuntimeException();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result and a missing data intent both end the flow without pinning.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 104: {
                if (currentComponent == null) {
                    return;
                }
                String widgetJson = data.getStringExtra("widgetData");
                Intent intent = new Intent(this, PinWidgetReceiver.class);
                intent.putExtra("widgetData", widgetJson);
                // PendingIntent matching ignores extras, so a fresh random request code keeps this
                // callback from matching an earlier one for the same receiver with a different
                // widgetData.
                int pendingRequestCode = new Random().nextInt();
                PendingIntent successCallback = PendingIntentUtils.getBroadcast(this, intent, pendingRequestCode);
                if (Build.VERSION.SDK_INT >= 26) {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                    // A false return means the launcher did not accept the request. When it does
                    // accept, the callback broadcast is sent only once the widget is actually
                    // pinned.
                    boolean isSuccess = appWidgetManager.requestPinAppWidget(currentComponent, null, successCallback);
                    if (!isSuccess) {
                        showToastRes(R.string.widget_pin_not_supported);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only after a provider was chosen, which matches restoreState leaving the field
        // null when the key is absent.
        if (currentComponent != null) {
            outState.putParcelable("currentComponentName", currentComponent);
        }
    }
}
