/*
 * Lets the user browse storage one directory per ViewPager page and pick either a file or a
 * directory, returning it as a File in the "file" result extra. initPathItems turns the start path
 * into a breadcrumb list of PathItem entries from the storage root down. initViews binds that one
 * list to both the tab strip and the pager, so tab i and page i always describe the same
 * directory. After setup, only selectPathItem and enterDirectory change the list, and each
 * notifies both adapters. onCreate must run initPathItems before initViews, because the views read
 * type, title and pathItems.
 */
package bravevex.lonicera.activity.fs;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.widget.HorizontalListView;

/**
 * 文件选择界面
 *
 */
public class FileChooserActivity extends TitleActivity {

    private HorizontalScrollView tabScrollView;
    private HorizontalListView tabListView;
    private BaseAdapter tabAdapter;
    private ImageView doneButton;

    private ViewPager pager;
    private FilePagerAdapter pagerAdapter;
    /**
     * Selection mode: DIRECTORY means the current directory is confirmed with the done button; any
     * other value means tapping a file returns it.
     */
    private FileType type;
    private String title;
    private String path;
    /**
     * Breadcrumb trail from the storage root down to the browsed directory; once selectPathItem
     * has run, the last entry is the page being shown.
     */
    private List<PathItem> pathItems = new ArrayList<PathItem>();
    /**
     * Fragment of the page the pager last made primary; used by the create-directory menu item and
     * by onPageRefresh.
     */
    private FileListFragment currentFragment;
    private Handler handler = new Handler();

    /**
     * If the storage root is missing, this shows a toast and leaves pathItems empty, so the later
     * selectPathItem call does nothing. The start path is the intent's "path" extra, else the last
     * saved path, else the root; a path that no longer exists falls back to the root.
     */
    private void initPathItems() {
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        type = (FileType) intent.getSerializableExtra("type");
        if (type == null) {
            type = FileType.FILE;
        }

        File root = KeyboardUtils.getStorageRoot(getApplicationContext());
        if (root == null || !root.exists()) {
            showToastRes(R.string.fs_no_found_storage);
            return;
        }

        this.path = intent.getStringExtra("path");
        if (TextUtils.isEmpty(path)) {
            path = getPreferenceManager().getLastSelectedFilePath();
        }

        File finalPath = root;
        if (!TextUtils.isEmpty(path)) {
            File lastPath = new File(path);
            if (lastPath.exists()) {
                finalPath = lastPath;
            }
        }

        // never start above the storage root
        String rootPath = root.getAbsolutePath();
        String startPath = finalPath.getAbsolutePath();
        // The startsWith test is true for the root itself and for any of its ancestors, e.g. root
        // /storage/emulated/0 with start /storage resets to the root.
        if (rootPath.startsWith(startPath)) {
            finalPath = root;
        }

        // A directory start becomes the last entry; a file start adds only its ancestors, so its
        // parent is the page shown. Entries are created selected, and selectPathItem later clears
        // all but one.
        if (finalPath.isDirectory()) {
            pathItems.add(new PathItem(finalPath.getName(), finalPath.getAbsolutePath(), true));
        }

        // Walks upward, inserting each parent at the front, and stops at the root's parent so the
        // root is the first entry; e.g. root .../0 and start .../0/Download/x give [0, Download,
        // x].
        while (true) {
            finalPath = finalPath.getParentFile();
            if (finalPath == null) {
                break;
            }

            if (finalPath.equals(root.getParentFile())) {
                break;
            }
            pathItems.add(0, new PathItem(finalPath.getName(), finalPath.getAbsolutePath(), true));
        }

    }

