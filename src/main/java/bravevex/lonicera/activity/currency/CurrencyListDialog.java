/*
 * Shows a dialog that lists the user's common currencies with exchange rates against a base
 * currency, followed by a final row for adding a currency. Each constructor loads the locally
 * stored exchange rates and then builds the list view. setBase must be called before onRefresh,
 * which fills the list and refreshes the adapter. Tapping a currency passes it to the listener and
 * closes the dialog. Tapping the add row opens the currency chooser for a result with
 * ARC_COMMON_CURRENCY as the request code.
 */
package bravevex.lonicera.activity.currency;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.bean.Currencies;
import bravevex.lonicera.data.bean.Currency;
import bravevex.lonicera.data.bean.ExchangeRate;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.widget.TitleDialog;

public class CurrencyListDialog extends TitleDialog {

    /**
     * Request code the hosting activity receives when the currency chooser opened from the add row
     * returns.
     */
    public static final int ARC_COMMON_CURRENCY = 100;

    private BaseActivity activity;
    private ArrayList<Currency> data = new ArrayList<>();
    private BaseAdapter adapter;

    private ListView lv;
    private TextView emptyTV;
    private OnCurrencySelectedListener listener;
    private String base;
    private ExchangeRate exchangeRate;

    public CurrencyListDialog(BaseActivity activity) {
        super(activity);
        this.activity = activity;
        // The rates are read once per dialog. If reading fails, exchangeRate stays null and
        // onRefresh leaves the currencies' rates unset.
        initData();
        initView();
    }

    public CurrencyListDialog(BaseActivity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
        initData();
        initView();
    }

    public CurrencyListDialog(BaseActivity activity, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(activity, cancelable, cancelListener);
        this.activity = activity;
        initData();
        initView();
    }

    public void setBase(String base) {
        this.base = base;
    }

    private void initView() {
        setContentView(R.layout.app_list_dialog);
        setTitle(R.string.calculator_chanage_currency);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        this.lv = findViewById(R.id.list_dialog_lv);
        this.emptyTV = findViewById(R.id.empty_tv);
        this.adapter = new DialogAdapter();
        this.lv.setAdapter(this.adapter);
        this.lv.setEmptyView(this.emptyTV);
    }

    private void initData() {
        try {
            this.exchangeRate = ExchangeRate.getLocalExchangeRate(activity);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onRefresh() {
        this.data.clear();
        // The base code is moved, or inserted, to the front so it is listed first. For example,
        // codes [A, B, C] with base B become [B, A, C], and with base D they become [D, A, B, C].
        List<String> currencies = activity.getPersonalizedPrefs().getCommonCurrencyCodes(activity.getCurrentCurrencyCode());
        if (currencies.contains(base)) {
            currencies.remove(base);
            currencies.add(0, base);
        } else {
            currencies.add(0, base);
        }

        ArrayList<Currency> currencyList = Currencies.getCurrencies(this.activity, currencies);
        // Only the currency matching the base code, ignoring case, is marked required. Every other
        // currency has the flag cleared, so flags left from an earlier refresh do not persist.
        for (int i = 0; i < currencyList.size(); i++) {
            Currency c = currencyList.get(i);
            //基准货币标记为必需
            if (c.code.equalsIgnoreCase(base)) {
                c.isRequired = true;
            } else {
                c.isRequired = false;
            }
        }

        if (this.exchangeRate != null) {
            // Rates are computed relative to the base code, so the base's row shows the reference
            // rate for the others.
            ExchangeRate.setCurrencyExchangeRate(currencyList, this.exchangeRate, this.base);
        }
        if (currencyList != null && !currencyList.isEmpty()) {
            this.data.addAll(currencyList);
        }

        // The add row is always appended last, so after any refresh the list has at least one row
        // and the empty view no longer shows.
        Currency newCreate = new Currency();
        newCreate.name = activity.getResources().getString(R.string.calculator_add_currency);
        newCreate.isCreate = true;
        this.data.add(newCreate);

        this.adapter.notifyDataSetChanged();
    }

    public void setOnCurrencySelectedListener(OnCurrencySelectedListener listener) {
        this.listener = listener;
    }

    private class DialogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView != null) {
                v = convertView;
            } else {
                v = LayoutInflater.from(getContext()).inflate(R.layout.calculator_currency_list_dialog_item, null);
            }
            final Currency currency = data.get(position);
            TextView currencyTV = v.findViewById(R.id.currency_tv);
            TextView rateTV = v.findViewById(R.id.rate_tv);

            currencyTV.setText(currency.name);

            // The add row has no rate, so a plus sign stands in its place in the rate column.
            if (currency.isCreate) {
                rateTV.setText("+");
            } else {
                rateTV.setText(FormatUtils.formatNumber(currency.rate, 4, 10));
            }

            // With a single row, which can only be the add row, the rate column is hidden.
            // INVISIBLE still keeps its space in the layout.
            if (data.size() <= 1) {
                rateTV.setVisibility(View.INVISIBLE);
            } else {
                rateTV.setVisibility(View.VISIBLE);
            }

            // The listener is set again on each bind because a recycled row may have held a
            // different currency.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener, any tap only closes the dialog, including a tap on the
                    // add row.
                    if (listener == null) {
                        dismiss();
                    } else {
                        if (!currency.isCreate) {
                            listener.onCurrencySelected(currency);
                            dismiss();
                        } else {
                            // The dialog stays open here, and the chooser receives the current
                            // list, which includes the add row.
                            PageRouter.jumpToCurrencyChooserForResult(activity, ARC_COMMON_CURRENCY, true, 1, data);
                        }
                    }
                }
            });

            return v;
        }
    }

    /**
     * Receives the currency picked from the list. It is never called for the add row.
     */
    public interface OnCurrencySelectedListener {

        void onCurrencySelected(Currency currency);
    }
}
