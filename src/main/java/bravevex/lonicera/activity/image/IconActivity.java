/*
 * Searches icons by keyword through a WebView page and returns the one the user picks, as SVG XML,
 * as the activity result. loadPage formats a configured search URL with the keyword and page
 * number and loads it. When the page finishes, PageClient loads a second configured URL after 1.5
 * s, and page script passes the page source to SourceBridge.showSource. That source is parsed
 * through TaskExecutor into SvgIcon entries, which are added to results and shown by IconAdapter
 * five per row. The loading flag, the page counter and endReached are shared by the scroll, search
 * and bridge callbacks, so only one page load runs at a time and paging stops once a page yields
 * nothing.
 */
package bravevex.lonicera.activity.image;


import bravevex.lonicera.R;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.account.ActivityResultDispatcher;
import bravevex.lonicera.activity.transactions.SearchHistoryView;
import bravevex.lonicera.widget.MonospaceLayout;
import bravevex.lonicera.widget.TitleView;

import bravevex.lonicera.util.SvgUtils;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.util.KeywordManager;
import bravevex.android.sdk.http.AsyncCallback;

/**
 * icon搜索界面
 *
 */
public class IconActivity extends TitleActivity {
    /**
     * Icons per grid row; IconAdapter uses it both as the column count and to split results into
     * rows.
     */
    public final int pageSize = 5;

    public EditText searchInput;
    public WebView webView;
    public ListView listView;
    public BaseAdapter adapter;
    public TextView emptyView;
    public SearchHistoryView searchHistoryView;

    /**
     * Current search term; scroll-triggered paging reuses it, so each new search sets it before
     * calling search.
     */
    public String keyword;
    public final List<SvgIcon> results = new ArrayList<>();
    /**
     * Number of the last page requested; loadPage increments it before loading, so after the first
     * request of a search it is 1.
     */
    public int page = 0;
    /**
     * Set once a non-empty page source parses to no icons; it blocks scroll-triggered paging until
     * search resets it.
     */
    public volatile boolean endReached = false;
    /**
     * True from loadPage until handleIcons finishes; while it is set, further loadPage calls
     * return early.
     */
    public volatile boolean loading = false;


