/*
 * Lets the user create a custom currency of the type passed in the launching intent, or edit an
 * existing stock entry picked again, and returns the saved currency to the caller. All state lives
 * in one Currency object, which is restored from saved state or built from intent extras before
 * any view is set up. Each row of the grouping view opens a picker or input dialog that changes
 * that object, and every change ends with refreshItems redrawing all rows. Saving validates the
 * object, inserts or updates it through CurrencyDao, stores a non-empty alias as a remark, and
 * finishes with RESULT_OK.
 */
package bravevex.lonicera.activity.currency;


import bravevex.lonicera.R;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.data.dao.CurrencyDao;
import bravevex.lonicera.data.dao.RemarkDao;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.RemarkSource;
import bravevex.lonicera.model.Stock;
import bravevex.lonicera.util.NameChecker;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.account.ActivityResultDispatcher;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.GroupingView;

import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.LocaleUtils2;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.widget.EditDialog;

/**
 * 创建自定义币种页
 */
public class AddCurrencyActivity extends TitleActivity {
    /**
     * Request codes for the stock picker and the currency chooser; onActivityResult uses them to
     * tell the two results apart after resultHelper has seen them.
     */
    private static final int REQUEST_SELECT_STOCK = 135;
    private static final int REQUEST_SELECT_CURRENCY = 136;

