/*
 * Runs a multi-currency converter: an ordered list of currencies, each showing an amount derived
 * from one base currency through the exchange rates, saved as JSON in "converter.json" under the
 * app files directory. initData loads the saved list, or the popular defaults if no file exists,
 * applies rates and recalculates. The add action opens the currency chooser (request 100) with the
 * current list. Tapping a row makes it the base and opens a calculator (request 200) whose value
 * becomes the new base amount. Swipes delete after a confirmation, long-press drags reorder, and
 * onDestroy writes the list back. The baseCurrency field and each Currency's selected flag both
 * mark the base and are kept in step by setBaseCurrency.
 */
package bravevex.lonicera.activity.currency;

import android.content.Intent;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.FileIoUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ConfirmDialog;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 汇率转换器
 *
 */
public class CurrencyConverterActivity extends TitleActivity {

    private RecyclerView recyclerView;

    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private ItemTouchHelper itemTouchHelper;

    private ArrayList<Currency> currencies = new ArrayList<>();

    private ExchangeRates currencyRates;

    private Currency baseCurrency;

    private final int minCount = 2;

    private void initData() {
        try {
            // A load failure is rethrown unchecked, so the screen fails during creation.
            currencyRates = ExchangeRates.load(getApplicationContext());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        currencies.clear();
        File storageFile = getStorageFile();
        // Any parse error is only logged, so the currencies read before the bad entry stay in the
        // list.
        if (storageFile.exists()) {
            try {
                JSONArray array = new JSONArray(FileIoUtils.readText(storageFile, "utf-8"));
                for (int i = 0; i < array.length(); i++) {
                    Currency currency = new Currency(array.getJSONObject(i));
                    // The icon is looked up by name, for example "EUR" gives "ic_currency_eur".
                    // getIdentifier returns 0 when no such drawable exists.
                    String iconName = "ic_currency_" + currency.code.toLowerCase(Locale.ROOT);
                    currency.icon = getResources().getIdentifier(iconName, "drawable", "bravevex.lonicera");
                    // Saved entries without both names get them from the built-in currency with
                    // the same code.
                    if (TextUtils.isEmpty(currency.nameCn) || TextUtils.isEmpty(currency.nameEn)) {
                        //缺少名称时从内置货币中补全
                        Currency currencyInfo = CurrencyRepository.getByCode(getApplicationContext(), currency.code);
                        currency.nameCn = currencyInfo.nameCn;
                        currency.nameEn = currencyInfo.nameEn;
                    }
                    // The saved selected flag restores the base currency; if several are flagged,
                    // the last one wins.
                    if (currency.selected) {
                        baseCurrency = currency;
                    }
                    currencies.add(currency);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            List<Currency> defaultCurrencies = CurrencyRepository.filterByCodes(getApplicationContext(), Arrays.asList(CurrencyRepository.popularCodes));
            if (defaultCurrencies != null && !defaultCurrencies.isEmpty()) {
                currencies.addAll(defaultCurrencies);
            }
        }
        applyRates(currencies, currencyRates);
        recalculate();
    }

    /**
     * With no base yet, the first currency becomes the base with an amount of 100. Otherwise the
     * base keeps its current amount and every other amount is derived from it again.
     */
    private void recalculate() {
        if (currencies == null || currencies.isEmpty()) {
            return;
        }

        Currency baseCurrency = this.baseCurrency;
        double value = 100;
        if (baseCurrency == null) {
            setBaseCurrency(currencies.get(0));
            baseCurrency = this.baseCurrency;
        } else {
            value = baseCurrency.value;
        }

        updateValues(baseCurrency, value);
    }

    private void initView() {
        setMoreEnabled(false);

        ImageView addBtn = addIconAction(R.drawable.ic_add_black_24dp, 0, null, getString(R.string.com_add));
        addBtn.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        addBtn.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the chooser in multiselect mode with a minimum of minCount and the current
                // list preselected; request code 100 is handled in onActivityResult.
                ActivityNavigator.openCurrencyChooserForResult(CurrencyConverterActivity.this, 100, true, minCount, currencies);
            }
        });

        setTitle(R.string.currency_converter);
        recyclerView = (RecyclerView) findViewById(R.id.currency_lv);
        adapter = new ConverterAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        ItemTouchCallback itemTouchCallback = new ItemTouchCallback();
        itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        adapter.notifyDataSetChanged();
    }

