/*
 * Shows a list of VIP features and a button that starts a purchase or a renewal. onCreate fills a
 * fixed feature list, binds it to the ListView through an inner adapter that reads the list
 * directly, and then wires the button. A user who is not logged in is sent to login first.
 * Otherwise the distribution channel decides which order page opens. onPageRefresh relabels the
 * button from the login state and the stored platform auth.
 */
package bravevex.lonicera.activity.vip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.AppConfig;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.PlatformAuth;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * VIP会员
 *
 */
public class VipMemberActivity extends TitleActivity {

    /**
     * Filled once in buildFeatures and not changed afterwards; FeatureAdapter reads it by
     * position, so its order is the on-screen order.
     */
    private List<FeatureItem> features = new ArrayList<FeatureItem>();

    private Button openButton;

    /**
     * Adds sixteen entries, each an icon, a name string and a description string; the installment
     * and auto backup entries share the schedule icon.
     */
    private void buildFeatures() {
        features.add(new FeatureItem(R.drawable.ic_home_grey600_24dp, R.string.vip_feature_home, R.string.vip_feature_home_desc));
        features.add(new FeatureItem(R.drawable.ic_equalizer_black_48dp, R.string.vip_feature_stat, R.string.vip_feature_stat_desc));
        features.add(new FeatureItem(R.drawable.ic_brightness_4_black_48dp, R.string.vip_feature_night_theme, R.string.vip_feature_night_theme_desc));
        features.add(new FeatureItem(R.drawable.ic_photo_black_48dp, R.string.vip_feature_picture, R.string.vip_feature_picture_desc));
        features.add(new FeatureItem(R.drawable.ic_widgets_black_48dp, R.string.vip_feature_widget, R.string.vip_feature_widget_desc));

        features.add(new FeatureItem(R.drawable.ic_restore_page_black_48dp, R.string.vip_feature_backup, R.string.vip_feature_backup_desc));
        features.add(new FeatureItem(R.drawable.ic_fingerprint_black_48dp, R.string.vip_feature_fingerprint, R.string.vip_feature_fingerprint_desc));
        features.add(new FeatureItem(R.drawable.ic_gesture, R.string.vip_feature_gesture, R.string.vip_feature_gesture_desc));

        features.add(new FeatureItem(R.drawable.ic_schedule_black_48dp, R.string.vip_feature_installment, R.string.vip_feature_installment_desc));
        features.add(new FeatureItem(R.drawable.ic_handling_charge, R.string.vip_feature_handling_charge, R.string.vip_feature_handling_charge_desc));
        features.add(new FeatureItem(R.drawable.ic_trending_up_black_48dp, R.string.vip_feature_balance_trends, R.string.vip_feature_balance_trends_desc));
        features.add(new FeatureItem(R.drawable.ic_assignment_grey600_48dp, R.string.vip_feature_historical_bills, R.string.vip_feature_historical_bills_desc));
        features.add(new FeatureItem(R.drawable.ic_book_member, R.string.vip_feature_member_count, R.string.vip_feature_member_count_desc));

        features.add(new FeatureItem(R.drawable.ic_block_black_48dp, R.string.vip_feature_ads, R.string.vip_feature_ads_desc));
        features.add(new FeatureItem(R.drawable.ic_schedule_black_48dp, R.string.vip_feature_auto_backup, R.string.vip_feature_auto_backup_desc));

        features.add(new FeatureItem(R.drawable.ic_phone_android_black_48dp, R.string.vip_feature_login, R.string.vip_feature_login_desc));

    }

    private void setupViews() {
        setMoreEnabled(false);

        setTitle(R.string.vip_member);
        ListView memberLv = findViewById(R.id.vip_member_lv);
        memberLv.setAdapter(new FeatureAdapter());

        openButton = findViewById(R.id.open_btn);
        openButton.setBackground(DrawableFactory.createGreenButtonBackground());
        openButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // A user who is not logged in gets a toast and the login page, seeded with the
                // last login email, and no order page opens.
                if (!getPreferenceManager().isLoggedIn()) {
                    showToastRes(R.string.app_no_login);
                    ActivityNavigator.openLogin(VipMemberActivity.this, getPreferenceManager().getLastLoginEmail());
                    return;
                }

                boolean isChina = AppConfig.channel == AppConfig.Channel.CHINA;
                // Every channel other than GOOGLE, CHINA included, opens the regular order page;
                // only the GOOGLE channel falls through to the Google order page below.
                if (isChina || AppConfig.channel != AppConfig.Channel.GOOGLE) {
                    ActivityNavigator.openOrder(VipMemberActivity.this);
                    return;
                }

                ActivityNavigator.openGoogleOrder(VipMemberActivity.this);
            }
        });
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Both conditions are needed for the renew label: a logged-in user with a stored platform
        // auth sees it, while a missing login or a null auth shows the open-now text. This writes
        // to openButton, so it depends on setupViews having run in onCreate.
        boolean loginIn = getPreferenceManager().isLoggedIn();
        PlatformAuth syncAccount = getSyncSettings().getPlatformAuth();
        if (!loginIn || syncAccount == null) {
            openButton.setText(R.string.vip_open_now);
            return;
        }

        openButton.setText(R.string.vip_renew_now);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_member);
        // buildFeatures runs before setupViews so the adapter attached there already has all
        // sixteen items to report from getCount.
        buildFeatures();
        setupViews();
    }

    /**
     * Serves the features list to the ListView; each item id is simply its position.
     */
    private class FeatureAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return features.size();
        }

        @Override
        public Object getItem(int position) {
            return features.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the list has none to recycle; every view is reset below,
            // so a recycled row never keeps the previous feature's icon or text.
            if (convertView == null) {
                convertView = LayoutInflater.from(VipMemberActivity.this).inflate(R.layout.vip_member_list_item, null);
            }

            FeatureItem item = features.get(position);

            ImageView iconView = convertView.findViewById(R.id.icon_iv);
            TextView nameView = convertView.findViewById(R.id.name_tv);
            TextView descView = convertView.findViewById(R.id.desc_tv);

            // The white tint is set again on every bind, so each icon is drawn white whatever
            // drawable the row shows.
            iconView.setColorFilter(getResources().getColor(R.color.white));
            iconView.setImageResource(item.iconRes);
            nameView.setText(item.nameRes);
            descView.setText(item.descRes);

            return convertView;
        }

    }

    /**
     * Holds the three resource ids for one feature row; only FeatureAdapter.getView reads them.
     */
    private class FeatureItem {
        public int iconRes;
        public int nameRes;
        public int descRes;

        FeatureItem(int iconRes, int nameRes, int descRes) {
            this.iconRes = iconRes;
            this.nameRes = nameRes;
            this.descRes = descRes;
        }

    }
}