    /**
     * The single model that every dialog and picker edits; it is saved under the key "currency" so
     * it survives recreation.
     */
    public Currency currency;
    /**
     * Handles the icon row (group 2, item 2) and reports its choice through onRemarkChange.
     */
    public ActivityResultDispatcher resultHelper;
    public GroupingView groupingView;
    /**
     * Wraps CurrencyCodeChecker and is handed to generateCode so generated codes avoid ones
     * already taken.
     */
    public NameChecker nameChecker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addcurrency);

        // This must run before setupViews, which reads currency.type to build the rows and title.
        loadCurrency(savedInstanceState);

        resultHelper = new ActivityResultDispatcher(this);
        resultHelper.setRemoveVisible(false);
        resultHelper.setOnRemarkChangeListener(new ActivityResultDispatcher.OnRemarkChangeListener() {
            @Override
            public void onRemarkChange(String remark) {
                // The value from resultHelper is kept as alias, and saveCurrency later stores it
                // as a remark for this currency's id.
                currency.alias = remark;
                refreshItems();
            }
        });
        nameChecker = new NameChecker();
        // CurrencyCodeChecker reads all stored codes once in its constructor, so codes saved after
        // this point are not seen by it.
        nameChecker.setChecker(new CurrencyCodeChecker());
        setupViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null && currency != null) {
            outState.putSerializable("currency", currency);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so resultHelper receives the outcome of any permission request it made itself.
        resultHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data stop here, so resultHelper only ever sees
        // successful results.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        resultHelper.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SELECT_STOCK) {
            Stock stock = (Stock) data.getSerializableExtra("stock");
            if (stock == null) {
                return;
            }

            // If a custom currency already exists for this stock, its id, code, short name and
            // sort order are reused, so saving updates that row instead of inserting a second one.
            Currency exist = CurrencyDao.findByStock(getBackupDatabase(), stock);
            currency.setStock(stock);
            if (exist != null) {
                currency.id = exist.id;
                currency.code = exist.code;
                currency.shortName = exist.shortName;
                currency.sortOrder = exist.sortOrder;
            } else {
                // An id of 0 sends saveCurrency down the insert path, and a fresh code is
                // generated for the new entry.
                currency.id = 0;
                currency.generateCode(nameChecker);
            }

            refreshItems();
        } else if (requestCode == REQUEST_SELECT_CURRENCY) {
            ArrayList<Currency> currencyList = (ArrayList<Currency>) data.getSerializableExtra("currencies");
            // Only the first chosen currency is used; an empty list leaves pairCode unchanged.
            if (currencyList == null || currencyList.isEmpty()) {
                return;
            }
            Currency currency = currencyList.get(0);
            this.currency.pairCode = currency.code;
            refreshItems();
        }
    }

    public void loadCurrency(Bundle savedInstanceState) {
        // A saved currency takes precedence; the intent extras are read only on a fresh start.
        if (savedInstanceState != null) {
            this.currency = (Currency) savedInstanceState.getSerializable("currency");
        }

        if (this.currency != null) {
            return;
        }

        this.currency = new Currency();
        Intent intent = getIntent();
        // A missing "type" extra defaults to STOCK.
        this.currency.type = Currency.Type.fromValue(intent.getIntExtra("type", Currency.Type.STOCK.value));
        this.currency.pairCode = LocaleUtils2.getDefaultCurrencyCode(this);
        if (this.currency.type == Currency.Type.STOCK) {
            this.currency.tag = "ac_gp";
        } else {
            this.currency.tag = "ac_jj";
        }
    }

    /**
     * Writes the currency to the backup database and returns it to the caller; nothing is written
     * if validation fails.
     */
    private void saveCurrency() {
        // validateCurrency returns true when there is an error, having already shown the message
        // dialog.
        if (validateCurrency()) {
            return;
        }

        SQLiteDatabase db = getBackupDatabase();
        // A non-positive id marks a new currency; its id, sort order and creation time are
        // assigned here, at save time, rather than when the screen opens.
        if (currency.id <= 0) {
            currency.id = CurrencyDao.nextId(db);
            currency.sortOrder = CurrencyDao.nextSortOrder(db);
            currency.createTime = System.currentTimeMillis();
            CurrencyDao.insert(db, currency);
        } else {
            CurrencyDao.update(db, currency);
        }

        // An empty alias skips the remark write entirely.
        if (!TextUtils.isEmpty(currency.alias)) {
            RemarkDao.saveRemark(LoniceraApplication.getInstance(), getBackupDatabase(),
                    RemarkSource.Type.CURRENCY, String.valueOf(currency.id), currency.alias);
        }

        Intent intent = new Intent();
        intent.putExtra("currency", currency);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns true when the currency cannot be saved. A missing name is reported before a missing
     * price. For example, a GOODS item named "Gold" with price 0 gets the amount prompt, while a
     * stock without a name gets the select prompt for its type.
     */
    private boolean validateCurrency() {
        String error = null;
        if (TextUtils.isEmpty(currency.name)) {
            if (currency.type == Currency.Type.GOODS) {
                error = formatText(R.string.inputPromptFormat, R.string.name);
            } else {
                error = formatText(R.string.selectPromptFormat, currency.type.getName(this));
            }
        } else if (currency.type == Currency.Type.GOODS && currency.price == 0.0) {
            error = formatText(R.string.inputPromptFormat, R.string.amount);
        }

        if (!TextUtils.isEmpty(error)) {
            showMessageDialog(getString(R.string.promptTitle), StringUtils.fromHtml(error));
            return true;
        }

        return false;
    }

    private void setupViews() {
        setMoreEnabled(false);

        setTitleText(formatText(R.string.addFormat, currency.type.getName(this)));
        ImageView saveView = addIconAction(R.drawable.save, 0, null,
                getString(R.string.save));
        saveView.setPadding(DensityUtils.dpToPx(this, 16.0F), 0,
                DensityUtils.dpToPx(this, 16.0F), 0);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCurrency();
            }
        });
        saveView.setColorFilter(getResources().getColor(R.color.titleIcon));

        groupingView = findViewById(R.id.groupingView);
        groupingView.setActivity(this);

        // Rows are addressed by (group, item) pairs; the click listener and refreshItems use the
        // same pairs, so renumbering a row means changing all three places. Row (1,3) exists only
        // for GOODS.
        groupingView.addItem(1, 1, joinText(currency.type.getName(this), R.string.name), null, null, null);
        groupingView.addItem(1, 2, R.string.currency, null, null, null);
        if (currency.type == Currency.Type.GOODS) {
            groupingView.addItem(1, 3, R.string.amount, null, null,
                    formatText(R.string.inputPromptFormat, R.string.amountSubject));
        }

        groupingView.addItem(2, 1, joinText(R.string.abbreviation, R.string.nameSuffix),
                R.string.shortNameHint, null, R.string.optional);
        groupingView.addItem(2, 2, joinText(currency.type.getName(this), R.string.icon), null, null, null);
        groupingView.addItem(2, 3, joinText(currency.type.getName(this), R.string.note),
                null, null, R.string.optional);

        // Stock names come from a picker, while other types type their name in, hence the
        // different hints.
        if (currency.type == Currency.Type.STOCK) {
            groupingView.setItemHint(1, 1, getString(R.string.selectStockHint));
        } else {
            groupingView.setItemHint(1, 1, getString(R.string.enterNameHint));
        }

        groupingView.setOnGroupingItemClickListener(new GroupingView.OnGroupingItemClickListener() {
            @Override
            public void onItemClick(GroupingView.Item item) {
                if (item.groupId == 1 && item.itemId == 1) {
                    if (currency.type == Currency.Type.STOCK) {
                        ActivityNavigator.selectStock(AddCurrencyActivity.this, REQUEST_SELECT_STOCK, null);
                    } else {
                        // Non-stock names are typed in, up to 64 characters.
                        showTextInputDialog(item.title, 64, currency.name, new EditDialog.TextInputListener() {
                            @Override
                            public void onInput(String input) {
                                // Empty input skips the duplicate check and clears the name. A
                                // non-empty name already used by the same type is rejected with a
                                // dialog, and the model is left unchanged.
                                if (!TextUtils.isEmpty(input)) {
                                    Currency exist = CurrencyDao.findByName(getBackupDatabase(), currency.type, input);
                                    if (exist != null) {
                                        showMessageDialog(input, StringUtils.fromHtml(getString(R.string.nameExistsFormat, input)));
                                        return;
                                    }
                                }

                                currency.name = input;
                                // The code is regenerated from each accepted name, so it follows
                                // later renames.
                                currency.generateCode(nameChecker);
                                refreshItems();
                            }
                        });
                    }
                } else if (item.groupId == 1 && item.itemId == 2) {
                    ActivityNavigator.openCurrencyChooserForResult(AddCurrencyActivity.this,
                            REQUEST_SELECT_CURRENCY, false, 1, null);
                } else if (item.groupId == 1 && item.itemId == 3) {
                    // A price of 0 is passed as null so the dialog opens empty instead of showing
                    // 0.
                    showAmountDialog(item.title, 0, 0,
                            null,
                            currency.price == 0 ? null : currency.price,
                            new AmountDialog.AmountListener() {
                                @Override
                                public void onAmount(double amount) {
                                    // The sign is dropped, so an entry of -5 is stored as 5.
                                    currency.price = Math.abs(amount);
                                    refreshItems();
                                }
                            });
                } else if (item.groupId == 2 && item.itemId == 1) {
                    showTextInputDialog(item.title, 8,
                            currency.shortName, R.string.shortNameHint,
                            new EditDialog.TextInputListener() {
                                @Override
                                public void onInput(String input) {
                                    currency.shortName = input;
                                    // Clearing the short name makes it fall back to the generated
                                    // code, so this row never ends up empty while a code exists.
                                    if (TextUtils.isEmpty(currency.shortName)) {
                                        currency.shortName = currency.code;
                                    }
                                    refreshItems();
                                }
                            });
                } else if (item.groupId == 2 && item.itemId == 2) {
                    // The result comes back through the OnRemarkChangeListener set in onCreate.
                    resultHelper.show(currency.name);
                } else if (item.groupId == 2 && item.itemId == 3) {
                    showTextInputDialog(item.title, 1024, currency.remark, null,
                            new EditDialog.TextInputListener() {
                                @Override
                                public void onInput(String input) {
                                    currency.remark = input;
                                    refreshItems();
                                }
                            });
                }
            }
        });

        refreshItems();
    }

    /**
     * Pushes every field of the model into its row and re-renders. It is called after each change,
     * so any new field needs a line here as well.
     */
    private void refreshItems() {
        groupingView.setItemValue(1, 1, currency.name);
        // Assumes pairCode resolves to a known currency, because the lookup result is used
        // directly.
        groupingView.setItemValue(1, 2, CurrencyRepository.getByCode(this, currency.pairCode).getLocalizedName(this));
        if (currency.type == Currency.Type.GOODS) {
            // A price of 0 is shown as an empty value, which matches the "missing amount" check in
            // validateCurrency.
            groupingView.setItemValue(1, 3, currency.price == 0 ? "" :
                    MoneyFormatter.formatNumber(currency.price, currency.getUnit()));
        }
        groupingView.setItemValue(2, 1, currency.shortName);
        groupingView.setItemValue(2, 2, getDrawable(currency.getIconResId()));
        groupingView.setItemValue(2, 3, currency.remark);
        groupingView.render();

        // The icon is loaded after render, when the row's ImageView can be fetched; a null view is
        // skipped.
        ImageView iconView = groupingView.getItemImageView(2, 2);
        if (iconView != null) {
            currency.loadIcon(this, iconView);
        }
    }

    /**
     * Decides whether a candidate code is free, for NameChecker. It reads every stored custom code
     * once at construction into existMap and also checks the built-in currencies in
     * CurrencyRepository.
     */
    public static class CurrencyCodeChecker implements NameChecker.Checker {
        public final Map<String, Boolean> existMap = new HashMap<>();

        public CurrencyCodeChecker() {
            // Reads from the application's main database, unlike the rest of the screen, which
            // writes to the backup database. A null or empty list leaves the map empty, so only
            // built-in codes count as taken.
            List<Currency> list = CurrencyDao.listAll(LoniceraApplication.getInstance().getDatabase());
            if (list == null || list.isEmpty()) {
                return;
            }

            for (Currency currency : list) {
                // Only the keys matter; the stored value is always true.
                existMap.put(currency.code, true);
            }
        }

        // A code is free only if no custom and no built-in currency uses it.
        @Override
        public boolean check(String name) {
            return !existMap.containsKey(name) && CurrencyRepository.getByCode(LoniceraApplication.getInstance(), name) == null;
        }
    }
}
