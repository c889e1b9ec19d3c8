/*
 * Shows the VIP products as swipeable cards in a ViewPager and can open on a chosen card; a close
 * button finishes the screen. The page count and page contents are read live from the shared
 * VipActivity.products list, so this screen depends on that list being filled before it opens. The
 * window is then set up so the layout draws under a transparent status bar.
 */
package bravevex.lonicera.activity.vip;


import bravevex.lonicera.R;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import bravevex.lonicera.activity.BaseActivity;

import androidx.viewpager.widget.PagerAdapter;
import bravevex.lonicera.widget.CardPageTransformer;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;

/**
 * 会员权益界面
 *
 */
public class VipRightActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_right_layout);
        initViews();
        // Window styling runs after the content view and pager are built. It only changes window
        // flags, so it does not affect how the pages are built.
        initWindow();
    }

    private void initViews() {
        setStatusBarLight(false);

        ImageView closeView = findViewById(R.id.close);
        // The close button gets a white stroked rounded background whose stroke is 0.5dp,
        // converted to pixels for the current density.
        closeView.setBackground(DrawableFactory.createStrokedRoundedDrawable(VipRightActivity.this, getResources().getColor(R.color.white), 0, DensityUtils.dpToPx(this, 0.5f)));
        closeView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        initPager();
    }

    private void initPager() {
        ViewPager pager = findViewById(R.id.pager);
        pager.setPageTransformer(false, new CardPageTransformer());
        // CardPageTransformer runs on every visible page as the user scrolls, and false keeps the
        // normal drawing order. The 24dp margin is the gap between neighbouring cards.
        pager.setPageMargin(DensityUtils.dpToPx(this, 24));
        pager.setAdapter(new VipPagerAdapter());

        // The "position" extra defaults to 0, which is already the pager's first item, so only
        // other values are applied. ViewPager clamps an out-of-range index to the last page.
        int position = getIntent().getIntExtra("position", 0);
        if (position != 0) {
            pager.setCurrentItem(position);
        }
    }

    /**
     * Builds a new view for each page. Nothing is recycled, because destroyItem simply removes the
     * view from the container.
     */
    public class VipPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key, so a page matches its key
            // only by identity.
            return view == o;
        }

        @Override
        public int getCount() {
            // Reads the shared product list on every call; an empty list gives a pager with no
            // pages.
            return VipActivity.products.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // The view is inflated without a parent, so the layout's root params are dropped. The
            // view is then added with MATCH_PARENT in both directions below.
            View itemView = LayoutInflater.from(VipRightActivity.this).inflate(R.layout.vip_item_product, null);

            ImageView iconView = itemView.findViewById(R.id.icon);
            TextView titleView = itemView.findViewById(R.id.title);
            TextView detailView = itemView.findViewById(R.id.detail);

            // Each element of the shared list is cast to ProductItem, so any other element type
            // throws ClassCastException here.
            VipActivity.ProductItem item = (VipActivity.ProductItem) VipActivity.products.get(position);
            iconView.setImageResource(item.iconRes);
            titleView.setText(item.titleRes);
            detailView.setText(item.detailRes);

            itemView.setBackground(DrawableFactory.createRoundedDrawable(VipRightActivity.this, getResources().getColor(R.color.bg_card)));

            container.addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view that instantiateItem returned, so removing it is enough to
            // tear down the page.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // pages are always recreated when the data changes
            return -2;
        }

    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set, and FLAG_TRANSLUCENT_STATUS cleared, for
     * setStatusBarColor to take effect. The LAYOUT_FULLSCREEN and LAYOUT_STABLE flags let content
     * extend behind the now transparent status bar.
     */
    private void initWindow() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

}