    /**
     * 更新数据
     */
    private void updateViews() {
        // With no results the empty text replaces the list. On the first page, a scroll back to
        // the top is posted with a 50 ms delay.
        if (results.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.lonicera_icons_empty);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            if (this.page == 1) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelectionFromTop(0, 0);
                    }
                }, 50);
            }
        }
    }

    /**
     * 根据关键字搜索icon
     */
    private void search(String key) {
        // Resets paging so the next loadPage requests page 1. Clearing loading here lets a new
        // search start even while a previous page is still outstanding.
        if (!TextUtils.isEmpty(key)) {
            KeywordManager.getInstance(this).add(key);
        }
        searchInput.clearFocus();
        page = 0;
        endReached = false;
        loading = false;
        loadPage(key, false);
    }

    /**
     * Keyword passed in by the launching intent under "keyword"; it is null when absent.
     */
    private void readKeyword() {
        Intent intent = getIntent();
        this.keyword = intent.getStringExtra("keyword");
    }

    private void initViews() {
        setMoreEnabled(false);
        // Title-bar searches with an empty keyword are ignored.
        setSearchListener(new TitleView.OnSearchListener() {
            @Override
            public void onSearch(String keyword) {
                if (TextUtils.isEmpty(keyword)) {
                    return;
                }
                IconActivity.this.keyword = keyword;
                search(keyword);
            }
        });
        ImageView search = findViewById(R.id.search_img);
        search.setPadding(0, 0, DensityUtils.dpToPx(this, 16), 0);
        searchInput = findViewById(R.id.search_input);
        searchInput.setHint(R.string.lonicera_icons_search_hint);
        searchInput.setHintTextColor(getResources().getColor(R.color.lonicera_text_sub_color));

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.addJavascriptInterface(new SourceBridge(), "local_obj");
        webView.setWebViewClient(new PageClient());

        listView = findViewById(R.id.list_view);
        adapter = new IconAdapter();
        TextView textView = new TextView(this);
        textView.setText(R.string.lonicera_tip_search_for_more);
        textView.setTextColor(getResources().getColor(R.color.lonicera_text_gray_color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.lonicera_text_size_small));
        int padding = DensityUtils.dpToPx(this, 8);
        textView.setPadding(padding, 0, padding, 0);
        listView.addHeaderView(textView);
        listView.setAdapter(adapter);
        // The next page is requested only when the last row is visible and its bottom sits exactly
        // on the list's inner bottom edge, meaning the list is scrolled fully down, and the end
        // has not been reached. loadPage itself drops calls while a load is running.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount == totalItemCount && !endReached) {
                    View lastItemView = listView.getChildAt(listView.getChildCount() - 1);
                    if (lastItemView != null) {
                        if (lastItemView.getBottom() == listView.getHeight() - listView.getPaddingBottom()) {
                            loadPage(keyword, false);
                        }
                    }
                }
            }
        });

        emptyView = findViewById(R.id.empty_view);

        searchHistoryView = findViewById(R.id.history);
        searchHistoryView.setKeywordManager(KeywordManager.getInstance(this));
        searchHistoryView.setListener(new SearchHistoryView.OnKeywordListener() {
            public void onKeywordSelected(String keyword) {
                IconActivity.this.keyword = keyword;
                ViewUtils.setTextAndSelectEnd(searchInput, keyword);
                search(keyword);
            }
        });
        // Focusing the input shows the search history; losing focus, which search causes, hides
        // it.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchHistoryView.refresh();
                } else {
                    searchHistoryView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lonicera_activity_icons);
        readKeyword();
        initViews();
        // A keyword from the intent is shown in the input and searched at once.
        if (!TextUtils.isEmpty(keyword)) {
            ViewUtils.setTextAndSelectEnd(searchInput, keyword);
            search(keyword);
        }
    }

    /**
     * 加载下一页的icon数据
     *
     * @param silent  是否静默
     */
    public final void loadPage(String keyword, boolean silent) {
        // These early returns happen before page is incremented, so a blocked or offline call
        // leaves the page number unchanged.
        if (loading) {
            return;
        }
        if (!KeyboardUtils.isNetworkAvailable(this)) {
            showToastRes(R.string.lonicera_no_network);
            return;
        }
        KeyboardUtils.hideKeyboard(searchInput);
        loading = true;
        page++;
        if (!silent) {
            showLoadingDialogRes(R.string.lonicera_search_loading);
        }
        // The configured suffix is appended to the base URL and used as a format string, with the
        // encoded keyword and the page number as its arguments. For example, the second request
        // for "cat" passes "2".
        String url = ActivityResultDispatcher.getIconSearchUrl() + ActivityResultDispatcher.iconSearchConfig.optString(0);
        url = String.format(url, Uri.encode(keyword), String.valueOf(page));
        webView.loadUrl(url);
    }

    /**
     * Hands the chosen icon's raw SVG XML back to the caller under "svgXml" and closes.
     */
    public final void returnIcon(SvgIcon icon) {
        Intent data = new Intent();
        data.putExtra("svgXml", icon.xml);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    public final class PageClient extends WebViewClient {
        /**
         * After each page finishes, waits 1.5 s and then loads the second configured URL into the
         * same view. The bridge's showSource is the only path that turns page content into
         * results.
         */
        public void onPageFinished(WebView view, String url) {
            TaskExecutor.runDelayed(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl(ActivityResultDispatcher.iconSearchConfig.optString(1));
                }
            }, 1500);
        }

        /**
         * Every navigation stays inside this WebView.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    public final class SourceBridge {

        /**
         * Callable from page script under the name local_obj. The source is parsed on
         * TaskExecutor, and handleIcons merges the result.
         */
        @JavascriptInterface
        public void showSource(final String source) {
            TaskExecutor.execute(new AsyncCallback<List<SvgIcon>>() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(List<SvgIcon> result) {
                    handleIcons(result);
                }

                @Override
                public List<SvgIcon> getResult() {
                    return parseIcons(source);
                }

                private void handleIcons(List<SvgIcon> icons) {
                    dismissWaitDialog();
                    // Page 1 replaces earlier results and later pages append to them. A page with
                    // no icons marks the end only when its source was non-empty. If the first page
                    // may have more after it, page 2 is fetched silently at once, without the
                    // loading dialog.
                    if (page == 1) {
                        results.clear();
                    }
                    if (icons == null || icons.isEmpty()) {
                        if (!TextUtils.isEmpty(source)) {
                            endReached = true;
                        }
                    } else {
                        results.addAll(icons);
                        endReached = false;
                    }
                    updateViews();
                    loading = false;
                    if (page == 1 && !endReached) {
                        loadPage(keyword, true);
                    }
                }
            }, 0);
        }

    }

    /**
     * icon 适配器
     *
     */
    public final class IconAdapter extends BaseAdapter {

        public int getCount() {
            // Rounds up to whole rows of pageSize. For example, 12 icons give 12 % 5 = 2, so 12 /
            // 5 + 1 = 3 rows, while 10 icons give exactly 2.
            int result = results.size() % pageSize;
            if (result == 0) {
                result = results.size() / pageSize;
            } else {
                result = results.size() / pageSize + 1;
            }
            return result;
        }

        public Object getItem(int position) {
            // Returns the first icon of the row.
            return results.get(position * pageSize);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows are emptied and refilled. Each row holds results from position*pageSize up
         * to the next row's start or the end of the list; with 12 icons, row 2 shows indexes 10
         * and 11.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            MonospaceLayout layout;
            if (convertView != null) {
                layout = (MonospaceLayout) convertView;
                layout.removeAllViews();
            } else {
                layout = new MonospaceLayout(IconActivity.this);
                layout.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
                layout.setColumnCount(pageSize);
                layout.setDividerHorizontal(DensityUtils.dpToPx(IconActivity.this, 16));
                layout.setDividerVertical(DensityUtils.dpToPx(IconActivity.this, 16));
            }
            for (int i = position * pageSize; i < Math.min(results.size(), (position + 1) * pageSize); i++) {
                final SvgIcon item = results.get(i);
                ImageView icon = new ImageView(IconActivity.this);
                icon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dpToPx(IconActivity.this, 48)));
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                icon.setImageDrawable(item.drawable);
                // Tapping an icon returns it and finishes the activity.
                icon.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        returnIcon(item);
                    }
                });
                layout.addView(icon);
            }

            return layout;
        }
    }

    /**
     * 解析返回内容
     */
    public final List<SvgIcon> parseIcons(String content) {
        // Repeatedly cuts the content at the next begin marker (config entry 2), then finds the
        // end marker (entry 3). Each icon's text runs to six characters past where the end marker
        // starts. The loop stops when either marker is missing.
        List<SvgIcon> icons = new ArrayList<>();
        while (true) {
            int beginIndex = content.indexOf(ActivityResultDispatcher.iconSearchConfig.optString(2));// 查找下一个图标的开始标记
            if (beginIndex < 0) {
                break;
            }
            content = content.substring(beginIndex);
            int endIndex = content.indexOf(ActivityResultDispatcher.iconSearchConfig.optString(3));// 查找结束标记
            if (endIndex < 0) {
                break;
            }
            endIndex = endIndex + 6;
            try {
                String iconXml = content.substring(0, endIndex);
                // Each snippet is rendered at 48 dp and snippets that give no drawable are
                // skipped. A snippet that throws is also skipped, by advancing past it, but never
                // beyond the end of the content.
                Drawable drawable = SvgUtils.createDrawable(iconXml, DensityUtils.dpToPx(this, 48));
                if (drawable != null) {
                    SvgIcon icon = new SvgIcon(iconXml, drawable);
                    icons.add(icon);
                }
                content = content.substring(endIndex);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
                content = content.substring(Math.min(endIndex, content.length()));
            }
        }
        return icons;
    }

}
