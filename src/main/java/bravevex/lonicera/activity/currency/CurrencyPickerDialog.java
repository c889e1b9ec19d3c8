/*
 * Shows a cancelable dialog that lists a shortlist of currencies, each with its rate, followed by
 * one "add currency" row. The constructor loads exchange rates once and builds the list view.
 * Callers then set the current code and listener and call loadCurrencies to fill the list. Tapping
 * a currency hands it to the listener and closes the dialog, and tapping the last row opens a
 * currency chooser for a result with the current list. With no listener set, any tap only closes
 * the dialog.
 */
package bravevex.lonicera.activity.currency;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.TitleDialog;

/**
 * 币种选择对话框
 */
public class CurrencyPickerDialog extends TitleDialog {
    private BaseActivity activity;
    private ListView listView;
    private TextView emptyView;
    /**
     * Backing list read by the adapter; loadCurrencies clears and refills it in place, so the
     * adapter keeps the same reference.
     */
    private ArrayList<Currency> currencies = new ArrayList<>();
    private BaseAdapter adapter;
    /**
     * Stays null when loading throws, and loadCurrencies then skips applying rates.
     */
    private ExchangeRates rates;
    /**
     * Should be set through setCurrentCode before loadCurrencies, because it is inserted at the
     * head of the code list and used as the rate base.
     */
    private String currentCode;
    private OnCurrencySelectedListener listener;

    public CurrencyPickerDialog(BaseActivity activity) {
        super(activity);
        this.activity = activity;
        loadRates();
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.app_list_dialog);
        setTitle(R.string.calculator_chanage_currency);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        listView = (ListView) findViewById(R.id.list_dialog_lv);
        emptyView = (TextView) findViewById(R.id.empty_tv);
        adapter = new CurrencyListAdapter();
        listView.setAdapter(adapter);
        // The empty view shows only while the adapter reports zero items; once loadCurrencies has
        // run, the trailing add row keeps the count at one or more.
        listView.setEmptyView(emptyView);
    }

    private void loadRates() {
        try {
            rates = ExchangeRates.load(activity);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void loadCurrencies() {
        currencies.clear();

        List<String> currencyCodes = activity.getSyncSettings().getCommonCurrencyCodes(activity.getCurrentCurrencyCode());
        // The code is removed and then reinserted at index 0 so it is listed once and first, e.g.
        // common [EUR, JPY, USD] with current USD gives [USD, EUR, JPY].
        if (currencyCodes.contains(currentCode)) {
            currencyCodes.remove(currentCode);
        }
        currencyCodes.add(0, currentCode);

        List<Currency> currencyList = CurrencyRepository.filterByCodes(activity, currencyCodes);
        for (int i = 0; i < currencyList.size(); i++) {
            Currency currency = currencyList.get(i);
            // The activity's own current currency is flagged hidden (compared case-insensitively),
            // and the flag is cleared on all others.
            if (currency.code.equalsIgnoreCase(activity.getCurrentCurrencyCode())) {
                currency.hidden = true;
            } else {
                currency.hidden = false;
            }
        }
        if (rates != null) {
            // Rates are expressed relative to currentCode, not the activity's currency.
            ExchangeRates.applyRates(currencyList, rates, currentCode);
        }
        if (currencyList != null && !currencyList.isEmpty()) {
            currencies.addAll(currencyList);
        }

        // Sentinel row: an empty Currency with isDefault true, always appended last; the adapter
        // renders it as the add label with "+" and treats a tap as a request to add currencies.
        Currency addItem = new Currency();
        addItem.isDefault = true;
        currencies.add(addItem);

        adapter.notifyDataSetChanged();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater =
                        LayoutInflater.from(CurrencyPickerDialog.this.getContext());
                convertView =
                        inflater.inflate(R.layout.calculator_currency_list_dialog_item, null);
            }
            final Currency currency = currencies.get(position);
            TextView codeView = (TextView) convertView.findViewById(R.id.currency_tv);
            TextView rateView = (TextView) convertView.findViewById(R.id.rate_tv);

            codeView.setText(currency.isDefault ? activity.getResources().getString(R.string.calculator_add_currency) :
                    currency.getLocalizedName(getContext()));
            rateView.setText(currency.isDefault ? "+" : MoneyFormatter.format(currency.rate, 4, 10));
            // With one row or fewer the rate column is hidden; INVISIBLE keeps its layout space.
            if (currencies.size() <= 1) {
                rateView.setVisibility(View.INVISIBLE);
            } else {
                rateView.setVisibility(View.VISIBLE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        CurrencyPickerDialog.this.dismiss();
                        return;
                    }
                    if (!currency.isDefault) {
                        listener.onCurrencySelected(currency);
                        CurrencyPickerDialog.this.dismiss();
                    } else {
                        // The dialog stays open here; the result of the chooser comes back to the
                        // activity, not to this dialog.
                        ActivityNavigator.openCurrencyChooserForResult(activity,
                                100,
                                true, 1, currencies);
                    }
                }
            });
            return convertView;
        }
    }

    public void setCurrentCode(String currentCode) {
        this.currentCode = currentCode;
    }

    public void setListener(OnCurrencySelectedListener listener) {
        this.listener = listener;
    }

    public interface OnCurrencySelectedListener {
        void onCurrencySelected(Currency currency);
    }

}
