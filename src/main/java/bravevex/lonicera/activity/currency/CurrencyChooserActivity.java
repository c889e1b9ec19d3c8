/*
 * Lists all currencies with rates measured against the base currency and lets the user pick either
 * one currency, which closes the screen at once, or several, confirmed with a done action.
 * initData loads the rates, reads the mode and minimum count, copies the sorted currencies,
 * applies rates (which also moves the base currency to the top), then marks the caller's
 * preselected currencies by code. The list adapter reads and changes the shared currencies list in
 * place. Because finish is overridden to store the selection, every call to finish returns
 * RESULT_OK with the currently selected currencies under "currencies".
 */
package bravevex.lonicera.activity.currency;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.util.DensityUtils;

/**
 * 货币选择页面
 *
 */
public class CurrencyChooserActivity extends TitleActivity {

    private ListView listView;
    private BaseAdapter adapter;

    private List<Currency> currencies = new ArrayList<>();


    private ExchangeRates currencyRates;

    private boolean isMultiselect = false;

    private int minSelectCount = 0;

    private void initData() {
        try {
            // A load failure is rethrown unchecked, so the screen fails during creation.
            currencyRates = ExchangeRates.load(getApplicationContext());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        isMultiselect = getIntent().getBooleanExtra("isMultiselect", false);
        minSelectCount = getIntent().getIntExtra("minSelectCount", 0);

        // The list is cleared first, so calling initData again does not duplicate entries.
        currencies.clear();
        List<Currency> sortedCurrencies = CurrencyRepository.getSortedCurrencies(getApplicationContext());
        if (sortedCurrencies != null && !sortedCurrencies.isEmpty()) {
            currencies.addAll(sortedCurrencies);
        }
        // The list holds the same Currency objects as sortedCurrencies, so the flags set below
        // through the map also change the displayed items.
        applyRates(currencies, currencyRates);

        ArrayList<Currency> chosenList = (ArrayList<Currency>) getIntent().getSerializableExtra("currencies");
        // Matching is by code, and caller items whose code has no match are skipped. The hidden
        // flag is copied from the caller, and a hidden currency is shown checked but cannot be
        // unchecked in multiselect mode.
        if (chosenList != null && !chosenList.isEmpty()) {
            //查找符合条件的货币并选中
            Map<String, Currency> sortedCurrencyMap = new HashMap<>(sortedCurrencies.size());
            for (int i = 0; i < sortedCurrencies.size(); i++) {
                Currency currency = sortedCurrencies.get(i);
                sortedCurrencyMap.put(currency.code, currency);
            }
            for (int i = 0; i < chosenList.size(); i++) {
                Currency choseCurrency = chosenList.get(i);
                Currency targetCurrency = sortedCurrencyMap.get(choseCurrency.code);
                if (targetCurrency != null) {
                    targetCurrency.selected = true;
                    targetCurrency.hidden = choseCurrency.hidden;
                }
            }
        }
    }

    private void initView() {
        setMoreEnabled(false);
        setTitle(R.string.currency);

        // Only multiselect mode needs a done button; in single mode a tap on an item finishes the
        // screen.
        if (isMultiselect) {
            ImageView doneBtn = addIconAction(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_done));
            doneBtn.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            doneBtn.setVisibility(View.VISIBLE);
        }

        listView = (ListView) findViewById(R.id.currency_lv);
        adapter = new CurrencyListAdapter();
        listView.setAdapter(adapter);

    }

    /**
     * Collects the selected currencies in list order and resets each one's selected flag after
     * adding it. If nothing is selected, an empty list is still returned with RESULT_OK.
     */
    private void saveResult() {
        List<Currency> result = new ArrayList<>();
        for (int i = 0; i < currencies.size(); i++) {
            Currency currency = currencies.get(i);
            if (currency.selected) {
                result.add(currency);
                currency.selected = false;
            }
        }

        Intent data = new Intent();
        data.putExtra("currencies", (Serializable) result);
        setResult(RESULT_OK, data);
    }

