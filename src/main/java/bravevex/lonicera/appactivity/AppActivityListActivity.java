/*
 * Fetches the in-app activity list from the server and shows each item as a card with a cover,
 * title, optional subtitle and status badge. loadActivities sends an ActivityListRequest, and its
 * LoadCallback fills activities and then calls updateEmptyState to switch between the list and the
 * empty view. Tapping a card opens the detail screen, and the title action opens the user's
 * applied records.
 */
package bravevex.lonicera.appactivity;


import bravevex.lonicera.R;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;

import bravevex.lonicera.ActivityNavigator;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.util.ImageLoader;

/**
 * 应用内活动列表界面
 *
 */
public class AppActivityListActivity extends TitleActivity {
    /**
     * Written only by LoadCallback, on a successful non-empty response, and read by the adapter on
     * every bind.
     */
    public final List<AppActivityItem> activities = new ArrayList<>();
    public ListView listView;
    public TextView emptyView;
    public BaseAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_list_layout);
        initViews();
        // The request is sent after the views exist, because its callback touches emptyView,
        // listView and adapter.
        loadActivities();
    }

    private void initViews() {
        setTitleDividerVisible(false);
        setTitle(R.string.app_activity_title);
        addTitleAction(getString(R.string.my_applied), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openAppActivityRecords(AppActivityListActivity.this);
            }
        });

        emptyView = findViewById(R.id.empty_view);
        // The empty prompt is a format string with the activity section's title inserted.
        emptyView.setText(getString(R.string.app_activity_empty_prompt, getString(R.string.app_activity_title)));

        listView = findViewById(R.id.list);
        adapter = new ActivityListAdapter();
        listView.setAdapter(adapter);
    }

    public class ActivityListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return activities.size();
        }

        @Override
        public Object getItem(int position) {
            return activities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Views are recycled, so every field, including visibility and the click listener,
                // is set again below for the current item.
                convertView = LayoutInflater.from(AppActivityListActivity.this).inflate(R.layout.app_activity_list_item, null);
            }
            final AppActivityItem item = activities.get(position);
            ImageView coverView = convertView.findViewById(R.id.cover);
            TextView titleView = convertView.findViewById(R.id.title);
            TextView subtitleView = convertView.findViewById(R.id.desc);
            TextView statusView = convertView.findViewById(R.id.status);

            int width = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(getApplicationContext(), 64);
            // Uses the same cover height formula as the detail screen; for example, a 1080px-wide
            // screen at density 3 gives 601px. It is recomputed on every bind.
            int height = (int) (width * 0.5694444f) + DensityUtils.dpToPx(getApplicationContext(), 32);
            LinearLayout.LayoutParams bitmapLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            coverView.setLayoutParams(bitmapLp);
            ImageLoader.loadNetworkImageQuietly(AppActivityListActivity.this, item.imageUrl, coverView, null, false);
            titleView.setText(item.title);
            String subtitle = item.getSubtitle(AppActivityListActivity.this);
            // An empty or null subtitle hides the view, so a recycled row does not show a stale
            // line or a blank gap.
            if (!TextUtils.isEmpty(subtitle)) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(subtitle);
            } else {
                subtitleView.setVisibility(View.GONE);
            }

            // Badge text: non-applicable types read "view activity"; applicable ones read
            // "applied" once applied, "apply to get" when there is a gift, and "come to join"
            // otherwise.
            if (item.type.canApply()) {
                if (item.isApplied()) {
                    statusView.setText(R.string.applied);
                } else if (item.type.hasGift()) {
                    statusView.setText(R.string.apply_to_get);
                } else {
                    statusView.setText(R.string.come_to_join);
                }
            } else {
                statusView.setText(R.string.view_activity);
            }
            // Badge style is chosen separately from its text: grey when applied or unavailable,
            // otherwise blue text on a translucent blue rounded background.
            if (item.isApplied() || !item.isAvailable()) {
                statusView.setBackground(DrawableFactory.createRoundedDrawable(AppActivityListActivity.this, getResources().getColor(R.color.bg_light_again), 32));
                statusView.setTextColor(getResources().getColor(R.color.text_note));
            } else {
                statusView.setBackground(DrawableFactory.createRoundedDrawable(AppActivityListActivity.this, ColorUtils.withAlpha(getResources().getColor(R.color.blue), 20), 32));
                statusView.setTextColor(getResources().getColor(R.color.blue));
            }

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // The item is passed whole to the detail screen, which reads it back from its
                    // "activity" extra.
                    ActivityNavigator.openAppActivityDetail(AppActivityListActivity.this, item);
                }
            });
            return convertView;
        }
    }

    /**
     * Only the user id is sent. The wait dialog is dismissed in LoadCallback.onFinish.
     */
    private void loadActivities() {
        ActivityListRequest listRequest = new ActivityListRequest();
        listRequest.setUserId(getPreferenceManager().getUserId());
        listRequest.setCallback(new LoadCallback(this, listRequest, this));

        showWaitDialog();
        TaskExecutor.execute(listRequest);
    }

    /**
     * Package-private so LoadCallback can call it after a response. The adapter is notified only
     * when there are items; otherwise the list is hidden.
     */
    void updateEmptyState() {
        if (activities.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }


}
