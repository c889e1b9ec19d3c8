/*
 * Edits a single Transaction by building rows in an AttrListView for its amount and images,
 * category, accounts, exchange rates, handling charge, project, merchant, tags, notes, date, time
 * and flags. Subclasses add the rows they want in onRefresh. onActivityReady then calls
 * attrListView.refresh(), which has each row's listener read the current transaction. Pickers
 * either write their result straight into the transaction or, for amount, date, notes and images,
 * send an EventBus event that this fragment's own listeners apply. onBeforeLoad fixes the type and
 * the amount sign, resolves category, project, merchant and accounts against the database, and
 * recomputes the rates from the ExchangeRates store loaded in initViews. Event listeners are
 * registered in onViewCreated and removed in onDestroyView, which also dismisses every open
 * dialog.
 */
package bravevex.lonicera.activity.transactions.add;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.eventbus.EventListener;
import bravevex.android.sdk.imagepicker.ImageSourceDialog;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.activity.account.AccountSelectDialog;
import bravevex.lonicera.activity.tag.TagSelectDialog;
import bravevex.lonicera.activity.transactions.CategoryPickerDialog;
import bravevex.lonicera.activity.transactions.MerchantPickerDialog;
import bravevex.lonicera.activity.transactions.ProjectSelectDialog;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.MerchantDao;
import bravevex.lonicera.data.dao.ProjectDao;
import bravevex.lonicera.files.AttachDirs;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.Merchant;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.RecurringTransaction;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.AmountCheckedDialog;
import bravevex.lonicera.widget.SingleDateDialog;
import bravevex.lonicera.widget.EditRateDialog;
import bravevex.lonicera.widget.TimePickerDialog;

import net.simonvt.timepicker.TimePicker;

/**
 * 给编辑和新增，提供基础的操作
 *
 */
public class TransactionAddFragment extends BaseFragment {

    /**
     * 返回当前编辑的交易数据
     */
    public Transaction getTransaction() {
        // Returns the live object that the rows, dialogs and event listeners all mutate, so
        // callers see every edit made so far.
        return transaction;
    }

    /**
     * Hook for building the items in attrListView. It is called from initListeners and, after the
     * list is cleared, from rebuildItems.
     */
    protected void onRefresh() {

    }

    /**
     * With the picture setting off, image paths are dropped from the transaction before
     * rebuilding, so no images stay attached. The list is cleared first so onRefresh adds its rows
     * to an empty list; onActivityReady then makes each new row show the current values.
     */
    public void rebuildItems() {
        if (!getSettings().isDisplayPicture()) {
            transaction.imagePaths = null;
        }
        attrListView.clear();
        onRefresh();

        onActivityReady();
    }


    /**
     * Looked up in initListeners. onActivityReady and every row callback use it, so they must not
     * run before initListeners.
     */
    protected AttrListView attrListView;

    /**
     * Read from the "t" argument in onCreate and stays null without arguments until onBeforeLoad
     * creates one. This one instance is shared by every row, dialog and event listener here.
     */
    protected Transaction transaction;

    /**
     * Kept so that onActivityResult can forward results to it and onDestroyView can dismiss it.
     */
    protected AccountSelectDialog accountDialog;

    /**
     * Exchange-rate store used by every convert call in refreshAmounts and the three account
     * resolvers.
     */
    private ExchangeRates localStore;

