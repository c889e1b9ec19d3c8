/*
 * Activity for searching stocks and returning the chosen one to its caller. A search starts from
 * the "keyword" intent extra, the title search listener or a history keyword; performSearch
 * records it, hides the keyboard and hands off to loadSearchResults, while the category history
 * entry goes through searchByHistory instead. Both background tasks fill the shared results list,
 * which StockResultAdapter reads, and then call refreshResultList. Tapping a row loads that
 * stock's price history and finishes with the stock as the activity result.
 */
package bravevex.lonicera.activity.currency;


import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.transactions.SearchHistoryView;
import bravevex.lonicera.model.Stock;
import bravevex.lonicera.network.stock.StockManager;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.KeywordManager;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.TitleView;

import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.model.DateTime;
import bravevex.lonicera.util.KeyboardUtils;

/**
 * 搜索股票
 *
 */
public class SearchStockActivity extends TitleActivity {
    /**
     * Last keyword searched; it is set from the intent, the title search listener or a history
     * keyword selection.
     */
    private String keyword;
    //搜索结果列表数据
    private final List<Stock> results = new ArrayList<>();
    private EditText searchInput;
    private ListView resultList;
    private BaseAdapter adapter;
    private TextView emptyView;
    private SearchHistoryView historyView;

    /**
     * True from the start of a search task until its onResult, and shared by loadSearchResults and
     * searchByHistory, so only one search runs at a time; a request made meanwhile is dropped, not
     * queued.
     */
    private volatile boolean searching = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_stock);

        readKeywordFromIntent();
        // Must run before performSearch, because searchInput, the list and the empty view are
        // assigned here.
        initViews();
        //如果keyword不为空，则直接搜索
        if (!TextUtils.isEmpty(keyword)) {
            ViewUtils.setTextAndSelectEnd(searchInput, keyword);
            performSearch(keyword);
        }
    }

    private void readKeywordFromIntent() {
        // The extra may be absent; the null keyword then fails the isEmpty check in onCreate and
        // no automatic search happens.
        keyword = getIntent().getStringExtra("keyword");
    }

    private void initViews() {
        getTitleView().setVisibility(View.GONE);
        setSearchListener(new TitleView.OnSearchListener() {
            @Override
            public void onSearch(String keyword) {
                // A blank query is ignored and the keyword field keeps its previous value.
                if (TextUtils.isEmpty(keyword)) {
                    return;
                }
                SearchStockActivity.this.keyword = keyword;
                performSearch(keyword);
            }
        });

        ImageView searchImage = findViewById(R.id.search_img);
        //调整搜索图标的位置
        searchImage.setPadding(0, 0, DensityUtils.dpToPx(this, 16), 0);

        searchInput = findViewById(R.id.search_input);
        searchInput.setHint(R.string.search_stock_hint);
        searchInput.setHintTextColor(getResources().getColor(R.color.hint));

        resultList = findViewById(R.id.result_lv);
        adapter = new StockResultAdapter();
        resultList.setAdapter(adapter);

        emptyView = findViewById(R.id.empty_tv);

        historyView = findViewById(R.id.history_view);
        historyView.setKeywordManager(KeywordManager.getInstance(this));
        historyView.setListener(new SearchHistoryView.OnKeywordListener() {
            @Override
            public void onKeywordSelected(String keyword) {
                SearchStockActivity.this.keyword = keyword;
                ViewUtils.setTextAndSelectEnd(searchInput, keyword);
                performSearch(keyword);
            }
        });
        // The entry is labelled with the stock_category string, and searchByHistory compares
        // item.keyword against that same string to decide what to load.
        historyView.addHistory(getString(R.string.stock_category), new SearchHistoryView.OnHistoryListener() {
            @Override
            public void onHistoryClicked(SearchHistoryView.KeywordHistory item) {
                searchInput.clearFocus();
                KeyboardUtils.hideKeyboard(searchInput);

                //搜索
                searchByHistory(item);
            }
        });

        // Gaining focus refreshes the history panel, and losing focus hides it, so the clearFocus
        // calls in performSearch and the history click also hide the panel.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    historyView.refresh();
                } else {
                    historyView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Shows the empty view for an empty result set, otherwise shows the list and notifies the
     * adapter of the new data.
     */
    private void refreshResultList() {
        if (results.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();

            //延迟50ms让列表滚到最上面
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resultList.setSelectionFromTop(0, 0);
                }
            }, 50);
        }
    }

    /**
     * The keyword is stored in the history before the search starts, so it is recorded even when
     * loadSearchResults drops the request because another search is running.
     */
    private void performSearch(String keyword) {
        //记录关键字到历史
        if (!TextUtils.isEmpty(keyword)) {
            KeywordManager.getInstance(this).add(keyword);
        }

        // Clearing focus fires the focus listener, which hides the history panel before results
        // appear.
        searchInput.clearFocus();
        KeyboardUtils.hideKeyboard(searchInput);
        loadSearchResults(keyword);
    }

    /**
     * 按关键字搜索股票
     */
    private void loadSearchResults(final String keyword) {
        // Another search is already in flight, so this one is skipped without any feedback.
        if (searching) {
            return;
        }
        searching = true;

        TaskExecutor.execute(new AsyncCallback<List<Stock>>() {
            @Override
            public void onStart() {
                showWaitDialog();
            }

            @Override
            public List<Stock> getResult() {
                List<Stock> stocks = StockManager.search(keyword);
                StockManager.loadQuotes(stocks, 10000);

                //过滤掉没有价格的股票
                for (int i = 0; stocks != null && i < stocks.size(); i++) {
                    Stock stock = stocks.get(i);
                    if (stock.price == null) {
                        // After a removal the next element shifts into slot i, so i is decremented
                        // to check it too; for [A(no price), B], A is removed at 0, i becomes -1,
                        // then 0 checks B.
                        stocks.remove(i);
                        i--;
                    }
                }
                return stocks;
            }

            @Override
            public void onResult(List<Stock> stocks) {
                // The flag is cleared first, so a new search can start as soon as results arrive.
                searching = false;

                dismissWaitDialog();

                // Results are cleared even when stocks is null or empty, so a failed search shows
                // the empty view instead of stale rows.
                results.clear();
                if (stocks != null && !stocks.isEmpty()) {
                    results.addAll(stocks);
                }

                refreshResultList();
            }
        }, 0);
    }

    private void searchByHistory(final SearchHistoryView.KeywordHistory item) {
        if (searching) {
            return;
        }
        searching = true;

        TaskExecutor.execute(new AsyncCallback<List<Stock>>() {
            @Override
            public void onStart() {
                showWaitDialog();
            }

            @Override
            public List<Stock> getResult() {
                // Only the category entry produces a list; any other history item returns null and
                // ends in the empty view.
                if (item.keyword.equals(getString(R.string.stock_category))) {
                    return StockManager.getStocks(-1);
                }
                return null;
            }

            @Override
            public void onResult(List<Stock> stocks) {
                searching = false;

                dismissWaitDialog();

                results.clear();
                if (stocks != null && !stocks.isEmpty()) {
                    results.addAll(stocks);
                }

                refreshResultList();
            }
        }, 0);
    }

    /**
     * 加载股票对应的历史价格
     */
    private void loadStockHistory(final Stock stock) {
        // Not guarded by the searching flag; repeated row taps are limited only by the row's
        // ThrottledClickListener.
        TaskExecutor.execute(new AsyncCallback<List<DateTime>>() {
            @Override
            public void onStart() {
                showWaitDialog();
            }

            @Override
            public List<DateTime> getResult() {
                return StockManager.getHistories(stock, 180);
            }

            @Override
            public void onResult(List<DateTime> histories) {
                dismissWaitDialog();

                //如果还没有历史报价数据，则用市场报价和昨日收盘价作为历史数据
                if (histories == null || histories.isEmpty()) {
                    if (histories == null) {
                        histories = new ArrayList<>();
                    }

                    // With price 13 and yesterdayClose 12.5, histories becomes [previous day at
                    // 12.5, now at 13], yesterday first; with yesterdayClose 0 or below, only the
                    // current point is added.
                    DateTime marketPrice = new DateTime(System.currentTimeMillis());
                    marketPrice.value = stock.price;
                    if (stock.yesterdayClose > 0) {
                        DateTime yesClosePrice = marketPrice.previousDay();
                        yesClosePrice.value = stock.yesterdayClose;
                        histories.add(yesClosePrice);
                    }
                    histories.add(marketPrice);
                }

                // Histories are attached before finishing, so the caller receives them inside the
                // returned stock.
                stock.setHistories(histories);
                finishWithStock(stock);
            }
        }, 0);
    }

    private void finishWithStock(Stock stock) {
        Intent result = new Intent();
        // The caller reads the result under the "stock" key.
        result.putExtra("stock", stock);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Reads the activity's results list directly, so any change to it must be followed by
     * notifyDataSetChanged, as refreshResultList does.
     */
    private final class StockResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, since stocks carry no id used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; a new row is inflated only when none is supplied.
            if (convertView == null) {
                convertView = LayoutInflater.from(SearchStockActivity.this).inflate(R.layout.item_search_stock, null);
            }
            final Stock stock = results.get(position);

            // Views are looked up on every bind, since the row keeps no holder.
            TextView searchResultNameText = convertView.findViewById(R.id.name_tv);
            TextView searchResultPriceText = convertView.findViewById(R.id.price_tv);
            TextView searchResultDetailText = convertView.findViewById(R.id.detail_tv);
            TextView searchResultIncreaseText = convertView.findViewById(R.id.increase_tv);

            //设置变化值的圆角底色
            searchResultIncreaseText.setBackground(DrawableFactory.createRoundedDrawable(getApplicationContext(), getResources().getColor(R.color.increase_bg), 16));

            searchResultNameText.setText(stock.name);
            // Price is shown with 4 decimals and the increase with 2 decimals plus a sign.
            searchResultPriceText.setText(MoneyFormatter.formatNumber(stock.price, 4));
            // Detail line joins symbol, localized market name and code.
            searchResultDetailText.setText(StringUtils.join(new String[]{stock.symbol,
                    stock.market.getName(SearchStockActivity.this), stock.code}));

            searchResultIncreaseText.setText(MoneyFormatter.formatSignedAmount(stock.getIncrease(), 2, true));

            // The listener is replaced on every bind so a recycled row opens the stock now at this
            // position, not the one it showed before.
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    loadStockHistory(stock);
                }
            });
            return convertView;
        }
    }

}
