/*
 * Shows one currency's detail screen: a price header with a 30- or 365-day trend chart, plus
 * editable rows for goods and stock currencies. onCreate finds the currency from the intent's
 * code, works out a pair currency for system types and wires the views. onPageRefresh either
 * closes the screen when nothing was found or calls loadData, which redraws the header and rows
 * once trend data is fetched. The row listeners in this package edit the shared currency field in
 * place, then call persistCurrency and updateGroupingItems. The chosen chart span is kept in the
 * saved-state bundle so it survives recreation.
 */
package bravevex.lonicera.activity.currency;


import bravevex.lonicera.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.data.dao.CurrencyDao;
import bravevex.lonicera.data.dao.RemarkDao;
import bravevex.lonicera.datefilter.ChartData;
import bravevex.lonicera.model.AccountStats;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.RemarkSource;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.network.rate.RateHistoryProvider;
import bravevex.lonicera.network.rate.RateSource;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.account.ActivityResultDispatcher;
import bravevex.lonicera.widget.GroupingView;
import bravevex.lonicera.widget.StatChartView;

import bravevex.lonicera.util.MoneyFormatter;
import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.util.StringUtils;

public class CurrencyDetailActivity extends TitleActivity {

    /**
     * Holds the editable rows. It is hidden, with no rows added, for any type other than GOODS or
     * STOCK.
     */
    public GroupingView groupingView;

    /**
     * Edited in place by the row listeners and the remark callback. It is null when no currency
     * matches the intent's code.
     */
    public Currency currency;
    /**
     * Set only for SYSTEM currencies. It is the other side of the rate used for trend lookups and
     * the rate label, and is null otherwise.
     */
    public Currency pairCurrency;

    public ConfirmDialog deleteDialog;
    public ActivityResultDispatcher pickerHelper;