    /**
     * The list order, including order set by drags, is kept in the array, so it survives the next
     * launch.
     */
    private void saveCurrencies() throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < currencies.size(); i++) {
            array.put(currencies.get(i).toJson());
        }
        FileIoUtils.writeText(getStorageFile(), array.toString(), "utf-8");
    }

    private void confirmDelete(final Currency currency, final int pos) {
        // Only one confirm dialog is kept; an older one is closed before the new one replaces it.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new ConfirmDialog(this);
        dialog.setTitle(R.string.currency_delete);
        dialog.setMessage(getResources().getString(R.string.currency_delete_alert, currency.getLocalizedName(getApplicationContext())));
        dialog.setDoneButton(R.string.com_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // At or below minCount nothing is removed and a toast is shown. Removing the base
                // clears it, and recalculate then makes the first remaining currency the base at
                // 100.
                if (currencies.size() <= minCount) {
                    showToast(getResources().getString(R.string.currency_min_select_count, minCount));
                } else {
                    currencies.remove(currency);
                    adapter.notifyItemRemoved(pos);
                    if (currency.equals(baseCurrency)) {
                        baseCurrency = null;
                        recalculate();
                    }
                }
                // Rebinding every row also brings back the row that the swipe moved out of view.
                adapter.notifyDataSetChanged();
            }
        });
        dialog.setCancelButton(R.string.com_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel also rebinds, so the swiped row reappears in place.
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Dismissed in onDestroy as well as before a new dialog is shown.
     */
    private ConfirmDialog dialog;

    private File getStorageFile() {
        return new File(getFilesDir(), "converter.json");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 is the chooser result; request 200 is the calculator result.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            ArrayList<Currency> chosenList = (ArrayList<Currency>) data.getSerializableExtra("currencies");
            if (chosenList != null && !chosenList.isEmpty()) {
                for (int i = 0; i < chosenList.size(); i++) {
                    Currency newAdd = chosenList.get(i);
                    // contains uses equals, so currencies already in the list are not added twice.
                    if (!currencies.contains(newAdd)) {
                        currencies.add(newAdd);
                    }
                }

                // Entries the chooser did not return are dropped, keeping the existing order of
                // the rest. The i-- steps back because remove shifts the later items down by one.
                // Dropping the base clears it so that recalculate picks a new one.
                for (int i = 0; i < currencies.size(); i++) {
                    Currency currency = currencies.get(i);
                    if (!chosenList.contains(currency)) {
                        if (currency.equals(baseCurrency)) {
                            baseCurrency = null;
                        }
                        currencies.remove(currency);
                        i--;
                    }
                }
            } else {
                // An empty selection empties the converter list.
                currencies.clear();
            }
            // Rates are applied again so that newly added currencies get theirs before the amounts
            // are derived.
            applyRates(currencies, currencyRates);
            recalculate();
        } else if (requestCode == 200 && resultCode == RESULT_OK && data != null) {
            // The sign is dropped, so -50 becomes 50; a missing extra gives 0.
            double value = Math.abs(data.getDoubleExtra("value", 0));
            if (currencies != null && !currencies.isEmpty()) {
                updateValues(baseCurrency, value);
            }
        } else {
            // Other requests and cancelled results return before the redraw below.
            return;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.currency_converter);
        initData();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
        }
        // Save errors are only logged, and any earlier file content then stays on disk.
        try {
            saveCurrencies();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 设置货币汇率信息
     */
    private void applyRates(List<Currency> currencies, ExchangeRates exchangeRates) {
        // Same rate rule as the chooser: rate = convert(base, code), with "USD" used when the
        // settings base code is empty or has no rate. Unlike the chooser, the list order is left
        // unchanged.
        if (currencies == null || currencies.isEmpty() || exchangeRates == null) {
            return;
        }

        String baseCurrency = getSyncSettings().getBaseCurrencyCode();
        if (TextUtils.isEmpty(baseCurrency) || !exchangeRates.rates.containsKey(baseCurrency)) {
            baseCurrency = "USD";
        }//没有指定基础货币，则以US$为基础

        for (int i = 0; i < currencies.size(); i++) {
            Currency currency = currencies.get(i);
            currency.rate = exchangeRates.convert(baseCurrency, currency.code);
        }
    }

    /**
     * Exactly the equal entry gets selected = true and becomes the baseCurrency field; every other
     * entry is cleared.
     */
    private void setBaseCurrency(Currency currency) {
        for (int i = 0; i < currencies.size(); i++) {
            Currency target = currencies.get(i);
            target.selected = target.equals(currency);
            if (target.selected) {
                baseCurrency = target;
            }
        }
    }

    /**
     * Each other amount is rate × (baseValue / base rate). For example, a base with rate 0.9 and
     * amount 90 gives a currency with rate 150 the amount 150 × 100 = 15000. A base rate of 0 or
     * less sets every other amount to -1, which is shown as "--".
     */
    private void updateValues(Currency baseCurrency, double baseValue) {
        baseCurrency.value = baseValue;

        for (int i = 0; i < currencies.size(); i++) {
            Currency currency = currencies.get(i);
            if (currency.equals(baseCurrency)) {
                continue;
            }
            currency.value = baseCurrency.rate > 0 ? currency.rate * (baseValue / baseCurrency.rate) : -1;
        }
    }


    /**
     * Holds the row's child views, found once when the holder is created.
     */
    private class CurrencyViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView valueView;
        public View itemLayout;
        public View rootLayout;

        public CurrencyViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.icon_iv);
            nameView = (TextView) view.findViewById(R.id.name_tv);
            valueView = (TextView) view.findViewById(R.id.value_tv);
            itemLayout = view.findViewById(R.id.item_ll);
            rootLayout = view.findViewById(R.id.root_ll);
        }
    }

    /**
     * 货币排序
     */
    private class ItemTouchCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Vertical drags reorder rows, and horizontal swipes in either direction ask to
            // delete.
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The position is passed so the confirm step can animate the removal at that row.
            int pos = viewHolder.getAdapterPosition();
            Currency currency = currencies.get(pos);
            confirmDelete(currency, viewHolder.getAdapterPosition());
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcViewHolder, RecyclerView.ViewHolder targetViewHolder) {
            // The adapter defines a single view type, so this check never blocks a move.
            if (srcViewHolder.getItemViewType() != targetViewHolder.getItemViewType()) {
                return false;
            }
            int fromPos = srcViewHolder.getAdapterPosition();
            int toPos = targetViewHolder.getAdapterPosition();
            // Each step of a drag swaps neighbouring rows, so the list order follows the drag.
            Collections.swap(currencies, fromPos, toPos);

            adapter.notifyItemMoved(fromPos, toPos);
            return true;
        }
    }


    private class ConverterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return currencies.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(CurrencyConverterActivity.this).inflate(R.layout.currency_converter_list_item, parent, false);
            return new CurrencyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            CurrencyViewHolder viewHolder = (CurrencyViewHolder) holder;
            final Currency currency = currencies.get(i);
            viewHolder.iconView.setImageResource(currency.icon);
            viewHolder.nameView.setText(currency.getLocalizedName(getApplicationContext()));
            double value = currency.value;
            // Negative amounts, produced when the base has no usable rate, show "--" instead of a
            // number.
            viewHolder.valueView.setText(value < 0 ? "--" : currency.symbol + " " + MoneyFormatter.format(currency.value, 2, 10));

            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBaseCurrency(currency);
                    adapter.notifyDataSetChanged();
                    // The formatted text may contain comma separators, which Double.valueOf cannot
                    // parse, so they are removed before the amount is passed to the calculator
                    // under request 200.
                    String moneyStr = MoneyFormatter.formatValue(false, currency.value, 2, 10);
                    double value = Double.valueOf(moneyStr.replaceAll(",", ""));
                    ActivityNavigator.openCalculatorMultiCurrencyForResult(CurrencyConverterActivity.this, 200, value, currency, false);
                }
            });

            // The selected row is the base currency and gets the highlight colours.
            if (currency.selected) {
                viewHolder.itemLayout.setBackgroundColor(getResources().getColor(R.color.skin_content_divider));
                viewHolder.valueView.setTextColor(getResources().getColor(R.color.sky_blue));
            } else {
                viewHolder.itemLayout.setBackgroundResource(R.drawable.skin_content_background_transparent_selector);
                viewHolder.valueView.setTextColor(getResources().getColor(R.color.skin_content_foreground));
            }
        }
    }

}
