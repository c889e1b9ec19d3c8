/*
 * Shows a list of currencies with their rates against a chosen base currency, with the base kept
 * first. On create it loads the list from a saved file or the sorted defaults, then loads rates
 * from a cached JSON file in app storage or from a bundled asset and applies them. The list order
 * is written back when the screen is destroyed. Tapping a row, or dragging a row into or out of
 * the top slot, makes that currency the base: it is stored in sync settings and the rates are
 * recomputed. The refresh action fetches quotes over the network, rebuilds a rates JSON, saves it
 * to the cache file and reapplies it.
 */
package bravevex.lonicera.activity.currency;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.Task;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.RateQuote;
import bravevex.lonicera.network.rate.ExchangeRateRequest;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 汇率管理界面
 */
public class ExchangeRateActivity extends TitleActivity {
    /**
     * Shared by the adapter, the drag callback and the save in onDestroy; applyRates and drags
     * reorder it in place.
     */
    List<Currency> currencies = new ArrayList<>();
    RecyclerView recyclerView;
    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * Stays null if loading rates throws; later applyRates calls then return early and rows keep
     * their current rates.
     */
    private ExchangeRates rates;
    private ItemTouchHelper itemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.currency_exchange_rate);
        loadCurrencies();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the current order, including drag reorders and the base moved to the top, so the
        // next loadCurrencies reads it back.
        CurrencyRepository.saveToFile(getApplicationContext(), currencies);
    }

    private void loadCurrencies() {
        currencies.clear();
        List<Currency> currencyList;
        // A saved list takes precedence over the sorted defaults.
        if (CurrencyRepository.hasCache(getApplicationContext())) {
            currencyList = CurrencyRepository.loadFromFile(getApplicationContext());
        } else {
            currencyList = CurrencyRepository.getSortedCurrencies(getApplicationContext());
        }
        if (currencyList != null && !currencyList.isEmpty()) {
            currencies.addAll(currencyList);
        }
        // If loading rates throws, the currencies are still listed with whatever rate they hold.
        try {
            rates = loadRates();
            applyRates(currencies, rates);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private ExchangeRates loadRates() throws IOException {
        // The cache file wins; the bundled asset is read only when loadCachedRates returns null,
        // as it does when no cache file exists.
        ExchangeRates rates = loadCachedRates();
        if (rates == null) {
            rates = loadAssetRates();
        }
        return rates;
    }

    private ExchangeRates loadCachedRates() throws IOException {
        File cacheFile = getRateCacheFile();
        if (!cacheFile.exists()) {
            return null;
        }
        return ExchangeRates.fromString(cacheFile.getAbsolutePath());
    }

    private ExchangeRates loadAssetRates() throws IOException {
        return ExchangeRates.fromStream(getAssets().open("ExchangeRate.json"));
    }

    /**
     * The base code is stored first because applyRates reads it back from sync settings; the list
     * is then refreshed and scrolled to the top, where the new base now sits. currencyName is used
     * only for the toast.
     */
    private void setBaseCurrency(String currencyName, String currencyCode) {
        getSyncSettings().setRateBaseCurrency(currencyCode);
        applyRates(currencies, rates);
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
        showToast(getResources().getString(R.string.currency_as_base, currencyName));
    }

    private void applyRates(List<Currency> currencies, ExchangeRates rates) {
        if (currencies == null || currencies.isEmpty() || rates == null) {
            return;
        }
        String baseCode = getSyncSettings().getRateBaseCurrency();
        // Falls back to USD when no base is stored or the rates lack it, e.g. a stored code absent
        // from rates.rates yields USD.
        if (TextUtils.isEmpty(baseCode) || !rates.rates.containsKey(baseCode)) {
            baseCode = "USD";
        }
        Currency baseCurrency = null;
        for (int i = 0; i < currencies.size(); i++) {
            Currency currency = currencies.get(i);
            // Every item is recomputed, the base included.
            currency.rate = rates.convert(baseCode, currency.code);
            // Matched case-insensitively; if no item carries the base code, the order is left as
            // is.
            if (currency.code.equalsIgnoreCase(baseCode)) {
                baseCurrency = currency;
            }
        }
        // Keep the base currency at the top of the list
        if (baseCurrency != null) {
            // Moves the base to the front while the others keep their relative order, e.g. [EUR,
            // JPY, GBP] with base GBP becomes [GBP, EUR, JPY].
            currencies.remove(baseCurrency);
            currencies.add(0, baseCurrency);
        }
    }

    final File getRateCacheFile() {
        // Same name as the bundled asset but in the internal files directory; refreshRates writes
        // it and loadCachedRates reads it.
        return new File(getFilesDir(), "ExchangeRate.json");
    }

    private void initViews() {
        setMoreEnabled(false);

        ImageView dragIco = addIconAction(R.drawable.ic_drag_handle_black_24dp, 0, null,
                getString(R.string.currency_converter));
        dragIco.setPadding(DensityUtils.dpToPx(this, 12.0F), 0, DensityUtils.dpToPx(this, 12.0F), 0);
        dragIco.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        dragIco.setOnClickListener(new ThrottledClickListener(500) {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openCurrencyConverter(ExchangeRateActivity.this);
            }
        });

        ImageView refreshIco = addIconAction(R.drawable.ic_cached_black_24dp, 0, null,
                getString(R.string.app_refresh));
        refreshIco.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        refreshIco.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        refreshIco.setOnClickListener(new ThrottledClickListener(500) {
            @Override
            public void onThrottledClick(View v) {
                // A non-silent refresh shows the title progress and result toasts.
                refreshRates(false);
            }
        });

        setTitle(R.string.currency_exchange_rate);
        recyclerView = findViewById(R.id.currency_lv);
        adapter = new RateAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        ItemTouchCallback callback = new ItemTouchCallback();
        itemTouchHelper = new ItemTouchHelper(callback);
        // Attaching enables long-press drag as configured by ItemTouchCallback.
        itemTouchHelper.attachToRecyclerView(recyclerView);

        adapter.notifyDataSetChanged();
    }

    /**
     * silent only suppresses toasts and the title progress; the data path is the same.
     */
    private void refreshRates(final boolean silent) {
        ExchangeRateRequest request = new ExchangeRateRequest(this);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onSuccess(int resultCode, List<RateQuote> quotes) {
                // A non-OK code or a null or empty quote list leaves the cache file and the
                // current rates untouched.
                if (resultCode != ResultCode.RC_OK || quotes == null || quotes.isEmpty()) {
                    if (!silent) {
                        showToastRes(R.string.app_connection_failed);
                    }
                    return;
                }

                try {
                    // Builds the cache shape: timestamp in seconds, a base taken from the first
                    // quote only, and quotes keyed by base and quote codes concatenated, e.g. base
                    // USD, quote EUR, rate 0.9 gives "USDEUR": 0.9.
                    JSONObject json = new JSONObject();
                    JSONObject subJson = new JSONObject();
                    for (int i = 0; i < quotes.size(); i++) {
                        RateQuote quote = quotes.get(i);
                        subJson.put(quote.base + quote.quote, quote.rate);
                    }
                    json.put("timestamp", System.currentTimeMillis() / 1000);
                    json.put("base", quotes.get(0).base);
                    json.put("quotes", subJson);

                    ExchangeRates rates = ExchangeRates.fromJson(json.toString());
                    // The file is saved before the field is replaced, so if saving throws, the
                    // in-memory rates stay as they were and the failure toast shows.
                    rates.save(getRateCacheFile().getAbsolutePath());
                    ExchangeRateActivity.this.rates = rates;

                    applyRates(currencies, rates);
                    adapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(0);

                    // Recorded only after a successful save and apply; note it is in milliseconds,
                    // while the JSON timestamp is in seconds.
                    getPreferenceManager().setLastExchangeRateUpdateTime(System.currentTimeMillis());
                    if (!silent) {
                        showToastRes(R.string.currency_exchange_rate_updated);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!silent) {
                        showToastRes(R.string.app_connection_failed);
                    }
                }
            }

            @Override
            protected void onFinish() {
                // Hides the title progress that a non-silent refresh shows after queuing the
                // request.
                if (!silent) {
                    hideTitleProgress();
                }
            }
        });
        TaskExecutor.execute((Task) request);
        if (!silent) {
            showTitleProgress();
        }
    }

    private class RateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ExchangeRateActivity.this)
                    .inflate(R.layout.currency_exchange_rate_list_item, parent, false);
            return new CurrencyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CurrencyViewHolder cvh = (CurrencyViewHolder) holder;
            final Currency currency = currencies.get(position);
            cvh.iconView.setImageResource(currency.icon);
            cvh.nameView.setText(currency.getLocalizedName(getApplicationContext()));
            cvh.symbolView.setText(currency.code);
            // A negative rate is shown as "--".
            cvh.rateView.setText(currency.rate < 0 ? "--" : MoneyFormatter.format(currency.rate, 4, 10));
            cvh.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBaseCurrency(currency.getLocalizedName(getApplicationContext()), currency.code);

                }
            });
            // The first row gets 8dp top padding and the last row 8dp bottom padding, and others
            // are reset to zero because holders are rebound at different positions. With a single
            // row, only the top padding applies.
            if (position == 0) {
                cvh.rootLayout.setPadding(0, DensityUtils.dpToPx(getApplicationContext(), 8.0F), 0, 0);
            } else if (position == currencies.size() - 1) {
                cvh.rootLayout.setPadding(0, 0, 0, DensityUtils.dpToPx(getApplicationContext(), 8.0F));
            } else {
                cvh.rootLayout.setPadding(0, 0, 0, 0);
            }
        }

        @Override
        public int getItemCount() {
            return currencies.size();
        }
    }

    private class CurrencyViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView symbolView;
        public TextView rateView;
        public View itemLayout;
        public View rootLayout;

        public CurrencyViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.icon_iv);
            nameView = view.findViewById(R.id.name_tv);
            symbolView = view.findViewById(R.id.symbol_tv);
            rateView = view.findViewById(R.id.rate_tv);
            itemLayout = view.findViewById(R.id.item_ll);
            rootLayout = view.findViewById(R.id.root_ll);
        }
    }

    /**
     * Only vertical drags are allowed; the swipe flags are 0, so no swipe occurs, even though
     * swiping reports enabled and onSwiped is empty.
     */
    private class ItemTouchCallback extends ItemTouchHelper.Callback {

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;

        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            return makeMovementFlags(dragFlags, 0);

        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder fromViewHolder, RecyclerView.ViewHolder toViewHolder) {
            // The adapter uses a single view type, so this check passes for any pair of rows.
            if (fromViewHolder.getItemViewType() != toViewHolder.getItemViewType()) {
                return false;
            }

            int fromPos = fromViewHolder.getAdapterPosition();
            int toPos = toViewHolder.getAdapterPosition();

            // Guards against positions of -1 or past the end, which getAdapterPosition can report
            // while the layout is changing.
            if (fromPos >= 0 && fromPos < currencies.size() && toPos >= 0 && toPos < currencies.size()) {
                Collections.swap(currencies, fromPos, toPos);
                adapter.notifyItemMoved(fromPos, toPos);

                // When a move touches the top slot, the item now at index 0 becomes the base, e.g.
                // dragging EUR from 1 to 0 over USD makes EUR the base. setBaseCurrency then finds
                // it already first and refreshes all rates.
                if ((fromPos == 0 || toPos == 0) && fromPos != toPos) {
                    Currency currency = currencies.get(0);
                    setBaseCurrency(currency.getLocalizedName(getApplicationContext()), currency.code);
                }
            }
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

    }

}
