/*
 * Hosts a two-page import screen: a pager with a readme page and an import-start page, kept in
 * step with a row of tab labels, plus a title action that opens the template list. The titles in
 * tabTitles set the page count of both adapters, so onCreate loads them before setupViews attaches
 * the adapters. A file is chosen through filePicker, whose callback stores the Uri in uri and
 * broadcasts it on the EventBus. Other code reads it back through getUri, checkFileSelected and
 * clearUri.
 */
package bravevex.lonicera.activity.imp;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.f;
import androidx.fragment.app.i;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.fs.FilePicker;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.TabIndicator;

/**
 * 导入账单
 *
 */
public class ImportActivity extends TitleActivity {

    /**
     * Labels shown by TabAdapter; the size of this list is also the page count returned by
     * ContentPagerAdapter, and its index order must match that adapter's position switch (0
     * readme, 1 start).
     */
    private final List<String> tabTitles = new ArrayList<>();

    private ContentPagerAdapter pagerAdapter;

    private TabAdapter tabAdapter;

    private TabIndicator tabIndicator;

    private ViewPager pager;

    /**
     * Set only by the file picker callback and reset by clearUri; null means no file has been
     * chosen yet.
     */
    private Uri uri;
    private FilePicker filePicker;

    private void loadTabTitles(Bundle savedInstanceState) {
        tabTitles.add(getString(R.string.import_readme));
        tabTitles.add(getString(R.string.import_start));
    }

    private void setupViews() {
        setMoreEnabled(false);
        setSwipeBackEnabled(true);
        setTitle(R.string.import_title);

        ImageView menuIv = addIconAction(R.drawable.ic_change_black_24dp, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openImportTemplate(ImportActivity.this);
            }
        }, getString(R.string.import_template));
        // The 16dp horizontal padding is converted to pixels for both sides, and the icon is
        // tinted with the title foreground colour.
        menuIv.setPadding(DensityUtils.dpToPx(ImportActivity.this, 16), 0, DensityUtils.dpToPx(ImportActivity.this, 16), 0);
        menuIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        tabIndicator = findViewById(R.id.tab);
        pager = findViewById(R.id.pager);
        pagerAdapter = new ContentPagerAdapter(j());
        pager.setAdapter(pagerAdapter);

        tabIndicator.setUnderlineColor(R.color.skin_title_tab_light);
        tabIndicator.setUnderlineHeight(0);
        tabAdapter = new TabAdapter();
        tabIndicator.setAdapter(tabAdapter);
        // These callbacks keep the tab row in sync with the pager: the single-int a callback
        // redraws the tabs so the highlight follows pager.getCurrentItem(), the three-argument one
        // passes the position and fraction to the indicator, and b does nothing.
        pager.setOnPageChangeListener(new ViewPager.e() {
            @Override
            public void a(int state) {
                tabAdapter.notifyDataSetChanged();
            }

            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {
                tabIndicator.setPositionOffset(position, positionOffset);
            }

            @Override
            public void b(int position) {

            }
        });

        // When the current import template has an id above 0, the screen opens on the second page
        // (import start) instead of the readme; an id of 0 leaves it on page 0.
        if (getPreferenceManager().getCurrentImportTemplate(getApplicationContext()).id > 0) {
            pager.setCurrentItem(1);
        }
    }

    /**
     * 选择要导入的文件
     */
    public void openFilePicker() {
        // The chosen Uri is not returned from this call; it arrives later in the UriCallback built
        // in onCreate.
        filePicker.launchPicker("text/*", "csv");
    }

    /**
     * Returns true only when a Uri has been picked; otherwise it shows the select-file hint and
     * returns false, so callers can stop before reading getUri.
     */
    public boolean checkFileSelected() {
        if (uri == null) {
            showToastRes(R.string.import_select_file_hint);
            return false;
        }
        return true;
    }


    public Uri getUri() {
        return uri;
    }

    public void clearUri() {
        this.uri = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is handed to filePicker regardless of requestCode, with no call to the
        // superclass.
        filePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imp);
        // The picker is created before the views are set up, so openFilePicker has a target once
        // the pages are shown.
        filePicker = new FilePicker(this, new FilePicker.UriCallback() {
            @Override
            public void onUriSelected(Uri uri) {
                // The field is set before the event is sent, so a listener that calls getUri while
                // handling the event already sees the new Uri.
                ImportActivity.this.uri = uri;
                Event event = new Event("event_import_uri_changed");
                event.put("uri", uri.toString());
                EventBus.getInstance().sendEvent(event);
            }
        });
        // Titles must be loaded before setupViews because both adapters take their counts from
        // tabTitles.
        loadTabTitles(savedInstanceState);
        setupViews();
    }


    private class TabAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public Object getItem(int position) {
            return tabTitles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new tab view is inflated on every call; convertView is not reused.
            View tabView = LayoutInflater.from(ImportActivity.this).inflate(R.layout.transaction_add_tab_item, null);
            TextView tabTextView = tabView.findViewById(R.id.tab_tv);
            tabTextView.setText(tabTitles.get(position));
            // The tab matching the pager's current page gets the light colour and all others get
            // the dark one; e.g. with page 1 showing, tab 0 is dark and tab 1 is light.
            tabTextView.setTextColor(position == pager.getCurrentItem() ? getResources().getColor(R.color.skin_title_tab_light) : getResources().getColor(R.color.skin_title_tab_dark));
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            return tabView;
        }
    }

    private class ContentPagerAdapter extends i {

        private ContentPagerAdapter(f fm) {
            super(fm);
        }

        @Override
        public Fragment a(int position) {
            // Only positions 0 and 1 have pages, matching the two entries in tabTitles; any other
            // position throws.
            switch (position) {
                case 0:
                    return new ReadMeFragment();
                case 1:
                    return new ImportStartFragment();
                default:
                    throw new IllegalArgumentException("undefined position:" + position);
            }
        }

        @Override
        public int b() {
            return tabTitles.size();
        }

        @Override
        public int a(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object a(ViewGroup container, int position) {
            // The superclass result is cast to Fragment before it is returned, so a non-Fragment
            // result would raise ClassCastException here.
            Object object = super.a(container, position);
            return (Fragment) object;
        }
    }
}