    @Override
    public void initViews() {
        try {
            // If loading throws IOException, the stack trace is printed and nothing is rethrown,
            // so localStore stays unassigned.
            localStore = ExchangeRates.load(getContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void initListeners() {
        // The list has to exist before onRefresh, because subclasses add their rows to it there.
        attrListView = (AttrListView) findView(R.id.attr_lv);
        onRefresh();
        // The first refresh fills each freshly added row from the transaction.
        onActivityReady();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The transaction is passed under the key "t" as a Serializable and cast back to
            // Transaction.
            transaction = (Transaction) bundle.getSerializable("t");
        }
        // The picker saves files into the attachment directory, and its callback extends the
        // transaction's image list.
        imagePicker = new ImageSourceDialog((BaseActivity) getActivity(), this);
        imagePicker.setOutputDir(AttachDirs.getAttachDir(getContext()));
        imagePicker.setCallback(new ImageSourceDialog.ImagesCallback() {
            @Override
            public void onImagesSelected(ArrayList<Uri> uris) {
                // The list is created on the first callback, even when no Uri comes back, so later
                // code that adds or removes paths finds a list.
                if (transaction.imagePaths == null) {
                    transaction.imagePaths = new ArrayList<>();
                }
                // Each Uri is stored as its string form. Then the whole list is published so
                // imageListener and any other subscriber get the same paths.
                if (uris != null && !uris.isEmpty()) {
                    for (int i = 0; i < uris.size(); i++) {
                        transaction.imagePaths.add(uris.get(i).toString());
                    }
                    publishImagesChanged(transaction.imagePaths);
                }
                // Rows refresh whether or not any image came back.
                onActivityReady();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.transaction_add_fragment;
    }

    @Override
    protected void loadData() {
    }

    /**
     * 通知事件中心，图片发生了改变
     *
     * @param imagePaths
     */
    protected void publishImagesChanged(ArrayList<String> imagePaths) {
        // Subscribers to "transaction.add.image.changed" receive the list under "paths". That
        // includes imageListener, registered in onViewCreated.
        Event event = new Event("transaction.add.image.changed");
        event.put("paths", imagePaths);
        EventBus.getInstance().sendEvent(event);
    }

    /**
     * Row for the handling charge kept in rewardAmount. A null rewardAmount means no charge.
     */
    protected AttrItem createChargeAttr() {
        AttrItem attrItem = new AttrItem(getContext(), transaction,
                false, false, false);
        attrItem.setName(getContext().getString(R.string.app_handling_charge));
        attrItem.setHint(R.string.app_no_handling_charge);
        attrItem.setValueClearer(new ValueClearer() {
            @Override
            public void clear(Transaction transaction) {
                // Clearing sets rewardAmount to null, so the row shows no value and
                // showChargeDialog preselects true again.
                transaction.rewardAmount = null;
                attrListView.updateDividers();
            }
        });
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attrListView.updateDividers();
                showChargeDialog();
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item, Transaction transaction) {
                // With no charge the row value is set to null and nothing else is formatted.
                if (transaction.rewardAmount == null) {
                    item.setValue(null);
                    return;
                }
                // When a base currency is set, differs from the transaction currency (ignoring
                // case) and has a non-negative rate, the charge is shown with its base-currency
                // equivalent. For example, a charge of -5 at baseRate 7 shows -5 and the converted
                // -35. A negative baseRate or a same-currency case falls to the plain two-decimal
                // format.
                if (!TextUtils.isEmpty(transaction.baseCurrencyCode)
                        && !transaction.currencyCode.equalsIgnoreCase(transaction.baseCurrencyCode)
                        && transaction.baseRate >= 0) {
                    item.setValue(formatConvertedAmount(transaction.currencyCode, transaction.rewardAmount, transaction.baseCurrencyCode, transaction.baseRate));
                } else {
                    Currency currency = CurrencyRepository.getByCode(getContext(), transaction.currencyCode);
                    String chargeText = MoneyFormatter.format(getContext(), transaction.rewardAmount, 2, currency.symbol);
                    item.setValue(chargeText);
                }
            }
        });
        return attrItem;
    }

    protected ImageItem createImageAttr() {
        ImageItem imageItem = new ImageItem(getContext(), transaction);
        imageItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 101 ties the calculator result to onActivityResult. The
                // calculator receives the magnitude of the amount.
                ActivityNavigator.openCalculatorForFragment(TransactionAddFragment.this, 101, Math.abs(transaction.amount), CurrencyRepository.getByCode(getContext(), transaction.currencyCode), true);
            }
        });
        imageItem.setTouchHelper(new ImageAttrView.TouchHelper() {
            @Override
            public void onEmptyClick() {
                // Only premium users may add images; anyone else is sent to the membership screen
                // and no picker opens.
                if (!getSettings().isPremium()) {
                    ActivityNavigator.openVipMember(getActivity());
                    return;
                }
                // showOptions is given the maximum image count from the repository.
                imagePicker.showOptions(getRepository().getMaxImageCount());
            }

            @Override
            public void onImageClick(View view, List<String> paths, int clickIndex, String sharedElementName) {
                // The preview gets a copy of the paths and the event name
                // "transaction.add.image.delete". imageDeleteListener listens on that name and
                // removes a path that the preview reports.
                ArrayList<String> openPaths = new ArrayList<>(paths);
                ActivityNavigator.openImagePreview(getActivity(), openPaths, clickIndex,
                        "transaction.add.image.delete", view);
            }
        });
        imageItem.setListener(new ImageItem.ImageItemListener() {
            @Override
            public void onItemClick(ImageItem imageItem, Transaction transaction) {
                // The amount is shown with its sign, to two decimals, with the symbol of the
                // transaction currency and the type's color. Then the current image paths are
                // shown, which may be null.
                Currency currency = CurrencyRepository.getByCode(getContext(), transaction.currencyCode);
                String val = MoneyFormatter.format(getContext(), transaction.amount, 2, currency.symbol);
                imageItem.setValue(val);
                imageItem.setValueColor(transaction.getTypeColor(getContext()));

                imageItem.setImages((BaseActivity) getActivity(), transaction.imagePaths);
            }
        });
        return imageItem;
    }

    /**
     * Row for the rate from the transaction currency to the base currency, stored in baseRate.
     */
    protected AttrItem createRateAttr() {
        AttrItem attrItem = new AttrItem(getContext(), transaction, true,
                false, false);
        attrItem.setName(getContext().getString(R.string.trans_rate_to_base));
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String valueText = getResources().getString(R.string.trans_rate_to_base);
                // The dialog opens with the current amount, baseRate and the currency pair. Its
                // result arrives in the listener below.
                showRateDialog(valueText, transaction.amount, transaction.baseRate, transaction.currencyCode, transaction.baseCurrencyCode, new EditRateDialog.OnResultListener() {
                    @Override
                    public void onResult(double result) {
                        // Only a positive rate is kept. published writes it to every rate field
                        // whose currency matches the base code, so an account in the base currency
                        // gets the same rate. Zero or a negative result only shows a toast.
                        if (result > 0) {
                            published(transaction.baseCurrencyCode, result);
                            onActivityReady();
                        } else {
                            showToastResource(R.string.trans_rate_must_more_zero);
                        }
                    }
                });
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item, Transaction transaction) {
                // The row is hidden when no base currency is set or it equals the transaction
                // currency ignoring case, since then there is nothing to convert.
                if (!TextUtils.isEmpty(transaction.baseCurrencyCode)
                        && !transaction.currencyCode.equalsIgnoreCase(transaction.baseCurrencyCode)) {
                    item.getAttrView().setVisibility(View.VISIBLE);
                } else {
                    item.getAttrView().setVisibility(View.GONE);
                    return;
                }
                String valueText;
                // A negative baseRate is treated as a failed lookup and shown as such. Otherwise
                // the rate is shown with the converted amount; for example, amount -100 at rate
                // 0.5 shows the rate and -50 in the base currency.
                if (transaction.baseRate >= 0) {
                    valueText = formatAmountWithRate(transaction.baseCurrencyCode, transaction.baseRate);
                } else {
                    valueText = getString(R.string.trans_get_rate_failed);
                }
                item.setValue(valueText);
            }
        });
        return attrItem;
    }

    /**
     * Category row that opens the full category picker on click.
     */
    protected AttrItem createCategoryAttr() {
        AttrItem attrItem =
                new AttrItem(getContext(), transaction, true, false, true);
        attrItem.setName(getContext().getString(R.string.app_category));
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryDialog();
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item, Transaction transaction) {
                // With no label the row shows the no-categories text. Otherwise it shows
                // getDisplayName() when the parent-category setting is on, and the category's own
                // name when it is off.
                if (transaction.label == null) {
                    item.setValue(R.string.trans_no_categories);
                } else {
                    item.setValue(getSettings().isDisplayParentCategory() ?
                            transaction.label.getDisplayName() : transaction.label.name);
                }
            }
        });
        return attrItem;
    }

    /**
     * Category row with inline choices built from transaction.labels for the current type; it also
     * has a button that opens the full picker.
     */
    protected CategoryItem createCategoryAttrView() {
        CategoryItem categoryAttr = new CategoryItem(getContext(), transaction);
        categoryAttr.setName(getContext().getString(R.string.app_category));
        categoryAttr.setCategories(transaction.labels, transaction.type);
        categoryAttr.setCategorySelectedListener(new CategoryAttrView.CategorySelectListener() {
            @Override
            public void onCategorySelected(Category category) {
                // The inline choice becomes the label. refreshCategory may still replace or clear
                // it when it is not visible for the type, or when a lastUsed category takes its
                // place.
                transaction.label = category;

                //更新该目录
                refreshCategory();
                onActivityReady();
            }

            @Override
            public void onAllSelected() {
                // Choosing "all" falls back to the full category picker dialog.
                showCategoryDialog();
            }
        });
        categoryAttr.setListener(new CategoryItem.CategoryItemListener() {
            @Override
            public void onItemClick(CategoryItem categoryItem, Transaction transaction) {
                // The row is given the label that refreshCategory settled on, which can differ
                // from the one tapped.
                categoryItem.setCategory(transaction.label);
            }
        });
        return categoryAttr;
    }

    /**
     * Each dialog field holds the instance now open, so that opening the dialog again dismisses
     * the old one first and onDestroyView can dismiss whatever is left.
     */
    protected CategoryPickerDialog categoryDialog;

    protected SingleDateDialog dateDialog;

    protected SingleDateDialog pendingDialog;

    protected TimePickerDialog timeDialog;

    protected ProjectSelectDialog projectDialog;

    protected MerchantPickerDialog merchantDialog;

    protected EditRateDialog rateDialog;

    protected AttrItem createProjectAttr() {
        AttrItem attrItem =
                new AttrItem(getContext(), transaction, false, false, false);
        attrItem.setName(getContext().getString(R.string.trans_project));
        attrItem.setHint(R.string.trans_no_projects);
        attrItem.setValueClearer(new ValueClearer() {
            @Override
            public void clear(Transaction transaction) {
                // Clearing uses -1 for the id, the same "no project" value that refreshProject
                // writes.
                transaction.projectId = -1;
                transaction.projectName = null;
                transaction.project = null;
            }
        });
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProjectDialog();
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item, Transaction transaction) {
                // The row shows the project's name or null, taken from the object and not from
                // projectName.
                item.setValue(transaction.project == null ? null : transaction.project.name);
            }
        });
        return attrItem;
    }

    protected AttrItem createMerchantAttr() {
        AttrItem attrItem =
                new AttrItem(getContext(), transaction, false, false, false);
        attrItem.setName(R.string.app_merchant);
        attrItem.setHint(R.string.trans_no_merchant);
        attrItem.setValueClearer(new ValueClearer() {
            @Override
            public void clear(Transaction transaction) {
                // groupId holds the merchant id. -1 means no merchant, as refreshMerchant also
                // writes.
                transaction.groupId = -1;
                transaction.merchantName = null;
                transaction.merchant = null;
            }
        });
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMerchantDialog();
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item, Transaction transaction) {
                item.setValue(transaction.merchant == null ? null : transaction.merchant.name);
            }
        });
        return attrItem;
    }

    protected AttrItem createNotesAttr() {
        AttrItem attrItem =
                new AttrItem(getContext(), transaction, true, false, true);
        attrItem.setEditable(true);
        attrItem.setName(R.string.app_notes);
        attrItem.setHint(R.string.trans_add_notes);
        attrItem.setSingleLine(false);
        // Notes are limited to 256 characters by a length filter.
        attrItem.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(256)
        });
        attrItem.setValueChangedListener(new AttrView.ValueChangedListener() {
            @Override
            public void onValueChanged(String value) {
                // The note is written and published only when the text really differs, so setting
                // the same text again sends no event.
                if (!TextUtils.equals(value, transaction.note)) {
                    transaction.note = value;
                    publishNoteChanged(value);
                }
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item, Transaction transaction) {
                // The saved note is put into the field with setValueSilent rather than setValue.
                item.setValueSilent(transaction.note);
            }
        });
        return attrItem;
    }

    protected AttrItem createDateAttr() {
        AttrItem attrItem =
                new AttrItem(getContext(), transaction, false, false, false);
        attrItem.setName(R.string.app_date);
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item, Transaction transaction) {
                // datePosted is in seconds. Multiplying by the long 1000L gives milliseconds
                // without int overflow; for example, 1,700,000,000 seconds becomes
                // 1,700,000,000,000 ms.
                String data = MoneyFormatter.formatDate(getContext(), transaction.datePosted * 1000L);
                item.setValue(data);
                item.setHandleText(data);
            }
        });
        return attrItem;
    }

    protected AttrItem createTimeAttr() {
        AttrItem attrItem =
                new AttrItem(getContext(), transaction, false, false, false);
        attrItem.setName(R.string.app_time);
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item, Transaction transaction) {
                // The same seconds-to-milliseconds conversion as the date row, formatted as a time
                // of day.
                item.setValue(MoneyFormatter.formatTime(transaction.datePosted * 1000L));
                item.setHandleText(MoneyFormatter.formatTime(transaction.datePosted * 1000L));
            }
        });
        return attrItem;
    }

    protected AttrItem createTagAttr() {
        AttrItem attrItem =
                new AttrItem(getContext(), transaction, false, false, false);
        attrItem.setName(R.string.app_label);
        attrItem.setHint(R.string.trans_add_tags);
        attrItem.setSingleLine(false);
        attrItem.setValueClearer(new ValueClearer() {
            @Override
            public void clear(Transaction transaction) {
                transaction.tags = null;
            }
        });
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTagDialog();
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item, Transaction transaction) {
                // Tag names are joined with four spaces between them and none after the last. For
                // example, tags A, B and C give "A    B    C". Null or empty tags give an empty
                // string.
                StringBuilder sb = new StringBuilder();
                if (transaction.tags != null && !transaction.tags.isEmpty()) {
                    for (int i = 0; i < transaction.tags.size(); i++) {
                        sb.append(transaction.tags.get(i).name);
                        if (i < transaction.tags.size() - 1) {
                            sb.append("    ");
                        }
                    }
                }
                item.setValue(sb.toString());
            }
        });
        return attrItem;
    }

    /**
     * Checkbox row whose text is the not-included-in-budget label; its state goes straight into
     * transaction.checked.
     */
    protected AttrItem createBudgetAttr() {
        AttrItem attrItem = AttrItem.createCheckable(getContext(), transaction);
        attrItem.setHandleText(getString(R.string.trans_not_included_in_the_budget));
        attrItem.setCheckedChangeListener(new CheckableHandleView.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableHandleView checkableHandleView, boolean checked) {
                transaction.checked = checked;
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item, Transaction transaction) {
                item.setChecked(transaction.checked);
            }
        });
        return attrItem;
    }

    protected AttrItem createRefundAttr() {
        AttrItem attrItem = AttrItem.createCheckable(getContext(), transaction);
        attrItem.setHandleText(getString(R.string.app_refund));
        attrItem.setCheckedChangeListener(new CheckableHandleView.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableHandleView checkableHandleView, boolean checked) {
                // Refund flips the usual sign. Checking it on an expense sets EXPENSE_REFUND and
                // makes the amount positive; on an income it sets INCOME_REFUND and makes it
                // negative. Unchecking restores NONE and the normal sign. For example, expense -30
                // becomes +30 when checked and -30 again when unchecked. Any other type is left as
                // it is.
                TransactionType typeBackup = transaction.type;
                if (checked) {
                    if (typeBackup == TransactionType.EXPENSE) {
                        transaction.subtype = TransactionSubtype.EXPENSE_REFUND;
                        transaction.amount = Math.abs(transaction.amount);
                    } else if (transaction.type == TransactionType.INCOME) {
                        transaction.subtype = TransactionSubtype.INCOME_REFUND;
                        transaction.amount = -Math.abs(transaction.amount);
                    }
                } else {
                    if (typeBackup == TransactionType.EXPENSE) {
                        transaction.subtype = TransactionSubtype.NONE;
                        transaction.amount = -Math.abs(transaction.amount);
                    } else if (transaction.type == TransactionType.INCOME) {
                        transaction.subtype = TransactionSubtype.NONE;
                        transaction.amount = Math.abs(transaction.amount);
                    }
                }
                // Refreshing lets the amount row show the new sign and color.
                onActivityReady();
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item, Transaction transaction) {
                // The box is checked when the subtype is either kind of refund.
                boolean refund = transaction.subtype == TransactionSubtype.EXPENSE_REFUND
                        || transaction.subtype == TransactionSubtype.INCOME_REFUND;
                item.setChecked(refund);
            }
        });
        return attrItem;
    }

    protected AttrItem createRecordedAttr() {
        AttrItem attrItem = AttrItem.createCheckable(getContext(), transaction);
        attrItem.setHandleText(getString(R.string.trans_recorded));
        attrItem.setCheckedChangeListener(new CheckableHandleView.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableHandleView checkableHandleView, boolean checked) {
                // The recorded switch is stored in transaction.included.
                transaction.included = checked;
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item,
                                    Transaction transaction) {
                item.setChecked(transaction.included);
            }
        });
        return attrItem;
    }

    protected AttrItem createAccountAttr() {
        AttrItem attrItem = new AttrItem(getContext(), transaction, true,
                false, true);
        attrItem.setName(R.string.app_account);
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The argument 1 makes showAccountDialog fill the single account; 2 and 3 are the
                // transfer-out and transfer-in slots.
                showAccountDialog(1);
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item, Transaction transaction) {
                if (transaction.account == null) {
                    item.setValue(R.string.trans_no_accounts);
                } else {
                    String value;
                    if (!getSettings().isDisplayAccountBalance()) {
                        value = transaction.account.name;
                    } else {
                        // remark is used as the account's currency code, here for the symbol. The
                        // balance shown is balance when position is above 0, otherwise
                        // initialBalance.
                        Currency currency = CurrencyRepository.getByCode(getContext(), transaction.account.remark);
                        double balance = transaction.account.position > 0 ? transaction.account.balance : transaction.account.initialBalance;
                        String aval = MoneyFormatter.format(getContext(), balance, 2, currency.symbol);
                        value = transaction.account.name + " (" + aval + ")";
                    }
                    item.setValue(value);
                }
            }
        });
        return attrItem;
    }

    /**
     * Row for the rate from the transaction currency to the account's currency, stored in
     * accountRate.
     */
    protected AttrItem createAccountRateAttr() {
        AttrItem attrItem = new AttrItem(getContext(), transaction, true,
                false, false);
        attrItem.setName(R.string.trans_rate_to_account);
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String date = getResources().getString(R.string.trans_rate_to_account);
                // This dereferences transaction.account. The listener below hides the row whenever
                // no account is set.
                showRateDialog(date, transaction.amount, transaction.accountRate, transaction.currencyCode, transaction.account.remark, new EditRateDialog.OnResultListener() {
                    @Override
                    public void onResult(double result) {
                        if (result > 0) {
                            // published sets every rate whose currency equals the account's, which
                            // can include baseRate when both use the same code.
                            published(transaction.account.remark, result);
                            onActivityReady();
                        } else {
                            showToastResource(R.string.trans_rate_must_more_zero);
                        }

                    }
                });
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item,
                                    Transaction transaction) {
                // With an account set, a non-negative accountRate is shown with the converted
                // amount and a negative one as a failed lookup.
                if (transaction.account != null) {
                    if (transaction.accountRate >= 0) {
                        item.setValue(formatAmountWithRate(transaction.account.remark, transaction.accountRate));
                    } else {
                        item.setValue(R.string.trans_get_rate_failed);
                    }
                }

                // Visible only when an account exists and its currency differs from the
                // transaction currency, ignoring case.
                if (transaction.account != null && !transaction.currencyCode.equalsIgnoreCase(transaction.account.remark)) {
                    item.getAttrView().setVisibility(View.VISIBLE);
                } else {
                    item.getAttrView().setVisibility(View.GONE);
                }
            }
        });
        return attrItem;
    }

    protected AttrItem createTransferOutAttr() {
        AttrItem attrItem = new AttrItem(getContext(), transaction, true,
                false, true);
        attrItem.setName(R.string.app_transfer_out);
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The argument 2 routes the selected account into outAccount and
                // refreshTransferOutAccount.
                showAccountDialog(2);
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item,
                                    Transaction transaction) {
                if (transaction.outAccount == null) {
                    item.setValue(R.string.trans_no_accounts);
                } else {
                    String value;
                    if (!getSettings().isDisplayAccountBalance()) {
                        value = transaction.outAccount.name;
                    } else {
                        Currency currency = CurrencyRepository.getByCode(getContext(), transaction.outAccount.remark);
                        // The same balance choice as the account row: balance when position is
                        // above 0, else initialBalance.
                        double balance = transaction.outAccount.position > 0
                                ? transaction.outAccount.balance : transaction.outAccount.initialBalance;
                        String aval = MoneyFormatter.format(getContext(), balance, 2, currency.symbol);
                        value = transaction.outAccount.name + " (" + aval + ")";
                    }
                    item.setValue(value);
                }
            }
        });
        return attrItem;
    }

    protected AttrItem createTransferInAttr() {
        AttrItem attrItem = new AttrItem(getContext(), transaction, true,
                false, true);
        attrItem.setName(R.string.app_transfer_in);
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The argument 3 routes the selected account into inAccount and
                // refreshTransferInAccount.
                showAccountDialog(3);
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item,
                                    Transaction transaction) {
                if (transaction.inAccount == null) {
                    item.setValue(R.string.trans_no_accounts);
                } else {
                    String value;
                    if (!getSettings().isDisplayAccountBalance()) {
                        value = transaction.inAccount.name;
                    } else {
                        Currency currency = CurrencyRepository.getByCode(getContext(), transaction.inAccount.remark);
                        double balance = transaction.inAccount.position > 0 ? transaction.inAccount.balance : transaction.inAccount.initialBalance;
                        String aval = MoneyFormatter.format(getContext(), balance, 2, currency.symbol);
                        value = transaction.inAccount.name + " (" + aval + ")";
                    }
                    item.setValue(value);
                }
            }
        });
        return attrItem;
    }

    protected AttrItem createTransferOutRateAttr() {
        AttrItem attrItem = new AttrItem(getContext(), transaction, true,
                false, false);
        attrItem.setName(R.string.trans_rate_to_out);
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String date = getResources().getString(R.string.trans_rate_to_out);
                // Uses outAccount.remark as the target currency. The row is visible only when
                // outAccount is set.
                showRateDialog(date, transaction.amount, transaction.outRate, transaction.currencyCode, transaction.outAccount.remark, new EditRateDialog.OnResultListener() {
                    @Override
                    public void onResult(double result) {
                        if (result > 0) {
                            published(transaction.outAccount.remark, result);
                            onActivityReady();
                        } else {
                            showToastResource(R.string.trans_rate_must_more_zero);
                        }

                    }
                });
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item,
                                    Transaction transaction) {
                // The display rules match the account-rate row, applied to outAccount and outRate.
                if (transaction.outAccount != null) {
                    if (transaction.outRate >= 0) {
                        item.setValue(formatAmountWithRate(transaction.outAccount.remark, transaction.outRate));
                    } else {
                        item.setValue(R.string.trans_get_rate_failed);
                    }
                }

                if (transaction.outAccount != null && !transaction.currencyCode.equalsIgnoreCase(transaction.outAccount.remark)) {
                    item.getAttrView().setVisibility(View.VISIBLE);
                } else {
                    item.getAttrView().setVisibility(View.GONE);
                }
            }
        });
        return attrItem;
    }

    protected AttrItem createTransferInRateAttr() {
        AttrItem attrItem = new AttrItem(getContext(), transaction, true,
                false, false);
        attrItem.setName(R.string.trans_rate_to_in);
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String date = getResources().getString(R.string.trans_rate_to_in);
                // Uses inAccount.remark as the target currency. The row is visible only when
                // inAccount is set.
                showRateDialog(date, transaction.amount, transaction.inRate,
                        transaction.currencyCode,
                        transaction.inAccount.remark,
                        new EditRateDialog.OnResultListener() {
                            @Override
                            public void onResult(double result) {
                                if (result > 0) {
                                    published(transaction.inAccount.remark, result);
                                    onActivityReady();
                                } else {
                                    showToastResource(R.string.trans_rate_must_more_zero);
                                }
                            }
                        }
                );
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem item,
                                    Transaction transaction) {
                // The display rules match the account-rate row, applied to inAccount and inRate.
                if (transaction.inAccount != null) {
                    if (transaction.inRate >= 0) {
                        item.setValue(formatAmountWithRate(transaction.inAccount.remark, transaction.inRate));
                    } else {
                        item.setValue(R.string.trans_get_rate_failed);
                    }
                }

                if (transaction.inAccount != null && !transaction.currencyCode.equalsIgnoreCase(transaction.inAccount.remark)) {
                    item.getAttrView().setVisibility(View.VISIBLE);
                } else {
                    item.getAttrView().setVisibility(View.GONE);
                }
            }
        });
        return attrItem;
    }

    /**
     * 通知事件中心，日期发生了改变
     *
     * @param datePosted
     */
    protected void publishPostedChanged(long datePosted) {
        // The value sent is in milliseconds; postedListener divides by 1000 before storing
        // seconds. For example, 1,700,000,000,000 ms becomes 1,700,000,000.
        Event postedChangedEvent = new Event("transaction.add.posted.changed");
        postedChangedEvent.put("datePosted", datePosted);
        EventBus.getInstance().sendEvent(postedChangedEvent);
    }

    @Override
    public void onActivityReady() {
        // Refreshing re-runs each row's listener, so each row shows the transaction as it is now.
        // Most changes in this class end with this call.
        attrListView.refresh();
    }

    protected void showDatePicker() {
        // Opens only while the activity is alive and not finishing. Any earlier date dialog is
        // dismissed so that only one is open.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (dateDialog != null)
                dateDialog.dismiss();
            dateDialog = new SingleDateDialog(getActivity());
            Calendar calendar = Calendar.getInstance();
            // The picker starts at the posted date in the device's local time zone.
            calendar.setTimeInMillis(transaction.datePosted * 1000L);
            dateDialog.setDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            dateDialog.setOnDateSetListener(new SingleDateDialog.OnDateSetListener() {
                @Override
                public void onDateSet(SingleDateDialog pickerDialog, int year, int month, int day) {
                    // The listener can fire after getActivity() is null or finishing, and then does nothing.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    dateDialog.dismiss();

                    // Only year, month and day are replaced; the hour, minute and seconds of the
                    // old timestamp stay. The result is published instead of assigned, and
                    // postedListener applies it.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(transaction.datePosted * 1000L);
                    calendar.set(year, month, day);

                    long datePosted = calendar.getTimeInMillis();
                    publishPostedChanged(datePosted);
                }
            });
            dateDialog.show();
        }
    }

    private void showTimePicker() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (timeDialog != null)
                timeDialog.dismiss();
            timeDialog = new TimePickerDialog(getActivity());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(transaction.datePosted * 1000L);
            // The first argument is true; the picker starts at the current hour of day and minute.
            timeDialog.initTime(true,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE));
            timeDialog.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    timeDialog.dismiss();

                    // Only hour and minute change; the date and the seconds stay as they were.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(transaction.datePosted * 1000L);
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);

                    long datePosted = calendar.getTimeInMillis();
                    publishPostedChanged(datePosted);
                }
            });
            timeDialog.show();
        }
    }

    private void showProjectDialog() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (projectDialog != null)
                projectDialog.dismiss();
            projectDialog = new ProjectSelectDialog(getActivity(), getWritableDatabase());
            projectDialog.setListener(new ProjectSelectDialog.ProjectListener() {
                @Override
                public void onProjectRenamed(Project project) {
                    // A rename matters only when it is the project already on the transaction,
                    // matched by projectId; the renamed object then replaces it.
                    if (project == null) {
                        return;
                    }
                    if (transaction.project == null || transaction.project.projectId != project.projectId) {
                        return;
                    }
                    transaction.project = project;
                    refreshProject();
                    onActivityReady();
                }

                @Override
                public void onProjectCreated(Project newProject) {
                    if (newProject == null) {
                        return;
                    }
                    // A newly created project becomes the transaction's project right away.
                    transaction.project = newProject;
                    refreshProject();
                    onActivityReady();
                }

                @Override
                public void onProjectSelected(Project selectProject) {
                    if (selectProject == null) {
                        return;
                    }
                    // A projectId of zero or less from the dialog means no project.
                    if (selectProject.projectId <= 0) {
                        transaction.projectId = -1;
                        transaction.project = null;
                    } else {
                        transaction.project = selectProject;
                    }
                    // refreshProject copies the id and name from the chosen project into the flat
                    // fields.
                    refreshProject();
                    onActivityReady();
                }
            });
            // With no project set, -1 is passed as the preselected id.
            long projectId = transaction.project == null ? -1 : transaction.project.projectId;
            projectDialog.selectProject(projectId);
            projectDialog.show();
        }
    }

    protected TagSelectDialog tagDialog;

    private void showTagDialog() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (tagDialog != null)
                tagDialog.dismiss();
            // Tags change only when Done is pressed; the selected tags then replace the list.
            tagDialog = new TagSelectDialog((BaseActivity) getActivity(), getWritableDatabase());

            tagDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tagDialog.dismiss();
                    transaction.tags = tagDialog.getSelectedTags();
                    onActivityReady();
                }
            });
            // Tags already on the transaction are preselected; with none, the dialog opens with
            // nothing preselected.
            if (transaction.tags != null && !transaction.tags.isEmpty()) {
                tagDialog.setSelectedTags(transaction.tags);
            }
            tagDialog.show();
        }
    }

    private void showMerchantDialog() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (merchantDialog != null)
                merchantDialog.dismiss();
            merchantDialog = new MerchantPickerDialog(getActivity(), getWritableDatabase());
            merchantDialog.setOnMerchantSelectedListener(new MerchantPickerDialog.MerchantSelectListener() {
                @Override
                public void onMerchantSelected(Merchant merchant) {
                    // A merchantId of zero or less clears the merchant and resets groupId to -1.
                    if (merchant.merchantId <= 0) {
                        transaction.merchant = null;
                        transaction.groupId = -1;
                    } else {
                        transaction.merchant = merchant;
                    }
                    refreshMerchant();
                    onActivityReady();
                }
            });
            // With no merchant set, -1 is passed as the preselected id.
            long merchantId = transaction.merchant == null ? -1 : transaction.merchant.merchantId;
            merchantDialog.selectMerchant(merchantId);
            merchantDialog.show();
        }
    }

    private void showCategoryDialog() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (categoryDialog != null)
                categoryDialog.dismiss();
            //已关联目录的id列表
            List<Long> categoryIds = new ArrayList<>();
            // The loop condition checks labels for null, so a null list gives an empty id list.
            for (int i = 0; transaction.labels != null && i < transaction.labels.size(); i++) {
                categoryIds.add(transaction.labels.get(i).id);
            }
            // The picker gets the type, the signed amount, the ids of the linked categories,
            // false, and the parent-category selection setting.
            categoryDialog = new CategoryPickerDialog((BaseActivity) getActivity(), getWritableDatabase(), transaction.type,
                    transaction.amount, categoryIds, false, getSettings().isParentCategorySelection());
            categoryDialog.setOnCategorySelectedListener(new CategoryPickerDialog.CategorySelectListener() {
                @Override
                public void onCategorySelected(Category category) {
                    transaction.label = category;
                    refreshCategory();
                    onActivityReady();
                }
            });
            categoryDialog.show();
        }
    }


    /**
     * 确保类型不为空
     */
    private void ensureType() {
        // A missing type defaults to EXPENSE, which normalizeAmountSign then makes negative.
        if (transaction.type == null) {
            transaction.type = TransactionType.EXPENSE;
        }
    }


    /**
     * 确保金额的正负号一致
     */
    private void normalizeAmountSign() {
        //确保类型与金额的正负号一致
        if (transaction.type == TransactionType.EXPENSE) {
            // The sign rules are: expenses are negative unless they are refunds, incomes are
            // positive unless they are refunds, and transfers are positive. For example, income 50
            // with INCOME_REFUND becomes -50. Other types keep their sign.
            if (transaction.subtype == TransactionSubtype.EXPENSE_REFUND) {
                transaction.amount = Math.abs(transaction.amount);
            } else {
                transaction.amount = -Math.abs(transaction.amount);
            }
        } else if (transaction.type == TransactionType.INCOME) {
            if (transaction.subtype == TransactionSubtype.INCOME_REFUND) {
                transaction.amount = -Math.abs(transaction.amount);
            } else {
                transaction.amount = Math.abs(transaction.amount);
            }
        } else if (transaction.type == TransactionType.TRANSFER) {
            transaction.amount = Math.abs(transaction.amount);
        }
    }

    /**
     * A label that is null, of another type, not VISIBLE or marked selected is first reloaded from
     * categoryId.
     */
    private void refreshCategory() {
        if (!isCategoryVisible(transaction.label) && transaction.categoryId > 0) {
            transaction.label = CategoryDao.findById(getWritableDatabase(), transaction.categoryId);
        }
        // If it is still unusable, the first linked label is taken without a visibility check, or
        // else the first category of this type in the database.
        if (!isCategoryVisible(transaction.label)) {
            //若没有选择目录或者选择的目录不可见
            //用交易关联的目录中第一个作为选中的目录
            transaction.label = transaction.labels != null && !transaction.labels.isEmpty() ? transaction.labels.get(0)
                    : CategoryDao.findFirstByType(getWritableDatabase(), transaction.type);
        }
        // With the secondary-category option off, a label whose lastUsed is above 0 is replaced by
        // the category with that id, or cleared if that category is unusable. For example, label
        // 12 with lastUsed 30 becomes category 30 when 30 is visible for the type.
        if (transaction.label != null && !getRepository().isSecondaryCategoryOpen()
                && transaction.label.lastUsed > 0) {
            Category recentlyUsedCategory = CategoryDao.findById(getWritableDatabase(), transaction.label.lastUsed);
            if (isCategoryVisible(recentlyUsedCategory)) {
                transaction.label = recentlyUsedCategory;
            } else {
                transaction.label = null;
            }
        }

        // The flat fields are synced last: -1 and nulls without a label, otherwise its id, name,
        // lastUsed and groupName.
        if (transaction.label == null) {
            transaction.categoryId = -1;
            transaction.categoryName = null;
            transaction.modifiedTime = -1;
            transaction.parentCategoryName = null;
        } else {
            transaction.categoryId = transaction.label.id;
            transaction.categoryName = transaction.label.name;
            transaction.modifiedTime = transaction.label.lastUsed;
            transaction.parentCategoryName = transaction.label.groupName;
        }
    }

    private boolean isCategoryVisible(Category category) {
        // A category is usable only when its type matches the transaction, its default visibility
        // is VISIBLE, and selected is false.
        return category != null
                && category.type == transaction.type
                && category.defaultVisibility == Visibility.VISIBLE
                && !category.selected;
    }

    private void refreshProject() {
        // A missing project object is loaded from projectId. Then the id and name are copied from
        // it, or reset to -1 and null.
        if (transaction.project == null && transaction.projectId > 0) {
            transaction.project = ProjectDao.findById(getWritableDatabase(), transaction.projectId);
        }

        if (transaction.project == null) {
            transaction.projectId = -1;
            transaction.projectName = null;
        } else {
            transaction.projectId = transaction.project.projectId;
            transaction.projectName = transaction.project.name;
        }
    }

    private void refreshMerchant() {
        // The same steps as refreshProject, with groupId as the merchant id.
        if (transaction.merchant == null && transaction.groupId > 0) {
            transaction.merchant = MerchantDao.findById(getWritableDatabase(), transaction.groupId);
        }

        if (transaction.merchant == null) {
            transaction.groupId = -1;
            transaction.merchantName = null;
        } else {
            transaction.groupId = transaction.merchant.merchantId;
            transaction.merchantName = transaction.merchant.name;
        }
    }

    private void refreshExtra() {
    }

    /**
     * 根据交易的币种刷新各项汇率
     */
    private void refreshAmounts() {
        // The base currency is read again on each call, so a changed base setting is picked up.
        transaction.baseCurrencyCode = getCurrentCurrencyCode();
        //更新主计算单位相关的汇率
        transaction.baseRate = localStore.convert(transaction.currencyCode, transaction.baseCurrencyCode);

        // Each account rate is recomputed only when its currency code is set; an empty code leaves
        // that rate alone. Hand-entered rates are replaced.
        if (!TextUtils.isEmpty(transaction.accountCurrencyCode)) {
            //更新账户关联的汇率
            transaction.accountRate = localStore.convert(transaction.currencyCode, transaction.accountCurrencyCode);
        }
        if (!TextUtils.isEmpty(transaction.outCurrencyCode)) {
            //更新出账账户关联的汇率
            transaction.outRate = localStore.convert(transaction.currencyCode, transaction.outCurrencyCode);
        }
        if (!TextUtils.isEmpty(transaction.inCurrencyCode)) {
            //更新入账账户关联的汇率
            transaction.inRate = localStore.convert(transaction.currencyCode, transaction.inCurrencyCode);
        }
    }

    protected void onBeforeLoad() {
        // A missing transaction is created here, so onBeforeLoad must run before any row reads the
        // transaction.
        if (transaction == null) {
            transaction = new Transaction();
        }
        // The type and sign come first because category and account resolution depend on the type.
        ensureType();
        normalizeAmountSign();

        refreshCategory();
        refreshProject();
        refreshMerchant();
        refreshExtra();
        // Only a new transaction (id of 0 or less) may fall back to the most recent account. The
        // three resolvers may move datePosted forward, and refreshAmounts runs last so the rates
        // use the final currency codes.
        resolveAccount(transaction.id <= 0);
        refreshTransferOutAccount();
        refreshTransferInAccount();
        refreshAmounts();
    }

    private void resolveAccount(boolean loadMostRecent) {
        // Transfers use the out and in accounts, so the single-account fields, summary and
        // outAmountBase are reset.
        if (transaction.type == TransactionType.TRANSFER) {
            transaction.account = null;
            transaction.accountId = -1;
            transaction.accountCurrencyCode = null;
            transaction.accountRate = 0;

            transaction.summary = null;
            transaction.outAmountBase = 0;
        } else {
            // An account that is null or not VISIBLE is reloaded by id; if it is still not visible
            // and loadMostRecent is set, the most recently used account is taken.
            if (!isAccountVisible(transaction.account) && transaction.accountId > 0) {
                transaction.account = AccountDao.findById(getWritableDatabase(), transaction.accountId);
            }
            if (!isAccountVisible(transaction.account) && loadMostRecent) {
                //若没有可见的账户，则使用最近的账户
                transaction.account = AccountDao.findMostRecent(getWritableDatabase());
            }

            if (transaction.account == null) {
                transaction.accountId = -1;
                transaction.accountCurrencyCode = null;
                transaction.accountRate = 0;

                transaction.summary = null;
                transaction.outAmountBase = 0;
            } else {
                transaction.accountId = transaction.account.id;
                transaction.summary = transaction.account.name;
                // For non-recurring transactions, a posted date earlier than the account's version
                // moves to version + 1; for example, datePosted 100 with version 150 becomes 151.
                if (!(transaction instanceof RecurringTransaction) && transaction.datePosted < transaction.account.version) {
                    //当账户的版本号大于交易记录的日期，就把日期设置为账户的版本号+1
                    transaction.datePosted = transaction.account.version + 1;
                }
                // The rate is recomputed only when the account's currency differs from the stored
                // code (case-sensitive). So a rate entered by hand survives a refresh with the
                // same account.
                if (!transaction.account.remark.equals(transaction.accountCurrencyCode)) {
                    //当账户对应的币种发生改变，一并更新记录账户币种和相应的汇率
                    transaction.accountCurrencyCode = transaction.account.remark;
                    transaction.accountRate = localStore.convert(transaction.currencyCode, transaction.account.remark);
                }
            }
        }
    }

    private void refreshTransferOutAccount() {
        // Non-transfers clear every out-account field, including inAmountBase.
        if (transaction.type != TransactionType.TRANSFER) {
            transaction.outAccount = null;
            transaction.outAccountId = -1;
            transaction.outCurrencyCode = null;
            transaction.outRate = 0;

            transaction.outAccountName = null;
            transaction.inAmountBase = 0;
        } else {
            // For transfers this repeats resolveAccount's steps on outAccount, without the
            // most-recent fallback.
            if (!isAccountVisible(transaction.outAccount) && transaction.outAccountId > 0) {
                transaction.outAccount = AccountDao.findById(getWritableDatabase(), transaction.outAccountId);
            }

            if (transaction.outAccount == null) {
                transaction.outAccountId = -1;
                transaction.outCurrencyCode = null;
                transaction.outRate = 0;

                transaction.outAccountName = null;
                transaction.inAmountBase = 0;
            } else {
                transaction.outAccountId = transaction.outAccount.id;
                transaction.outAccountName = transaction.outAccount.name;
                if (!(transaction instanceof RecurringTransaction) && transaction.datePosted < transaction.outAccount.version) {
                    //当账户的版本号大于交易记录的日期，就把日期设置为账户的版本号+1
                    transaction.datePosted = transaction.outAccount.version + 1;
                }
                if (!transaction.outAccount.remark.equals(transaction.outCurrencyCode)) {
                    //当账户对应的币种发生改变，一并更新记录账户币种和相应的汇率
                    transaction.outCurrencyCode = transaction.outAccount.remark;
                    transaction.outRate = localStore.convert(transaction.currencyCode, transaction.outAccount.remark);
                }
            }
        }
    }

    private void refreshTransferInAccount() {
        // Non-transfers clear every in-account field, including baseAmount.
        if (transaction.type != TransactionType.TRANSFER) {
            transaction.inAccount = null;
            transaction.inAccountId = -1;
            transaction.inCurrencyCode = null;
            transaction.inRate = 0;

            transaction.inAccountName = null;
            transaction.baseAmount = 0;
        } else {
            // For transfers this repeats resolveAccount's steps on inAccount, without the
            // most-recent fallback.
            if (!isAccountVisible(transaction.inAccount) && transaction.inAccountId > 0) {
                transaction.inAccount = AccountDao.findById(getWritableDatabase(), transaction.inAccountId);
            }

            if (transaction.inAccount == null) {
                transaction.inAccountId = -1;
                transaction.inCurrencyCode = null;
                transaction.inRate = 0;

                transaction.inAccountName = null;
                transaction.baseAmount = 0;
            } else {
                transaction.inAccountId = transaction.inAccount.id;
                transaction.inAccountName = transaction.inAccount.name;
                if (!(transaction instanceof RecurringTransaction) && transaction.datePosted < transaction.inAccount.version) {
                    //当账户的版本号大于交易记录的日期，就把日期设置为账户的版本号+1
                    transaction.datePosted = transaction.inAccount.version + 1;
                }
                if (!transaction.inAccount.remark.equals(transaction.inCurrencyCode)) {
                    //当账户对应的币种发生改变，一并更新记录账户币种和相应的汇率
                    transaction.inCurrencyCode = transaction.inAccount.remark;
                    transaction.inRate = localStore.convert(transaction.currencyCode, transaction.inAccount.remark);
                }
            }
        }
    }

    private boolean isAccountVisible(Account account) {
        // Accounts count only when they exist and their visibility is VISIBLE.
        return account != null && account.visibility == Visibility.VISIBLE;
    }

    protected void publishNoteChanged(String value) {
        // noteListener receives the text under "note" and writes it back into the transaction
        // without refreshing rows.
        Event event = new Event("transaction.add.note.changed");
        event.put("note", value);
        EventBus.getInstance().sendEvent(event);
    }

    private void published(String currencyCode, double rate) {
        // An entered rate goes to every target whose currency equals currencyCode, ignoring case.
        // For example, if the base and the account share a currency, one entry updates both
        // baseRate and accountRate.
        if (currencyCode.equalsIgnoreCase(transaction.baseCurrencyCode)) {
            transaction.baseRate = rate;
        }
        if (transaction.account != null
                && currencyCode.equalsIgnoreCase(transaction.account.remark)) {
            transaction.accountRate = rate;
        }
        if (transaction.outAccount != null
                && currencyCode.equalsIgnoreCase(transaction.outAccount.remark)) {
            transaction.outRate = rate;
        }
        if (transaction.inAccount != null
                && currencyCode.equalsIgnoreCase(transaction.inAccount.remark)) {
            transaction.inRate = rate;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are created afresh on each call and removed in onDestroyView(). unregisterListener is the
        // call that registers the image delete listener.
        registerAmountListener();
        registerPostedListener();
        registerNoteListener();
        registerRecreateListener();
        unregisterListener();
        registerImageListener();
    }

    @Override
    public void onDestroyView() {
        // All dialogs are dismissed and every listener removed before super.onDestroyView() runs.
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        if (categoryDialog != null) {
            categoryDialog.dismiss();
        }
        if (dateDialog != null) {
            dateDialog.dismiss();
        }
        if (timeDialog != null) {
            timeDialog.dismiss();
        }
        if (projectDialog != null) {
            projectDialog.dismiss();
        }
        if (merchantDialog != null) {
            merchantDialog.dismiss();
        }
        if (rateDialog != null) {
            rateDialog.dismiss();
        }
        if (tagDialog != null) {
            tagDialog.dismiss();
        }
        if (chargeDialog != null) {
            chargeDialog.dismiss();
        }
        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }

        unregisterAmountListener();
        unregisterPostedListener();
        unregisterNoteListener();
        unregisterRecreateListener();
        unregisterImageDeleteListener();
        unregisterImageListener();
        super.onDestroyView();
    }


    /**
     * Each listener field keeps its instance so the matching unregister call can remove the same
     * object from EventBus.getInstance().
     */
    private EventListener amountListener;

    private EventListener postedListener;

    private EventListener noteListener;

    private EventListener recreateListener;

    private EventListener imageDeleteListener;

    private EventListener imageListener;

    /**
     * 给交易金额的计算器页，发送更改事件时，配置一个监听器
     */
    private void registerAmountListener() {
        // Events that arrive after the activity is gone or finishing are ignored.
        amountListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                //更改金额
                transaction.amount = (Double) event.get("amount");
                //更改币种
                transaction.currencyCode = (String) event.get("currencyCode");

                // The sign is normalized again for the type and subtype, then every rate is
                // recomputed for the possibly new currency.
                normalizeAmountSign();
                //更新各种相关
                refreshAmounts();
                onActivityReady();
            }
        };
        EventBus.getInstance().register("transaction.add.amount.changed", amountListener);
    }

    /**
     * The null guard lets onDestroyView() run even when registration never happened.
     */
    private void unregisterAmountListener() {
        if (amountListener != null) {
            EventBus.getInstance().unregister("transaction.add.amount.changed", amountListener);
        }
    }

    /**
     * 给交易日期的日期时间选择页，发送更改事件时，配置一个监听器
     */
    private void registerPostedListener() {
        postedListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // The cast needs a Long, which publishPostedChanged supplies. Dividing by 1000
                // stores the time as int seconds.
                long datePosted = (Long) event.get("datePosted");
                //确定日期
                transaction.datePosted = (int) (datePosted / 1000);

                onActivityReady();
            }
        };
        EventBus.getInstance().register("transaction.add.posted.changed", postedListener);
    }

    private void unregisterPostedListener() {
        if (postedListener != null) {
            EventBus.getInstance().unregister("transaction.add.posted.changed", postedListener);
        }
    }

    private void registerNoteListener() {
        noteListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                String newNote = (String) event.get("note");
                // The note is stored without refreshing rows, because the note field already shows
                // the typed text.
                transaction.note = newNote;
            }
        };
        EventBus.getInstance().register("transaction.add.note.changed", noteListener);
    }

    private void unregisterNoteListener() {
        if (noteListener != null) {
            EventBus.getInstance().unregister("transaction.add.note.changed", noteListener);
        }
    }

    private void registerImageListener() {
        imageListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // The paths replace imagePaths without a row refresh; the callers that publish
                // refresh on their own.
                ArrayList<String> pathList = (ArrayList<String>) event.get("paths");
                transaction.imagePaths = pathList;
            }
        };
        EventBus.getInstance().register("transaction.add.image.changed", imageListener);
    }

    private void unregisterImageListener() {
        if (imageListener != null) {
            EventBus.getInstance().unregister("transaction.add.image.changed", imageListener);
        }
    }

    /**
     * 用与用户输入汇率的对话框
     *
     * @param title    对话框标题
     * @param amount   对话框显示的金额
     * @param rate     对话框显示的汇率
     * @param fromCode 汇率的源币种
     * @param toCode   汇率的目标币种
     * @param listener 结果监听器
     */
    private void showRateDialog(String title, double amount, double rate, String fromCode, String toCode, EditRateDialog.OnResultListener listener) {
        // Nothing opens once the activity is gone or finishing, and the result listener never
        // runs.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        if (rateDialog != null)
            rateDialog.dismiss();
        rateDialog = new EditRateDialog((BaseActivity) getActivity(), amount, fromCode, toCode);

        rateDialog.setTitle(title);
        // The dialog's amount is DecimalUtils.multiplyAbs of the amount and the current rate,
        // shown next to the rate itself.
        rateDialog.setAmount(DecimalUtils.multiplyAbs(amount, rate));
        rateDialog.setRate(rate);
        rateDialog.setOnResultListener(listener);
        rateDialog.show();
    }

    /**
     * 注册界面从重建的监听器
     */
    private void registerRecreateListener() {
        recreateListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // A recreate event rebuilds the whole item list through rebuildItems.
                rebuildItems();
            }
        };
        // Other screens can send "transaction.add.view.recreate" to have all rows rebuilt.
        EventBus.getInstance().register("transaction.add.view.recreate", recreateListener);
    }

    private void unregisterRecreateListener() {
        if (recreateListener != null) {
            EventBus.getInstance().unregister("transaction.add.view.recreate", recreateListener);
        }
    }

    private void unregisterImageDeleteListener() {
        // Unlike the other unregister calls this one also clears the field, so the next
        // onViewCreated registers a new delete listener.
        if (imageDeleteListener != null) {
            EventBus.getInstance().unregister("transaction.add.image.delete", imageDeleteListener);
            imageDeleteListener = null;
        }
    }

    private void unregisterListener() {
        // The early return keeps at most one delete listener of this fragment registered.
        if (imageDeleteListener != null) {
            return;
        }
        imageDeleteListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                String path = (String) event.get("path");
                // Nothing happens for an empty path, a missing transaction, no images, or a path
                // that is not in the list.
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                if (transaction == null) {
                    return;
                }
                if (transaction.imagePaths == null
                        || transaction.imagePaths.isEmpty()) {
                    return;
                }
                if (!transaction.imagePaths.contains(path)) {
                    return;
                }
                // The path is removed, the remaining list is republished for imageListener and
                // other subscribers, and the rows refresh.
                transaction.imagePaths.remove(path);
                publishImagesChanged(transaction.imagePaths);
                onActivityReady();
            }
        };
        EventBus.getInstance().register("transaction.add.image.delete", imageDeleteListener);
    }

    protected AmountCheckedDialog chargeDialog;

    private void showChargeDialog() {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        if (chargeDialog != null) {
            chargeDialog.dismiss();
        }

        chargeDialog = new AmountCheckedDialog((BaseActivity) getActivity());
        chargeDialog.setTitle(R.string.app_handling_charge);
        chargeDialog.setTrueText(R.string.trans_charge_from_out);
        chargeDialog.setFalseText(R.string.trans_charge_from_in);
        chargeDialog.setEmptyMessageRes(R.string.trans_charge_input_null_hint);

        // With no charge yet the choice starts as true; otherwise it shows the stored visible
        // flag. True is labelled as charge from the out account, false as charge from the in
        // account.
        chargeDialog.setChecked(transaction.rewardAmount == null ? true : transaction.visible);

        // A non-zero charge is prefilled as a positive value passed through roundToPrecision with
        // 6.
        if (transaction.rewardAmount != null && transaction.rewardAmount != 0) {
            double val = Math.abs(transaction.rewardAmount);
            val = DecimalUtils.roundToPrecision(val, 6);
            chargeDialog.setAmount(val);
        }
        chargeDialog.setListener(new AmountCheckedDialog.AmountCheckedListener() {
            @Override
            public void onAmountChecked(double amount, boolean checked) {
                // Non-premium users are sent to the membership screen, and the charge and flag
                // stay unchanged.
                if (!getSettings().isPremium()) {
                    ActivityNavigator.openVipMember(getActivity());
                    return;
                }

                // The charge is always stored negative whatever sign was entered, so 3 becomes -3.
                // visible keeps the out or in choice.
                transaction.rewardAmount = -Math.abs(amount);
                transaction.visible = checked;
                onActivityReady();
            }
        });

        chargeDialog.show();
    }

    protected String formatAmountWithRate(String toCode, double rate) {
        // Shows the rate via formatNumber with 4, then the transaction amount times the rate in
        // toCode's symbol inside the trans_amount_to text. For example, amount -100 at rate 0.5
        // shows the rate and -50.
        String toAmount = MoneyFormatter.format(getContext(),
                DecimalUtils.multiply(transaction.amount, rate), 2,
                CurrencyRepository.getByCode(getContext(), toCode).symbol);

        String speedStr = DecimalUtils.formatNumber(rate, 4);
        String varPtStr = getResources().getString(R.string.trans_amount_to, toAmount);
        return speedStr + " (" + varPtStr + ")";
    }

    protected String formatConvertedAmount(String fromCode, double fromAmount, String toCode, double rate) {
        // Unlike formatAmountWithRate this shows the source amount instead of the rate, such as a
        // charge next to its base-currency value.
        String fromAmountStr = MoneyFormatter.format(getContext(), fromAmount, 2,
                CurrencyRepository.getByCode(getContext(), fromCode).symbol);
        String toAmount = MoneyFormatter.format(getContext(), DecimalUtils.multiply(fromAmount, rate), 2,
                CurrencyRepository.getByCode(getContext(), toCode).symbol);

        String varPtStr = getResources().getString(R.string.trans_amount_to, toAmount);
        return fromAmountStr + " (" + varPtStr + ")";
    }

    //-------------------------------------- 与账号有关的功能 --------------------------------------
    private void showAccountDialog(final int type) {
        // type picks the slot the result fills: 1 for the single account, 2 for transfer out, 3
        // for transfer in.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (accountDialog != null) {
            accountDialog.dismiss();
        }

        // This dialog gets the fragment and the activity's backup database, while the other
        // pickers use getWritableDatabase().
        accountDialog = new AccountSelectDialog(TransactionAddFragment.this,
                ((BaseActivity) getActivity()).getBackupDatabase());
        accountDialog.setOnAccountSelectListener(new AccountSelectDialog.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(Account selectedAccount) {
                // A null selection empties the slot; resolveAccount(false) then keeps it empty
                // instead of falling back to the most recent account.
                if (selectedAccount == null) {
                    if (type == 1) {
                        transaction.accountId = -1;
                        transaction.account = null;
                        resolveAccount(false);
                    } else if (type == 2) {
                        transaction.outAccountId = -1;
                        transaction.outAccount = null;
                        refreshTransferOutAccount();
                    } else if (type == 3) {
                        transaction.inAccountId = -1;
                        transaction.inAccount = null;
                        refreshTransferInAccount();
                    }
                } else {
                    // reloadAccount runs resolveAccount(true), which keeps the chosen account when
                    // it is visible and updates its id, name, date and currency rate.
                    if (type == 1) {
                        transaction.account = selectedAccount;
                        reloadAccount();
                    } else if (type == 2) {
                        transaction.outAccount = selectedAccount;
                        refreshTransferOutAccount();
                    } else if (type == 3) {
                        transaction.inAccount = selectedAccount;
                        refreshTransferInAccount();
                    }
                }

                onActivityReady();
            }
        });
        accountDialog.show();
    }

    private void reloadAccount() {
        // With true, a missing or hidden account may be replaced by the most recent one.
        resolveAccount(true);
    }
    //-------------------------------------- 与账号有关的功能 --------------------------------------

    private ImageSourceDialog imagePicker;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result of any request shows a cancelled toast and stops before the image
        // picker or account dialog see it.
        if (resultCode == Activity.RESULT_CANCELED) {
            showToastResource(R.string.com_cancelled);
            return;
        }
        // Any other result is passed to the image picker and, when one exists, to the account
        // dialog.
        if (imagePicker != null) {
            imagePicker.handleActivityResult(requestCode, resultCode, data);
        }

        if (accountDialog != null) {
            accountDialog.handleActivityResult(requestCode, resultCode, data);
        }

        // Request 101 is the calculator opened from the amount row. Its amount and currency are
        // republished, and amountListener applies them.
        if (resultCode == Activity.RESULT_OK && requestCode == 101 && data != null) {
            double val = data.getDoubleExtra("value", 0.0);
            String code = data.getStringExtra("currencyCode");
            publishAmountChanged(val, code);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // imagePicker is created in onCreate, so it exists by the time a permission result
        // arrives.
        imagePicker.handlePermissionResult(requestCode, permissions, grantResults);
    }

    private void publishAmountChanged(double amount, String code) {
        // amountListener reads "amount" as a Double and "currencyCode" as a String from this
        // event.
        Event event = new Event("transaction.add.amount.changed");
        event.put("amount", amount);
        event.put("currencyCode", code);
        EventBus.getInstance().sendEvent(event);
    }
}