    private int countSelected() {
        int count = 0;
        for (int i = 0; i < currencies.size(); i++) {
            if (currencies.get(i).selected) {
                count++;
            }
        }
        return count;
    }

    /**
     * 设置货币汇率信息
     */
    private void applyRates(List<Currency> currencies, ExchangeRates exchangeRates) {
        // Each rate is convert(base, code), using the base code from sync settings, or "USD" when
        // that code is empty or missing from the rates. The item whose code matches the base,
        // compared without case, is moved to index 0; for example [EUR, JPY, CNY] with base CNY
        // becomes [CNY, EUR, JPY]. With no match the order is unchanged.
        if (currencies == null || currencies.isEmpty() || exchangeRates == null) {
            return;
        }

        String baseCurrency = getSyncSettings().getBaseCurrencyCode();
        if (TextUtils.isEmpty(baseCurrency) || !exchangeRates.rates.containsKey(baseCurrency)) {
            baseCurrency = "USD";
        }//没有指定基础货币，则以US$为基础
        Currency usdCurrency = null;

        for (int i = 0; i < currencies.size(); i++) {
            Currency currency = currencies.get(i);
            currency.rate = exchangeRates.convert(baseCurrency, currency.code);

            if (currency.code.equalsIgnoreCase(baseCurrency)) {
                usdCurrency = currency;
            }
        }

        if (usdCurrency != null) {
            currencies.remove(usdCurrency);
            currencies.add(0, usdCurrency);
        }
    }

    /**
     * Single mode: equals decides the one selected entry, and every other entry is cleared.
     */
    private void selectOnly(Currency currency) {
        for (int i = 0; i < currencies.size(); i++) {
            Currency target = currencies.get(i);
            target.selected = target.equals(currency);
        }
    }

    /**
     * Storing the result here covers every exit that goes through finish.
     */
    @Override
    public void finish() {
        saveResult();
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.currency_chooser);
        initData();
        initView();
    }

    private class CurrencyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return currencies.size();
        }

        @Override
        public Object getItem(int position) {
            return currencies.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(CurrencyChooserActivity.this).inflate(R.layout.currency_chooser_list_item, null);
            }

            final Currency currency = currencies.get(position);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon_iv);
            TextView name = (TextView) convertView.findViewById(R.id.name_tv);
            TextView code = (TextView) convertView.findViewById(R.id.symbol_tv);
            ImageView check = (ImageView) convertView.findViewById(R.id.check_iv);
            View itemLayout = convertView.findViewById(R.id.item_ll);

            final int itemForegroundColor = getResources().getColor(R.color.skin_content_foreground);
            check.setColorFilter(itemForegroundColor);

            icon.setImageResource(currency.icon);
            name.setText(currency.getLocalizedName(getApplicationContext()));
            code.setText(currency.code);
            // Hidden currencies always show the check mark, even if their selected flag were
            // cleared.
            check.setVisibility(currency.selected || currency.hidden ? View.VISIBLE : View.GONE);

            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In multiselect mode a hidden currency only shows a toast. An unselected one
                    // becomes selected. A selected one is cleared only while more than
                    // minSelectCount are selected; with a minimum of 2 and exactly 2 selected,
                    // countSelected returns 2 and the tap is refused.
                    if (isMultiselect) {
                        if (currency.hidden) {
                            showToast(getResources().getString(R.string.currency_required, currency.getLocalizedName(getApplicationContext())));
                            return;
                        } else {
                            if (!currency.selected) {
                                currency.selected = true;
                            } else {
                                if (countSelected() <= minSelectCount) {
                                    showToast(getResources().getString(R.string.currency_min_select_count, minSelectCount));
                                    return;
                                } else {
                                    currency.selected = false;
                                }
                            }
                        }
                    } else {
                        // In single mode the list is redrawn and then finish stores this one
                        // currency as the result.
                        selectOnly(currency);
                    }
                    adapter.notifyDataSetChanged();

                    if (!isMultiselect) {
                        finish();
                    }
                }
            });
            return convertView;
        }
    }


}
