/*
 * Shows one in-app activity passed in the "activity" extra: a cover sized to the screen width, the
 * title, the HTML body, and an apply button. The button's colour, text and enabled state come from
 * the item's type, applied flag and availability. Tapping the button sends an
 * ApplyActivityRequest, and ApplyCallback dismisses the wait dialog and reports the outcome using
 * this screen's activityItem.
 */
package bravevex.lonicera.appactivity;


import bravevex.lonicera.R;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bravevex.lonicera.activity.TitleActivity;

import bravevex.lonicera.ActivityNavigator;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.util.ImageLoader;

/**
 * 活动详情界面
 *
 */
public class AppActivityDetailActivity extends TitleActivity {
    /**
     * Public because ApplyCallback reads its type and url. It must be set before initViews runs,
     * or every access below fails on null.
     */
    public AppActivityItem activityItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_detail_layout);

        loadActivityItem();
        initViews();
    }

    private void loadActivityItem() {
        activityItem = (AppActivityItem) getIntent().getSerializableExtra("activity");
    }

    private void initViews() {
        setTitleDividerVisible(false);
        setTitle(R.string.app_activity_title);

        ImageView coverView = findViewById(R.id.cover);
        TextView titleView = findViewById(R.id.title);
        TextView descView = findViewById(R.id.desc);
        Button topButton = findViewById(R.id.top_button);

        topButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The tap handler ignores activities that cannot be applied to and ones already
                // applied. Availability is not checked here; unavailable items get a disabled
                // button instead.
                if (!activityItem.type.canApply()) {
                    return;
                }

                if (activityItem.isApplied()) {
                    return;
                }

                sendApplyRequest();
            }
        });

        // cover height follows a fixed ratio of the available width plus padding
        int width = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(getApplicationContext(), 64);
        // Example: a 1080px-wide screen at density 3 gives 1080 - 192 = 888px of width, then 888 ×
        // 0.5694444 = 505 after truncation, plus 96px for 32dp, so the cover is 601px tall.
        int height = (int) (width * 0.5694444f) + DensityUtils.dpToPx(getApplicationContext(), 32);
        LinearLayout.LayoutParams bitmapLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        coverView.setLayoutParams(bitmapLp);
        ImageLoader.loadNetworkImageQuietly(this, activityItem.imageUrl, coverView, null, false);
        titleView.setText(activityItem.title);
        // The content is rendered as HTML, so tags in it become styled text.
        descView.setText(Html.fromHtml(activityItem.content));

        LinearLayout bottomContainer = findViewById(R.id.bottom_container);
        if (activityItem.type.canApply()) {
            bottomContainer.setVisibility(View.VISIBLE);
            // Applied or unavailable items get a grey, disabled button. It reads "applied" when
            // applied, and otherwise the item's own status text.
            if (activityItem.isApplied() || !activityItem.isAvailable()) {
                topButton.setBackground(DrawableFactory.createRoundedDrawable(this, getResources().getColor(R.color.bg_light_again), 32));
                topButton.setTextColor(getResources().getColor(R.color.text_note));
                topButton.setEnabled(false);
                if (activityItem.isApplied()) {
                    topButton.setText(R.string.applied);
                } else {
                    topButton.setText(activityItem.getStatusText(this));
                }
            } else {
                // Open items get a green, enabled button, whose text depends on whether the
                // activity has a gift.
                topButton.setBackground(DrawableFactory.createGreenButtonBackground());
                topButton.setTextColor(getResources().getColor(R.color.white));
                topButton.setEnabled(true);
                if (activityItem.type.hasGift()) {
                    topButton.setText(R.string.apply_and_get);
                } else {
                    topButton.setText(R.string.apply_now);
                }
            }
        } else {
            bottomContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A user who is not logged in is sent to login and nothing is sent. Otherwise the request
     * carries the user id, token and activity id. The wait dialog shown here is dismissed by
     * ApplyCallback.onFinish.
     */
    public final void sendApplyRequest() {
        if (!getPreferenceManager().isLoggedIn()) {
            ActivityNavigator.openLogin(this, null);
            return;
        }
        ApplyActivityRequest applyRequest = new ApplyActivityRequest();
        applyRequest.setUserId(getPreferenceManager().getUserId());
        applyRequest.setToken(getPreferenceManager().getUserToken());
        applyRequest.setActivityId(activityItem.id);
        applyRequest.setCallback(new ApplyCallback(this, applyRequest, this));

        showWaitDialog();
        TaskExecutor.execute(applyRequest);
    }


}