    public LinearLayout chartLayout;
    public TextView amountText;
    public TextView priceText;
    public TextView rateText;
    public TextView descText;
    public TextView yearTab;
    public TextView monthTab;
    /**
     * True selects the 365-day chart span and false the 30-day span. It is saved under
     * "isTrend365".
     */
    public boolean trend365 = false;
    public StatChartView chart;
    public RateHistoryProvider trendLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency_detail);

        initData(savedInstanceState);
        initView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read back in initData.
        outState.putBoolean("isTrend365", trend365);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pickerHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dispatcher sees every successful result that has data before this class checks for
        // its own request code.
        if (resultCode == Activity.RESULT_OK && data != null) {
            pickerHelper.onActivityResult(requestCode, resultCode, data);
            // 130 is the request code ItemClickListener passes when it opens the currency chooser.
            if (requestCode == 130) {
                List<Currency> selected = (ArrayList<Currency>) data.getSerializableExtra("currencies");
                // Only the first selected currency is used. Choosing the current pair again writes
                // nothing.
                if (selected != null && !selected.isEmpty() && !StringUtils.equalsNullSafe(selected.get(0).code, currency.pairCode)) {
                    currency.pairCode = selected.get(0).code;
                    persistCurrency();
                    updateGroupingItems();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Closes an open delete dialog so its window does not outlive the activity.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // A missing currency is reported and the screen closes before loadData, which reads
        // currency fields.
        if (currency == null) {
            showTipDialog(getString(R.string.shared_invalid_data_tip, getString(R.string.share_currency_title)));
            finish();
            return;
        }
        loadData();
    }

    private void initData(Bundle savedInstanceState) {
        String code = getIntent().getStringExtra("code");
        currency = CurrencyRepository.findByCode(this, code);
        // For any type but SYSTEM, the repository result is replaced by the record read by id from
        // the backup database. Later edits are written back through that database.
        if (currency != null && currency.type != Currency.Type.SYSTEM) {
            currency = CurrencyDao.getById(getBackupDatabase(), currency.id);
        }
        // This runs after currency is settled, because it needs the final type and code.
        pairCurrency = findPairCurrency(currency);
        if (savedInstanceState != null) {
            trend365 = savedInstanceState.getBoolean("isTrend365", false);
        }
        trendLoader = new RateHistoryProvider();

        pickerHelper = new ActivityResultDispatcher(this);
        pickerHelper.setRemoveVisible(false);
        // An empty or unchanged alias is ignored. Otherwise it is saved as a remark keyed by the
        // currency's id in string form, and the rows are redrawn.
        pickerHelper.setOnRemarkChangeListener(new ActivityResultDispatcher.OnRemarkChangeListener() {
            @Override
            public void onRemarkChange(String alias) {
                if (!TextUtils.isEmpty(alias) && !alias.equals(currency.alias)) {
                    currency.alias = alias;
                    RemarkDao.saveRemark(LoniceraApplication.getInstance(), getBackupDatabase(), RemarkSource.Type.CURRENCY, String.valueOf(currency.id), currency.alias);
                    updateGroupingItems();
                }
            }
        });
    }

    private void initView() {
        // Nothing is wired when the currency is missing; onPageRefresh closes the screen in that
        // case.
        if (currency == null) {
            return;
        }

        setTitleDividerVisible(false);
        setTitleText(currency.getTitle(this));
        // The delete action is added only for non-system currencies, so system currencies cannot
        // be removed from here.
        if (currency.type != Currency.Type.SYSTEM) {
            ImageView deleteImageView = addIconAction(R.drawable.ic_delete_forever_black_24dp, 0, null, getString(R.string.shared_delete));
            deleteImageView.setPadding(DensityUtils.dpToPx(this, 16), 0,
                    DensityUtils.dpToPx(this, 16), 0);
            deleteImageView.setColorFilter(getResources().getColor(R.color.text_red));
            deleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });
        }

        chartLayout = findViewById(R.id.chart_layout);
        monthTab = (TextView) findViewById(R.id.month_tab);
        yearTab = (TextView) findViewById(R.id.year_tab);
        // When the 365-day span was restored from saved state, the year tab is marked as selected.
        if (trend365) {
            yearTab.setTextColor(getResources().getColor(R.color.selected_text));
            monthTab.setTextColor(getResources().getColor(R.color.text));
        }
        rateText = findViewById(R.id.rate_text);
        priceText = findViewById(R.id.price_text);
        amountText = findViewById(R.id.amount_text);
        descText = findViewById(R.id.desc_text);

        chart = findViewById(R.id.trend_chartview);
        chart.setHeightRatio(0.4f);
        chart.setShowXLines(false);
        monthTab.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Tapping the already-selected tab does nothing. Otherwise the flag flips, the tab
                // colors swap and only the header is redrawn, with no reload.
                if (!trend365) {
                    return;
                }
                trend365 = false;
                monthTab.setTextColor(getResources().getColor(R.color.selected_text));
                yearTab.setTextColor(getResources().getColor(R.color.text));

                refreshHeader();
            }
        });
        yearTab.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (trend365) {
                    return;
                }
                trend365 = true;
                yearTab.setTextColor(getResources().getColor(R.color.selected_text));
                monthTab.setTextColor(getResources().getColor(R.color.text));

                refreshHeader();
            }
        });

        initGrouping();
    }

    /**
     * Row ids in group 1 are: 1 name, 10 code, 2 pair, 3 price (goods only), 4 symbol, 5 icon, 6
     * remark. ItemClickListener dispatches on these same ids. Goods get no top padding and stock
     * gets 16dp.
     */
    public final void initGrouping() {
        groupingView = (GroupingView) findViewById(R.id.grouping_view);
        groupingView.setActivity(this);
        if (currency.type == Currency.Type.GOODS) {
            groupingView.setPadding(0, 0, 0, 0);
        } else if (currency.type == Currency.Type.STOCK) {
            groupingView.setPadding(0, DensityUtils.dpToPx(this, 16), 0, 0);
        } else {
            groupingView.setVisibility(View.GONE);
            return;
        }

        groupingView.addItem(1, 1, joinText(currency.type.getName(this), R.string.shared_name), null, null, null);
        groupingView.addItem(1, 10, joinText(currency.type.getName(this), R.string.currency_code), null, null, null);
        groupingView.addItem(1, 2, R.string.currency_paired_currency, null, null, null);
        if (currency.type == Currency.Type.GOODS) {
            groupingView.addItem(1, 3, R.string.currency_price, null, null, joinText(R.string.text_gray, R.string.shared_next));
        }
        groupingView.addItem(1, 4, joinText(R.string.share_currency_title, R.string.account_alias), null, null, R.string.rule_input_hint);
        groupingView.addItem(1, 5, joinText(currency.type.getName(this), R.string.shared_remark), null, null, null);
        groupingView.addItem(1, 6, joinText(currency.type.getName(this), R.string.shared_description), null, null, R.string.rule_input_hint);
        groupingView.setOnGroupingItemClickListener(new ItemClickListener(this));
    }

    public final void updateGroupingItems() {
        // System currencies have no rows to fill.
        if (currency.type == Currency.Type.SYSTEM) {
            return;
        }

        groupingView.setItemValue(1, 1, currency.name);
        // The code row is shown, with stockInfo, only for stock currencies.
        if (currency.type == Currency.Type.STOCK) {
            groupingView.showItem(1, 10);
            groupingView.setItemValue(1, 10, currency.stockInfo);
        } else {
            groupingView.hideItem(1, 10);
        }
        // The pair is looked up from pairCode on each redraw, so a changed pairCode shows right
        // away.
        Currency pair = CurrencyRepository.getByCode(this, currency.pairCode);
        groupingView.setItemValue(1, 2, pair.getTitle(this));
        if (currency.type == Currency.Type.GOODS) {
            // A zero price shows as empty. Any other price uses four decimals and the currency's
            // own symbol.
            groupingView.setItemValue(1, 3, currency.price == 0 ? "" : MoneyFormatter.format(this, currency.price, 4, currency.getSymbol()));
        }
        groupingView.setItemValue(1, 4, currency.symbol);
        groupingView.setItemValue(1, 5, getDrawable(R.drawable.ic_edit_grey_24dp));
        groupingView.setItemValue(1, 6, currency.remark);
        groupingView.render();

        // The image view is fetched after render, and the icon loads only when the row has one.
        ImageView imageView = groupingView.getItemImageView(1, 5);
        if (imageView != null) {
            currency.loadIcon(this, imageView);
        }
    }

    private void loadData() {
        // getResult fills trend fields, onStart shows a wait dialog, and onResult hides it and
        // redraws everything. Only SYSTEM currencies fetch data; other types simply redraw.
        TaskExecutor.execute(new AsyncCallback<Void>() {
            @Override
            public Void getResult() {
                if (currency.type == Currency.Type.SYSTEM) {
                    // History is fetched once for 365 days whatever span is selected. Tab clicks
                    // only call refreshHeader.
                    currency.trendData = trendLoader.getTrend(pairCurrency.code, currency.code, 365);
                    try {
                        ExchangeRates rateStore = ExchangeRates.load(CurrencyDetailActivity.this);
                        currency.exchangeTrend = rateStore.convert(pairCurrency.code, currency.code);
                        // The rate source is chosen from the device's country and the stored base.
                        // When it is null, rateTrend is left unset.
                        RateSource rateSource = RateSource.create(Locale.getDefault().getCountry(), rateStore.base);
                        if (rateSource != null) {
                            currency.rateTrend = rateSource.getProvider().getTrend(pairCurrency.code, currency.code);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            public void onStart() {
                showWaitDialog();
            }

            @Override
            public void onResult(Void nothing) {
                dismissWaitDialog();
                refreshAllViews();
            }
        }, 0L);
    }

    // The main currency pairs with itself otherwise, so another system currency is taken instead.
    public final Currency findPairCurrency(Currency src) {
        // Non-system currencies get no pair, so callers must handle null.
        if (src == null || src.type != Currency.Type.SYSTEM) {
            return null;
        }
        String mainCode = getSyncSettings().getBaseCurrencyCode();
        // For a currency other than the base, the base is the pair. For example, base USD while
        // viewing EUR gives USD.
        if (!src.code.equals(mainCode)) {
            return CurrencyRepository.getByCode(this, mainCode);
        }
        // When viewing the base itself, the first currency in sorted order with a different code
        // is used. The result is null if no other currency exists.
        List<Currency> currencies = CurrencyRepository.getSortedCurrencies(this);
        for (Currency currency : currencies) {
            if (!src.code.equals(currency.code)) {
                return currency;
            }
        }
        return null;
    }

    private void refreshAllViews() {
        // Header first, then rows. Both read the fields that loadData filled.
        refreshHeader();
        updateGroupingItems();
    }

    private void refreshHeader() {
        // Goods have no chart or price header.
        if (currency.type == Currency.Type.GOODS) {
            chartLayout.setVisibility(View.GONE);
            return;
        }
        chartLayout.setVisibility(View.VISIBLE);

        // A system currency shows its price with its own symbol and a label joining the two codes,
        // so pair USD and currency EUR gives "USDEUR". Other types show the price in the pair's
        // symbol under a market-price label.
        if (currency.type == Currency.Type.SYSTEM) {
            priceText.setText(MoneyFormatter.format(this, currency.getPrice(), 4, currency.getSymbol()));
            rateText.setText(pairCurrency.code + currency.code);
        } else {
            Currency pair = CurrencyRepository.getByCode(this, currency.pairCode);
            priceText.setText(MoneyFormatter.format(this, currency.getPrice(), 4, pair.symbol, false, true));
            rateText.setText(R.string.currency_market_price);
        }

        // The amount is shown with two decimals, and price, amount and description share the
        // currency's color.
        amountText.setText(MoneyFormatter.format(this, currency.getAmount(), 2, currency.getSymbol(), false, true));
        descText.setText(currency.getDescription());

        int color = currency.getColor(this);
        priceText.setTextColor(color);
        amountText.setTextColor(color);
        descText.setTextColor(color);

        // The span is 365 days when trend365 is true, otherwise 30. Chart values are formatted to
        // four decimals with the currency's symbol.
        AccountStats stats = currency.getTrendStats(this, trend365 ? 365 : 30, false);
        stats.setValueFormatter(new ChartData.ValueFormatter() {
            @Override
            public String formatValue(double value) {
                return MoneyFormatter.format(CurrencyDetailActivity.this, value, 4, currency.getSymbol());
            }
        });
        chart.showChart(stats.getChart());
    }

    private void showDeleteDialog() {
        // Any earlier dialog is dismissed so only one is open and referenced at a time.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setTitle(currency.name);
        deleteDialog.setMessage(R.string.account_confirm_delete);
        deleteDialog.getPositiveButton().setTextColor(getResources().getColor(R.color.delete_color));
        deleteDialog.setDoneButton(R.string.shared_delete,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();

                        // Deletion is soft: the record is kept and only marked INVISIBLE. Other
                        // screens are refreshed before this one closes.
                        currency.visibility = Visibility.INVISIBLE;
                        CurrencyDao.update(getBackupDatabase(), currency);
                        refreshAll(true);
                        showToastRes(R.string.share_delete_success_tip);

                        finish();
                    }
                });
        deleteDialog.show();
    }

    public final void persistCurrency() {
        // Writes the whole currency record, then refreshes other screens. Callers redraw the rows
        // themselves afterwards.
        CurrencyDao.update(getBackupDatabase(), currency);
        refreshAll(true);
    }
}