    private void initViews() {
        if (TextUtils.isEmpty(title)) {
            title = getResources().getString(R.string.fs_select);
        }
        setTitleText(title);

        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Only directory mode gets the overflow menu, whose item asks the current page to show its
        // create-directory dialog.
        if (type == FileType.DIRECTORY) {
            setMoreEnabled(true);
            clearTitleMenu();
            addTitleMenuItem(getString(R.string.fs_create_file_title), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (currentFragment != null) {
                        currentFragment.registerListener();
                    }
                }
            });

        } else {
            setMoreEnabled(false);
        }

        if (type == FileType.DIRECTORY) {
            doneButton = addIconAction(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_done));
            doneButton.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current page's directory is saved as the next start path and returned as
                    // the result.
                    getPreferenceManager().setLastSelectedFilePath(pathItems.get(pager.getCurrentItem()).path);
                    setResultFile(new File(pathItems.get(pager.getCurrentItem()).path));
                    finish();
                }
            });
            doneButton.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
            doneButton.setVisibility(View.VISIBLE);
        }

        tabScrollView = (HorizontalScrollView) findViewById(R.id.tab_bg_ll);
        tabAdapter = new TabAdapter();
        tabListView = (HorizontalListView) findViewById(R.id.tab_ll);
        tabListView.setDividerEnabled(true);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(getResources().getColor(R.color.skin_title_tab_dark), PorterDuff.Mode.SRC_ATOP);
        Drawable divider = getResources().getDrawable(R.drawable.ic_action_arrow_right);
        divider.setColorFilter(filter);
        tabListView.setDivider(divider);
        tabListView.setAdapter(tabAdapter);

        // On every layout pass, the tab list is padded on the left by the back icon's width minus
        // 10dp.
        tabListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                View backIv = findViewById(R.id.back_iv);
                int width = backIv.getMeasuredWidth();
                tabListView.setPadding(width - DensityUtils.dpToPx(getApplicationContext(), 10.0F), 0, 0, 0);
            }
        });

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectPathItem(position, true);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pagerAdapter = new FilePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        selectPathItem(pathItems.size() - 1, false);
    }

    /**
     * Makes position the deepest entry: entries after it are removed, only it is marked selected,
     * and both adapters redraw. E.g. tabs [0, Download, a] with position 1 become [0, Download].
     * Out-of-range positions, including -1 from an empty list, do nothing.
     */
    private void selectPathItem(int position, boolean pageChanged) {
        if (position < 0 || position >= pathItems.size()) {
            return;
        }

        for (int i = 0; i < pathItems.size(); i++) {
            if (i > position) {
                pathItems.remove(i);
                // Step back after a removal so the loop looks again at the index the next entry
                // shifted into.
                i--;
                continue;
            }

            PathItem item = pathItems.get(i);
            if (i == position) {
                item.selected = true;
            } else {
                item.selected = false;
            }
        }
        tabAdapter.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();
        // When called from onPageSelected, the pager is already on position; other callers need it
        // moved.
        if (!pageChanged) {
            pager.setCurrentItem(position);
        }
        // After a 50 ms delay, the tab strip scrolls to its right end, where the deepest tab sits.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tabScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        }, 50);
    }

    /**
     * FilePicker.onActivityResult reads this "file" extra back.
     */
    private void setResultFile(File file) {
        Intent intent = new Intent();
        intent.putExtra("file", file);
        setResult(RESULT_OK, intent);
    }


    /**
     * Appends a subdirectory as the new last page. The end of the list is the current page,
     * because selectPathItem drops every entry beyond the selection.
     */
    private void enterDirectory(File file) {
        pathItems.get(pager.getCurrentItem()).selected = false;

        PathItem item = new PathItem(file.getName(), file.getAbsolutePath(), true);
        pathItems.add(item);
        tabListView.setDividerEnabled(true);
        tabAdapter.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();
        // The page listener is detached while the pager jumps, so this programmatic change does
        // not also run selectPathItem; an equivalent listener is attached again afterwards.
        pager.setOnPageChangeListener(null);
        pager.setCurrentItem(pathItems.size() - 1);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectPathItem(position, true);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tabScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        }, 50);
    }


    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        if (currentFragment != null) {
            currentFragment.refresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.export);
        initPathItems();
        initViews();
    }


    /**
     * title is the tab label, path is the directory a page lists, and selected picks the
     * highlighted tab colour.
     */
    private final class PathItem {
        public String title;
        public String path;
        public boolean selected;

        public PathItem(String title, String path, boolean selected) {
            this.title = title;
            this.path = path;
            this.selected = selected;
        }
    }

    private final class TabAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pathItems.size();
        }

        @Override
        public Object getItem(int position) {
            return pathItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(FileChooserActivity.this).inflate(R.layout.category_tab_list_item, null);
            TextView tabTv = (TextView) view.findViewById(R.id.category_tab_tv);
            final PathItem item = pathItems.get(position);
            tabTv.setText(item.title);
            if (item.selected) {
                tabTv.setTextColor(getResources().getColor(R.color.skin_title_tab_light));
            } else {
                tabTv.setTextColor(getResources().getColor(R.color.skin_title_tab_dark));
            }
            // Tapping a non-selected tab goes back to that directory and drops the deeper tabs;
            // tapping the selected tab does nothing.
            tabTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (item.selected) {

                    } else {
                        selectPathItem(position, false);
                    }
                }
            });
            return view;
        }
    }

    private class FilePagerAdapter extends FragmentPagerAdapter {

        public FilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * POSITION_NONE makes each notifyDataSetChanged rebuild every page, so an index that now
         * maps to a different path gets a fresh page.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return pathItems.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Created without arguments; path, type and listener are set in instantiateItem.
            return Fragment.instantiate(getApplicationContext(), FileListFragment.class.getName());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return an existing fragment from the FragmentManager, so path,
            // type and listener are set on every call.
            FileListFragment fragment = (FileListFragment) super.instantiateItem(container, position);

            final FileListFragment finalFragment = fragment;
            finalFragment.setPath(pathItems.get(position).path);
            finalFragment.setType(type);
            // A directory opens as a new page. A file is returned only outside directory mode,
            // after its parent is saved as the next start path; otherwise the tap is ignored.
            finalFragment.setOnFileClickListener(new FileListFragment.OnFileClickListener() {
                @Override
                public void onFileClick(File file) {
                    if (file.isDirectory()) {
                        enterDirectory(file);
                        return;
                    }

                    if (type != FileType.DIRECTORY) {
                        getPreferenceManager().setLastSelectedFilePath(file.getParentFile().getAbsolutePath());
                        setResultFile(file);
                        finish();
                    }
                }
            });

            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            FileListFragment fragment = (FileListFragment) object;
            if (fragment != currentFragment) {
                currentFragment = fragment;
            }
        }
    }

}
