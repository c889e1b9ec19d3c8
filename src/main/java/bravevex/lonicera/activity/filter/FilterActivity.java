package bravevex.lonicera.activity.filter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.MerchantDao;
import bravevex.lonicera.data.dao.ProjectDao;
import bravevex.lonicera.data.dao.TagDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Merchant;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.IntRange;
import bravevex.lonicera.util.LocaleUtils2;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.LabelSelectView;
import bravevex.lonicera.widget.SingleDateDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * Edits a transaction filter: it restores the incoming filter into the label lists and fields,
 * keeps a live match count on the OK button, and on OK opens the transaction list with a filter
 * built from the current widget state.
 */
public class FilterActivity extends TitleActivity {
    private TransactionFilter criteria = null;

    private LinearLayout typeLl;
    private LinearLayout typeItemLl;
    private ImageView typeArrowIv;
    private LabelSelectView typeLsv;

    private LinearLayout categoryLl;
    private LinearLayout categoryItemLl;
    private ImageView categoryArrowIv;
    private LabelSelectView categoryLsv;

    private List<Object> displayedCategories;
    private List<Object> expenseCategories = new ArrayList<>();
    private List<Object> incomeCategories = new ArrayList<>();
    private List<Object> transferCategories = new ArrayList<>();

    private EditText minAmountEt;
    private EditText maxAmountEt;
    private LabelSelectView amountLsv;

    private EditText startDateEt;
    private EditText endDateEt;
    private LabelSelectView dateLsv;

    private EditText noteEt;

    private LinearLayout accountLl;
    private LabelSelectView accountLsv;
    private LinearLayout accountItemLl;
    private ImageView accountArrowIv;

    private LinearLayout projectLl;
    private LinearLayout projectItemLl;
    private ImageView projectArrowIv;
    private LabelSelectView projectLsv;

    private LinearLayout merchantLl;
    private LinearLayout merchantItemLl;
    private ImageView merchantArrowIv;
    private LabelSelectView merchantLsv;

    private LinearLayout tagLl;
    private LinearLayout tagItemLl;
    private ImageView tagArrowIv;
    private LabelSelectView tagLsv;

    private TextView clearTv;
    private TextView okTv;

    private SingleDateDialog startDatePicker;
    private SingleDateDialog endDatePicker;

    private List<Object> accounts = new ArrayList<>();
    private List<Object> projects = new ArrayList<>();
    private List<Object> merchants = new ArrayList<>();
    private List<Object> tags = new ArrayList<>();
    private List<Object> amountRanges = new ArrayList<>();

    private long startTime = -1;
    private long endTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter);
        initCriteria();
        initViews();
    }

    /**
     * Dialogs still showing when the activity is destroyed would leak their windows, so they are
     * dismissed here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (startDatePicker != null) {
            startDatePicker.dismiss();
            startDatePicker = null;
        }
        if (endDatePicker != null) {
            endDatePicker.dismiss();
            endDatePicker = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate, so the OK label shows a count before any input.
        refreshCount();
    }

    private void initCriteria() {
        // criteria is null when no filter was passed in; every later use checks for that.
        criteria = (TransactionFilter) getIntent().getSerializableExtra("tv");
        if (criteria != null) {
            // Single account ids are folded into the account id list
            if (criteria.budgetId > 0) {
                criteria.addAccountId(criteria.budgetId);
                criteria.budgetId = -1;
            }
            if (criteria.accountId > 0) {
                criteria.addAccountId(criteria.accountId);
                criteria.accountId = -1;
            }
            if (criteria.outAccountId > 0) {
                criteria.addAccountId(criteria.outAccountId);
                criteria.outAccountId = -1;
            }
            if (criteria.inAccountId > 0) {
                criteria.addAccountId(criteria.inAccountId);
                criteria.inAccountId = -1;
            }
        }
        // Must run after the id folding above. initAccounts sorts, and initAccountViews selects,
        // only through containsAccountId.
        initAmountRanges();
        initAccounts();
        initCategories();
        initProjects();
        initMerchants();
        initTags();
    }

    /**
     * An end of -1 marks an open upper bound. The order matters: the trailing "clear" label is
     * expected at index amountRanges.size(), which is 4.
     */
    private void initAmountRanges() {
        amountRanges.add(new IntRange(0, 100));
        amountRanges.add(new IntRange(100, 500));
        amountRanges.add(new IntRange(500, 1000));
        amountRanges.add(new IntRange(1000, -1));
    }

    private void initAccounts() {
        // The default account always occupies index 0. Loops in initAccountViews start at 1 to
        // skip it.
        Account account = Account.createDefault(getApplicationContext());
        accounts.add(account);

        List<Account> list = AccountDao.listByAccessTime(getBackupDatabase());
        if (list != null && !list.isEmpty()) {
            if (criteria != null && list.size() > 1) {
                // Accounts already in the filter go first
                Collections.sort(list, new Comparator<Account>() {
                    @Override
                    public int compare(Account o1, Account o2) {
                        boolean isSelected1 = criteria.containsAccountId(o1.id);
                        boolean isSelected2 = criteria.containsAccountId(o2.id);
                        if (isSelected1 && !isSelected2) {
                            return -1;
                        } else if (!isSelected1 && isSelected2) {
                            return 1;
                        }
                        return 0;
                    }
                });
            }
            accounts.addAll(list);
        }
    }

    private void initCategories() {
        List<Category> expense = CategoryDao.listGroupedByParent(getBackupDatabase(), TransactionType.EXPENSE, getSyncSettings().isSecondaryCategoryOpen());
        if (expense != null && !expense.isEmpty()) {
            expenseCategories.addAll(expense);
        }
        List<Category> income = CategoryDao.listGroupedByParent(getBackupDatabase(), TransactionType.INCOME, getSyncSettings().isSecondaryCategoryOpen());
        if (income != null && !income.isEmpty()) {
            incomeCategories.addAll(income);
        }
        List<Category> transfer = CategoryDao.listGroupedByParent(getBackupDatabase(), TransactionType.TRANSFER, getSyncSettings().isSecondaryCategoryOpen());
        if (transfer != null && !transfer.isEmpty()) {
            transferCategories.addAll(transfer);
        }

        // A null criteria, a null type, or any other type falls back to expense categories.
        if (criteria == null || criteria.type == TransactionType.EXPENSE) {
            displayedCategories = expenseCategories;
        } else if (criteria != null && criteria.type == TransactionType.INCOME) {
            displayedCategories = incomeCategories;
        } else if (criteria != null && criteria.type == TransactionType.TRANSFER) {
            displayedCategories = transferCategories;
        } else {
            displayedCategories = expenseCategories;
        }

        // Move categories already in the filter to the front
        if (criteria != null && criteria.categoryIds != null && !criteria.categoryIds.isEmpty()) {
            if (displayedCategories != null && displayedCategories.size() > 1) {
                // In-place partition that moves matching categories to the front, in their
                // original order. The order of the rest may change: with ids {7} and [a, b, 7, c]
                // the result is [7, b, a, c]. displayedCategories is one of the three type lists
                // itself, so that list is reordered too.
                int matchIndex = 0;
                for (int i = 0; i < displayedCategories.size(); i++) {
                    Category category = (Category) displayedCategories.get(i);
                    if (criteria.categoryIds.contains(category.id)) {
                        if (matchIndex != i) {
                            Collections.swap(displayedCategories, matchIndex, i);
                        }
                        matchIndex++;
                    }
                }
            }
        }

    }

    private void initProjects() {
        Project noProject = Project.createNoProject(getApplicationContext());
        projects.add(noProject);
        List<Project> list = ProjectDao.listVisibleByTransactionCount(getBackupDatabase());
        if (list != null && !list.isEmpty()) {
            // Only the first project with the filter's id is moved to the front of the list. Its
            // position in projects then becomes 1.
            if (criteria != null && criteria.projectId != null && criteria.projectId > 0 && list.size() > 1) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).projectId == criteria.projectId) {
                        if (i != 0) {
                            Collections.swap(list, 0, i);
                        }
                        break;
                    }
                }
            }
            projects.addAll(list);
        }
    }

    private void initMerchants() {
        Merchant noMerchant = Merchant.createNoMerchant(getApplicationContext());
        merchants.add(noMerchant);
        List<Merchant> list = MerchantDao.listActive(getBackupDatabase());
        if (list != null && !list.isEmpty()) {
            if (criteria != null && criteria.merchantId != null && criteria.merchantId > 0 && list.size() > 1) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).merchantId == criteria.merchantId) {
                        if (i != 0) {
                            Collections.swap(list, 0, i);
                        }
                        break;
                    }
                }
            }
            merchants.addAll(list);
        }
    }

    /**
     * Unlike projects and merchants, there is no "none" entry, so the list may stay empty and the
     * section is then hidden.
     */
    private void initTags() {
        List<Category2> list = TagDao.listActiveTags(getBackupDatabase());
        if (list != null && !list.isEmpty()) {
            if (criteria != null && criteria.tagIds != null && !criteria.tagIds.isEmpty() && list.size() > 1) {
                int matchIndex = 0;
                for (int i = 0; i < list.size(); i++) {
                    Category2 category = list.get(i);
                    if (criteria.tagIds.contains(category.categoryId)) {
                        if (matchIndex != i) {
                            Collections.swap(list, matchIndex, i);
                        }
                        matchIndex++;
                    }
                }
            }
            tags.addAll(list);
        }
    }

    private void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.com_filter);
        ((ImageView) findViewById(R.id.type_item_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        ((ImageView) findViewById(R.id.category_item_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        ((ImageView) findViewById(R.id.account_item_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        ((ImageView) findViewById(R.id.project_item_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        ((ImageView) findViewById(R.id.merchant_item_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        ((ImageView) findViewById(R.id.tag_item_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        ((ImageView) findViewById(R.id.more_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        // The list and category views must exist before initMoreButton reads their selections. The
        // type listener also writes to categoryLsv, which initCategoryViews sets up.
        initAmountViews();
        initDateViews();
        initAccountViews();
        initTypeViews();
        initCategoryViews();
        initProjectViews();
        initMerchantViews();
        initTagViews();
        initNoteView();
        // Must stay last: it hides each section based on the selections that the other init
        // methods have just restored.
        initMoreButton();

        clearTv = findViewById(R.id.clear_tv);
        okTv = findViewById(R.id.ok_tv);
        okTv.setBackground(DrawableFactory.createGreenButtonBackground());

        clearTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                typeLsv.clearSelection();
                typeLsv.rebuildLabelViews();
                categoryLsv.clearSelection();
                categoryLsv.rebuildLabelViews();
                accountLsv.clearSelection();
                accountLsv.rebuildLabelViews();
                projectLsv.clearSelection();
                projectLsv.rebuildLabelViews();
                merchantLsv.clearSelection();
                merchantLsv.rebuildLabelViews();
                tagLsv.clearSelection();
                tagLsv.rebuildLabelViews();
                startDateEt.setText(null);
                endDateEt.setText(null);
                startTime = -1;
                endTime = -1;
                dateLsv.clearSelection();
                dateLsv.rebuildLabelViews();
                minAmountEt.setText(null);
                maxAmountEt.setText(null);
                amountLsv.clearSelection();
                amountLsv.rebuildLabelViews();
                noteEt.setText(null);
                okTv.setText(R.string.com_ok);
            }
        });
        okTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                CloudListSync.removeRemoteItem("filter_transactions");
                ActivityNavigator.openTransactions(FilterActivity.this, buildCriteria());
            }
        });
    }

    private void initAmountViews() {
        minAmountEt = findViewById(R.id.min_amount_et);
        maxAmountEt = findViewById(R.id.max_amount_et);

        amountLsv = findViewById(R.id.amount_lsv);
        amountLsv.setLabels(amountRanges);
        amountLsv.addLabel(getString(R.string.com_clear));
        amountLsv.addDisabled(amountRanges.size());
        amountLsv.setOnLabelClickListener(new LabelSelectView.OnLabelClickListener() {
            @Override
            public boolean onLabelClick(LabelSelectView labelSelectView, TextView labelView, Object label, int position) {
                // The trailing "clear" label
                if (position == amountRanges.size()) {
                    minAmountEt.setText(null);
                    maxAmountEt.setText(null);
                    labelSelectView.clearSelection();
                    labelSelectView.rebuildLabelViews();
                    refreshCount();
                    return true;
                }
                return false;
            }
        });
        // -1 means unset; 0 is a valid minimum and is shown.
        if (criteria != null && criteria.minAmount != -1) {
            minAmountEt.setText(String.valueOf(criteria.minAmount));
        }
        if (criteria != null && criteria.maxAmount != -1) {
            maxAmountEt.setText(String.valueOf(criteria.maxAmount));
        }

        // Highlights the preset whose start and end equal the typed bounds. Both fields empty
        // gives (0, -1), which matches no preset.
        amountLsv.selectLabel(getAmountRange());
        minAmountEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke re-syncs the preset highlight and starts a new count.
                amountLsv.selectLabel(getAmountRange());
                amountLsv.rebuildLabelViews();
                refreshCount();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        maxAmountEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                amountLsv.selectLabel(getAmountRange());
                amountLsv.rebuildLabelViews();
                refreshCount();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Writing the fields here also fires the TextWatchers above, so the highlight and count
        // are refreshed from the new text as well. A negative end leaves max blank for an open
        // range.
        amountLsv.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView selectView, int position, Object label, View view, boolean isSelected) {
                if (!isSelected) {
                    minAmountEt.setText(null);
                    maxAmountEt.setText(null);
                } else {
                    IntRange range = (IntRange) label;
                    if (range.getStart() < 0) {
                        minAmountEt.setText(null);
                    } else {
                        ViewUtils.setTextAndSelectEnd(minAmountEt, String.valueOf(range.getStart()));
                    }
                    if (range.getEnd() >= 0) {
                        ViewUtils.setTextAndSelectEnd(maxAmountEt, String.valueOf(range.getEnd()));
                    } else {
                        maxAmountEt.setText(null);
                    }
                }
                refreshCount();
            }
        });
        amountLsv.rebuildLabelViews();
    }

    private void initDateViews() {
        startDateEt = findViewById(R.id.start_date_et);
        endDateEt = findViewById(R.id.end_date_et);
        dateLsv = findViewById(R.id.date_lsv);
        // Positions 0 to 3 are mapped to date ranges in the selection listener below. The clear
        // label is appended after them at index dateLabelList.length.
        final String[] dateLabelList = getResources().getStringArray(R.array.filter_date_labels);
        dateLsv.setLabels(dateLabelList);
        dateLsv.addLabel(getString(R.string.com_clear));
        dateLsv.addDisabled(dateLabelList.length);
        dateLsv.setOnLabelClickListener(new LabelSelectView.OnLabelClickListener() {
            @Override
            public boolean onLabelClick(LabelSelectView labelSelectView, TextView labelView, Object label, int position) {
                // The trailing "clear" label
                if (position == dateLabelList.length) {
                    startDateEt.setText(null);
                    endDateEt.setText(null);
                    startTime = -1;
                    endTime = -1;
                    labelSelectView.clearSelection();
                    labelSelectView.rebuildLabelViews();
                    refreshCount();
                    return true;
                }
                return false;
            }
        });

        // Only positive times are restored; -1 means no bound on that side.
        if (criteria != null && criteria.minDate > 0) {
            startTime = criteria.minDate;
            startDateEt.setText(MoneyFormatter.formatDate(startTime, LocaleUtils2.getLocale(getApplicationContext())));
        }
        if (criteria != null && criteria.maxDate > 0) {
            endTime = criteria.maxDate;
            endDateEt.setText(MoneyFormatter.formatDate(endTime, LocaleUtils2.getLocale(getApplicationContext())));
        }

        startDateEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDatePicker();
            }
        });
        endDateEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDatePicker();
            }
        });
        dateLsv.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView selectView, int position, Object label, View view, boolean isSelected) {
                if (!isSelected) {
                    startDateEt.setText(null);
                    endDateEt.setText(null);
                    startTime = -1;
                    endTime = -1;
                } else {
                    AccountBook accountBook = getCurrentAccountBook();
                    Locale locale = LocaleUtils2.getLocale(getApplicationContext());
                    Calendar calendar = Calendar.getInstance(locale);
                    // Position 0 covers seven days including today. If today is the 10th, the
                    // range is the 4th at start of day through the 10th at end of day. Position 1
                    // goes back 29 days for a 30-day span.
                    if (position == 0) {
                        DateUtils.setToEndOfDay(calendar);
                        endTime = calendar.getTimeInMillis();
                        calendar.add(Calendar.DAY_OF_MONTH, -6);
                        DateUtils.setToStartOfDay(calendar);
                        startTime = calendar.getTimeInMillis();
                    } else if (position == 1) {
                        DateUtils.setToEndOfDay(calendar);
                        endTime = calendar.getTimeInMillis();
                        calendar.add(Calendar.DAY_OF_MONTH, -29);
                        DateUtils.setToStartOfDay(calendar);
                        startTime = calendar.getTimeInMillis();
                    } else if (position == 2) {
                        // The period end is computed first, and the start is then derived from the
                        // same calendar already moved to that end. Swapping the two calls would
                        // give a different range.
                        DateUtils.setToPeriodEnd(calendar, accountBook.getMonthStart());
                        endTime = calendar.getTimeInMillis();
                        DateUtils.setDayOfMonthStart(calendar, accountBook.getMonthStart());
                        startTime = calendar.getTimeInMillis();
                    } else if (position == 3) {
                        // Same ordering rule as the month period: the end is set first, then the
                        // start from the moved calendar.
                        DateUtils.setToPreviousMonthDay(calendar, accountBook.getYearStart(), accountBook.getMonthStart());
                        endTime = calendar.getTimeInMillis();
                        DateUtils.setMonthAndDay(calendar, accountBook.getYearStart(), accountBook.getMonthStart());
                        startTime = calendar.getTimeInMillis();
                    }
                    startDateEt.setText(MoneyFormatter.formatDate(startTime, locale));
                    endDateEt.setText(MoneyFormatter.formatDate(endTime, locale));
                }
                refreshCount();
            }
        });
        dateLsv.rebuildLabelViews();
    }

    private void initTypeViews() {
        typeLl = findViewById(R.id.type_ll);
        typeItemLl = findViewById(R.id.type_item_ll);
        typeArrowIv = findViewById(R.id.type_item_arrow_iv);
        typeLsv = findViewById(R.id.type_lsv);
        // Positions 0, 1 and 2 mean expense, income and transfer. The listener below and
        // getSelectedType use the same mapping and must stay in sync with it.
        typeLsv.setLabels(getResources().getStringArray(R.array.filter_type_labels));
        if (criteria != null && criteria.type == TransactionType.EXPENSE) {
            typeLsv.selectPosition(0);
        } else if (criteria != null && criteria.type == TransactionType.INCOME) {
            typeLsv.selectPosition(1);
        } else if (criteria != null && criteria.type == TransactionType.TRANSFER) {
            typeLsv.selectPosition(2);
        }
        typeItemLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (typeLsv.getVisibility() == View.VISIBLE) {
                    typeLsv.setVisibility(View.GONE);
                    typeArrowIv.setImageResource(R.drawable.icon_expand_light);
                } else {
                    typeLsv.setVisibility(View.VISIBLE);
                    typeArrowIv.setImageResource(R.drawable.icon_expand_light_up);
                }
            }
        });
        // Only a selection swaps the category list. Deselecting the type keeps whichever list was
        // last shown.
        typeLsv.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView selectView, int position, Object label, View view, boolean isSelected) {
                if (isSelected) {
                    if (position == 0) {
                        displayedCategories = expenseCategories;
                    } else if (position == 1) {
                        displayedCategories = incomeCategories;
                    } else if (position == 2) {
                        displayedCategories = transferCategories;
                    }
                    if (displayedCategories.size() <= 3) {
                        categoryLsv.setLabels(displayedCategories);
                    } else {
                        categoryLsv.setLabels(displayedCategories.subList(0, 3));
                        categoryLsv.addLabel(getString(R.string.com_more));
                    }
                    categoryLsv.rebuildLabelViews();
                }
                refreshCount();
            }
        });
        if (criteria != null && criteria.type != null) {
            typeLsv.setVisibility(View.VISIBLE);
            typeArrowIv.setImageResource(R.drawable.icon_expand_light_up);
        }
        typeLsv.rebuildLabelViews();
    }

    private void initCategoryViews() {
        categoryLl = findViewById(R.id.category_ll);
        categoryItemLl = findViewById(R.id.category_item_ll);
        categoryArrowIv = findViewById(R.id.category_item_arrow_iv);
        categoryLsv = findViewById(R.id.category_lsv);
        categoryLsv.setSingleSelect(false);
        categoryItemLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (categoryLsv.getVisibility() == View.VISIBLE) {
                    categoryLsv.setVisibility(View.GONE);
                    categoryArrowIv.setImageResource(R.drawable.icon_expand_light);
                } else {
                    categoryLsv.setVisibility(View.VISIBLE);
                    categoryArrowIv.setImageResource(R.drawable.icon_expand_light_up);
                }
            }
        });

        int categorySelectCount = criteria != null && criteria.categoryIds != null ? criteria.categoryIds.size() : 0;
        // Selected categories were moved to the front, so up to three of them fit in the first
        // three labels. For example, 2 selected out of 10 gives [sel, sel, other, more]. With more
        // than three selected, the full list is shown so every selection has a label to mark.
        if (displayedCategories.size() > 3 && categorySelectCount <= 3) {
            categoryLsv.setLabels(displayedCategories.subList(0, 3));
            categoryLsv.addLabel(getString(R.string.com_more));
            categoryLsv.addDisabled(3);
        } else {
            categoryLsv.setLabels(displayedCategories);
        }
        // Unselected categories with a positive id and lastUsed are drawn in the secondary colour.
        categoryLsv.setOnLabelCreateListener(new LabelSelectView.OnLabelCreateListener() {
            @Override
            public void onLabelCreate(TextView labelView, Object label, int position, boolean isSelected) {
                if (isSelected) {
                    return;
                }
                if (label == null) {
                    return;
                }
                if (!(label instanceof Category)) {
                    return;
                }

                Category category = (Category) label;
                if (category.id <= 0 || category.lastUsed <= 0) {
                    return;
                }

                labelView.setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
            }
        });
        categoryLsv.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView selectView, int position, Object label, View view, boolean isSelected) {
                if (label.equals(getString(R.string.com_more))) {
                    // Index 3 held the "more" label. Once it is removed, the fourth real item
                    // takes that index, so the disabled mark is cleared first or that item would
                    // stay unselectable.
                    categoryLsv.clearDisabled();
                    categoryLsv.removeLabel(label);
                    categoryLsv.addLabels(displayedCategories.subList(3, displayedCategories.size()));
                    categoryLsv.rebuildLabelViews();
                } else {
                    // Deselecting a label reapplies the colour that onLabelCreate gives to
                    // unselected used categories.
                    if (!isSelected && label instanceof Category) {
                        Category category = (Category) label;
                        if (category.id > 0 && category.lastUsed > 0) {
                            TextView tagTv = (TextView) view;
                            tagTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
                        }
                    }
                    refreshCount();
                }
            }
        });

        boolean isShowCategories = false;
        if (categorySelectCount > 0) {
            for (int i = 0; i < displayedCategories.size(); i++) {
                Object category = displayedCategories.get(i);
                if (category instanceof Category) {
                    // criteria is non-null here, since categorySelectCount > 0 implies it.
                    if (criteria.categoryIds.contains(((Category) category).id)) {
                        categoryLsv.selectPosition(i);
                        isShowCategories = true;
                    }
                }
            }
        }
        if (isShowCategories) {
            categoryLsv.setVisibility(View.VISIBLE);
            categoryArrowIv.setImageResource(R.drawable.icon_expand_light_up);
        }
        categoryLsv.rebuildLabelViews();
    }

    private void initAccountViews() {
        accountLl = findViewById(R.id.account_ll);
        accountLsv = findViewById(R.id.account_lsv);
        accountItemLl = findViewById(R.id.account_item_ll);
        accountArrowIv = findViewById(R.id.account_item_arrow_iv);
        accountLsv.setSingleSelect(false);
        accountItemLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (accountLsv.getVisibility() == View.VISIBLE) {
                    accountLsv.setVisibility(View.GONE);
                    accountArrowIv.setImageResource(R.drawable.icon_expand_light);
                } else {
                    accountLsv.setVisibility(View.VISIBLE);
                    accountArrowIv.setImageResource(R.drawable.icon_expand_light_up);
                }
            }
        });
        if (accounts == null || accounts.isEmpty()) {
            accountLl.setVisibility(View.GONE);
            return;
        }
        accountLl.setVisibility(View.VISIBLE);

        // Index 0 is the default account, so counting starts at 1
        int isAccountSelect = 0;
        if (accounts != null && accounts.size() > 1 && criteria != null) {
            for (int i = 1; i < accounts.size(); i++) {
                Account account = (Account) accounts.get(i);
                if (criteria.containsAccountId(account.id)) {
                    isAccountSelect++;
                }
            }
        }
        if (isAccountSelect > 0) {
            accountLsv.setVisibility(View.VISIBLE);
            accountArrowIv.setImageResource(R.drawable.icon_expand_light_up);
        }
        // The threshold is "< 3" rather than "<= 3" because index 0 is the default account.
        // Selected accounts sit at 1, 2, 3, …, so three selections would reach index 3, where
        // "more" would otherwise go.
        if (accounts.size() > 3 && isAccountSelect < 3) {
            accountLsv.setLabels(accounts.subList(0, 3));
            accountLsv.addLabel(getString(R.string.com_more));
            accountLsv.addDisabled(3);
        } else {
            accountLsv.setLabels(accounts);
        }
        accountLsv.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView selectView, int position, Object label, View view, boolean isSelected) {
                if (label.equals(getString(R.string.com_more))) {
                    accountLsv.clearDisabled();
                    accountLsv.removeLabel(label);
                    accountLsv.addLabels(accounts.subList(3, accounts.size()));
                    accountLsv.rebuildLabelViews();
                } else {
                    refreshCount();
                }
            }
        });
        // Selected accounts were sorted to the front in initAccounts, so these positions fall
        // within the first labels even when the list is collapsed.
        if (isAccountSelect > 0 && accounts != null && accounts.size() > 1 && criteria != null) {
            for (int i = 1; i < accounts.size(); i++) {
                Account account = (Account) accounts.get(i);
                if (criteria.containsAccountId(account.id)) {
                    accountLsv.selectPosition(i);
                }
            }
        }
        accountLsv.rebuildLabelViews();
    }

    private void initProjectViews() {
        projectItemLl = findViewById(R.id.project_item_ll);
        projectArrowIv = findViewById(R.id.project_item_arrow_iv);
        projectLl = findViewById(R.id.project_ll);
        projectLsv = findViewById(R.id.project_lsv);
        projectItemLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (projectLsv.getVisibility() == View.VISIBLE) {
                    projectLsv.setVisibility(View.GONE);
                    projectArrowIv.setImageResource(R.drawable.icon_expand_light);
                } else {
                    projectLsv.setVisibility(View.VISIBLE);
                    projectArrowIv.setImageResource(R.drawable.icon_expand_light_up);
                }
            }
        });
        if (projects == null || projects.isEmpty()) {
            projectLl.setVisibility(View.GONE);
            return;
        }
        projectLl.setVisibility(View.VISIBLE);
        if (projects.size() <= 3) {
            projectLsv.setLabels(projects);
        } else {
            projectLsv.setLabels(projects.subList(0, 3));
            projectLsv.addLabel(getString(R.string.com_more));
            projectLsv.addDisabled(3);
        }
        projectLsv.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView selectView, int position, Object label, View view, boolean isSelected) {
                if (label.equals(getString(R.string.com_more))) {
                    projectLsv.clearDisabled();
                    projectLsv.removeLabel(label);
                    projectLsv.addLabels(projects.subList(3, projects.size()));
                    projectLsv.rebuildLabelViews();
                } else {
                    refreshCount();
                }
            }
        });
        // Only index 1 is checked because initProjects moved the matching project to the front of
        // its list, and that list is appended after the "no project" entry at index 0.
        if (projects.size() > 1) {
            Project project = (Project) projects.get(1);
            if (criteria != null && criteria.projectId != null) {
                if (project.projectId == criteria.projectId) {
                    projectLsv.selectPosition(1);
                    projectLsv.setVisibility(View.VISIBLE);
                    projectArrowIv.setImageResource(R.drawable.icon_expand_light_up);
                }
            }
        }
        projectLsv.rebuildLabelViews();
    }

    private void initMerchantViews() {
        merchantItemLl = findViewById(R.id.merchant_item_ll);
        merchantArrowIv = findViewById(R.id.merchant_item_arrow_iv);
        merchantLl = findViewById(R.id.merchant_ll);
        merchantLsv = findViewById(R.id.merchant_lsv);
        merchantItemLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (merchantLsv.getVisibility() == View.VISIBLE) {
                    merchantLsv.setVisibility(View.GONE);
                    merchantArrowIv.setImageResource(R.drawable.icon_expand_light);
                } else {
                    merchantLsv.setVisibility(View.VISIBLE);
                    merchantArrowIv.setImageResource(R.drawable.icon_expand_light_up);
                }
            }
        });
        if (merchants == null || merchants.isEmpty()) {
            merchantLl.setVisibility(View.GONE);
            return;
        }
        merchantLl.setVisibility(View.VISIBLE);
        if (merchants.size() <= 3) {
            merchantLsv.setLabels(merchants);
        } else {
            merchantLsv.setLabels(merchants.subList(0, 3));
            merchantLsv.addLabel(getString(R.string.com_more));
            merchantLsv.addDisabled(3);
        }
        merchantLsv.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView selectView, int position, Object label, View view, boolean isSelected) {
                if (label.equals(getString(R.string.com_more))) {
                    merchantLsv.clearDisabled();
                    merchantLsv.removeLabel(label);
                    merchantLsv.addLabels(merchants.subList(3, merchants.size()));
                    merchantLsv.rebuildLabelViews();
                } else {
                    refreshCount();
                }
            }
        });
        // Same as projects: initMerchants moved the match to the front of its list, which lands at
        // index 1 after the "no merchant" entry.
        if (merchants.size() > 1) {
            Merchant merchant = (Merchant) merchants.get(1);
            if (criteria != null && criteria.merchantId != null) {
                if (merchant.merchantId == criteria.merchantId) {
                    merchantLsv.selectPosition(1);
                    merchantLsv.setVisibility(View.VISIBLE);
                    merchantArrowIv.setImageResource(R.drawable.icon_expand_light_up);
                }
            }
        }
        merchantLsv.rebuildLabelViews();
    }

    private void initTagViews() {
        tagItemLl = findViewById(R.id.tag_item_ll);
        tagArrowIv = findViewById(R.id.tag_item_arrow_iv);
        tagLl = findViewById(R.id.tag_ll);
        tagLsv = findViewById(R.id.tag_lsv);
        tagLsv.setSingleSelect(false);
        tagItemLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (tagLsv.getVisibility() == View.VISIBLE) {
                    tagLsv.setVisibility(View.GONE);
                    tagArrowIv.setImageResource(R.drawable.icon_expand_light);
                } else {
                    tagLsv.setVisibility(View.VISIBLE);
                    tagArrowIv.setImageResource(R.drawable.icon_expand_light_up);
                }
            }
        });

        if (tags == null || tags.isEmpty()) {
            tagLl.setVisibility(View.GONE);
            return;
        }

        // Tags have no placeholder entry, so selected tags start at index 0. As with categories,
        // up to three selections still fit before "more".
        int tagSelectCount = criteria != null && criteria.tagIds != null ? criteria.tagIds.size() : 0;
        tagLl.setVisibility(View.VISIBLE);
        if (tags.size() > 3 && tagSelectCount <= 3) {
            tagLsv.setLabels(tags.subList(0, 3));
            tagLsv.addLabel(getString(R.string.com_more));
            tagLsv.addDisabled(3);
        } else {
            tagLsv.setLabels(tags);
        }
        tagLsv.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView selectView, int position, Object label, View view, boolean isSelected) {
                if (label.equals(getString(R.string.com_more))) {
                    tagLsv.clearDisabled();
                    tagLsv.removeLabel(label);
                    tagLsv.addLabels(tags.subList(3, tags.size()));
                    tagLsv.rebuildLabelViews();
                } else {
                    refreshCount();
                }
            }
        });

        boolean isShowTags = false;
        if (tagSelectCount > 0) {
            for (int i = 0; i < tags.size(); i++) {
                Object tag = tags.get(i);
                if (tag instanceof Category2) {
                    if (criteria.tagIds.contains(((Category2) tag).categoryId)) {
                        tagLsv.selectPosition(i);
                        isShowTags = true;
                    }
                }
            }
        }
        if (isShowTags) {
            tagLsv.setVisibility(View.VISIBLE);
            tagArrowIv.setImageResource(R.drawable.icon_expand_light_up);
        }
        tagLsv.rebuildLabelViews();
    }

    private void initNoteView() {
        noteEt = findViewById(R.id.note_et);
        noteEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshCount();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        if (criteria != null && !TextUtils.isEmpty(criteria.note)) {
            ViewUtils.setTextAndSelectEnd(noteEt, criteria.note);
        }
    }

    private void initMoreButton() {
        final LinearLayout moreLl = findViewById(R.id.more_ll);
        moreLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeLl.getVisibility() != View.VISIBLE) {
                    typeLl.setVisibility(View.VISIBLE);
                }
                if (categoryLl.getVisibility() != View.VISIBLE) {
                    categoryLl.setVisibility(View.VISIBLE);
                }
                if (accountLl.getVisibility() != View.VISIBLE) {
                    accountLl.setVisibility(View.VISIBLE);
                }
                if (projectLl.getVisibility() != View.VISIBLE) {
                    projectLl.setVisibility(View.VISIBLE);
                }
                if (merchantLl.getVisibility() != View.VISIBLE) {
                    merchantLl.setVisibility(View.VISIBLE);
                }
                if (tagLl.getVisibility() != View.VISIBLE) {
                    tagLl.setVisibility(View.VISIBLE);
                }
                moreLl.setVisibility(View.GONE);
            }
        });

        // Sections without a selection stay hidden until "more" is tapped
        if (typeLsv.getSelectedPosition() < 0) {
            // Sections with no restored selection start hidden. bringToFront moves each one to the
            // end of its parent's child order, so when "more" reveals them they appear after the
            // sections in use.
            typeLl.setVisibility(View.GONE);
            typeLl.bringToFront();
        }
        if (categoryLsv.getSelectedPosition() < 0) {
            categoryLl.setVisibility(View.GONE);
            categoryLl.bringToFront();
        }
        if (accountLsv.getSelectedPosition() < 0) {
            accountLl.setVisibility(View.GONE);
            accountLl.bringToFront();
        }
        if (projectLsv.getSelectedPosition() < 0) {
            projectLl.setVisibility(View.GONE);
            projectLl.bringToFront();
        }
        if (merchantLsv.getSelectedPosition() < 0) {
            merchantLl.setVisibility(View.GONE);
            merchantLl.bringToFront();
        }
        if (tagLsv.getSelectedPosition() < 0) {
            tagLl.setVisibility(View.GONE);
            tagLl.bringToFront();
        }
    }



    /**
     * An empty or unparsable min becomes 0, and an empty or unparsable max becomes -1, meaning no
     * upper bound. Negative input is taken as its absolute value, so "-50" gives 50.
     */
    private IntRange getAmountRange() {
        String minAmountText = minAmountEt.getText().toString().trim();
        String maxAmountText = maxAmountEt.getText().toString().trim();
        int min = 0;
        if (!TextUtils.isEmpty(minAmountText)) {
            try {
                // Integer.parseInt rejects decimals such as "12.5" and values beyond int range;
                // the default above is then kept.
                min = Math.abs(Integer.parseInt(minAmountText));
            } catch (NumberFormatException ignored) {
            }
        }
        int max = -1;
        if (!TextUtils.isEmpty(maxAmountText)) {
            try {
                max = Math.abs(Integer.parseInt(maxAmountText));
            } catch (NumberFormatException ignored) {
            }
        }
        return new IntRange(min, max);
    }

    private TransactionFilter buildCriteria() {
        TransactionFilter criteria = new TransactionFilter();
        criteria.name = getString(R.string.app_transaction);
        criteria.includeParentCategories = true;

        // Start and end may be picked in either order, so they are normalised to min <= max. If
        // only one is set, it is passed on with the other left at -1, meaning unbounded.
        if (startTime != -1 && endTime != -1) {
            criteria.minDate = Math.min(startTime, endTime);
            criteria.maxDate = Math.max(startTime, endTime);
        } else {
            criteria.minDate = startTime;
            criteria.maxDate = endTime;
        }

        IntRange amountRange = getAmountRange();
        criteria.minAmount = amountRange.getStart();
        criteria.maxAmount = amountRange.getEnd();

        criteria.type = getSelectedType();

        // A blank note becomes an empty string, not null.
        criteria.note = noteEt.getText().toString().trim();

        List<Object> selectedCategories = categoryLsv.getSelectedLabels();
        if (selectedCategories != null && !selectedCategories.isEmpty()) {
            for (int i = 0; i < selectedCategories.size(); i++) {
                Category category = (Category) selectedCategories.get(i);
                criteria.addCategoryId(category.id);
            }
        }
        List<Object> selectedAccounts = accountLsv.getSelectedLabels();
        if (selectedAccounts != null && !selectedAccounts.isEmpty()) {
            for (int i = 0; i < selectedAccounts.size(); i++) {
                Account account = (Account) selectedAccounts.get(i);
                criteria.addAccountId(account.id);
            }
        }

        // When exactly one account is selected, its id is also written to budgetId. initCriteria
        // folds a positive budgetId back into accountIds, so a filter built here and passed back
        // in reopens with the same account.
        if (criteria.accountIds != null && criteria.accountIds.size() == 1) {
            criteria.budgetId = criteria.accountIds.get(0);
        }

        // Project and merchant are single values; a selected placeholder entry passes its own id
        // through unchanged.
        Object selectedProject = projectLsv.getSelectedLabel();
        if (selectedProject != null) {
            criteria.projectId = ((Project) selectedProject).projectId;
        }
        Object selectedMerchant = merchantLsv.getSelectedLabel();
        if (selectedMerchant != null) {
            criteria.merchantId = ((Merchant) selectedMerchant).merchantId;
        }

        List<Object> selectedTags = tagLsv.getSelectedLabels();
        if (selectedTags != null && !selectedTags.isEmpty()) {
            for (int i = 0; i < selectedTags.size(); i++) {
                Category2 tag = (Category2) selectedTags.get(i);
                criteria.addTagId(tag.categoryId);
            }
        }
        return criteria;
    }

    /**
     * No selection (-1) yields null, meaning no type restriction.
     */
    private TransactionType getSelectedType() {
        TransactionType type = null;
        int selectedPosition = typeLsv.getSelectedPosition();
        if (selectedPosition == 0) {
            type = TransactionType.EXPENSE;
        } else if (selectedPosition == 1) {
            type = TransactionType.INCOME;
        } else if (selectedPosition == 2) {
            type = TransactionType.TRANSFER;
        }
        return type;
    }

    // Counts matching transactions in the background and shows the count on the OK button
    private void refreshCount() {
        // buildCriteria runs in onPreExecute on the UI thread because it reads the views; only the
        // count query runs in the background. execute() uses AsyncTask's serial executor, so
        // counts finish in request order and the last label written reflects the latest criteria.
        new AsyncTask<Void, Void, Void>() {
            private TransactionFilter criteria;
            private int resultCount = 0;

            @Override
            protected void onPreExecute() {
                criteria = buildCriteria();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                resultCount = criteria.count(getBackupDatabase());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The label is the OK text followed by the number of matches, e.g. "OK (12)".
                okTv.setText(getString(R.string.com_ok) + " (" + resultCount + ")");
            }
        }.execute();
    }

    private void showStartDatePicker() {
        // Only one start picker exists at a time, so onDestroy can dismiss the instance that is
        // showing.
        if (startDatePicker != null) {
            startDatePicker.dismiss();
        }
        startDatePicker = new SingleDateDialog(FilterActivity.this);
        startDatePicker.setTitle(startDateEt.getHint());
        startDatePicker.hideYesterdayAction();
        Calendar calendar = Calendar.getInstance(LocaleUtils2.getLocale(getApplicationContext()));
        // Without a chosen start, the picker opens on today.
        if (startTime > 0) {
            calendar.setTimeInMillis(startTime);
        }
        startDatePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        startDatePicker.setOnDateSetListener(new SingleDateDialog.OnDateSetListener() {
            @Override
            public void onDateSet(SingleDateDialog view, int year, int monthOfYear, int dayOfMonth) {
                startDatePicker.dismiss();
                Locale locale = LocaleUtils2.getLocale(getApplicationContext());
                Calendar calendar = Calendar.getInstance(locale);
                // Calendar.set keeps the current time of day, so it is reset to the start of day
                // to make the picked date inclusive.
                calendar.set(year, monthOfYear, dayOfMonth);
                DateUtils.setToStartOfDay(calendar);
                startTime = calendar.getTimeInMillis();
                startDateEt.setText(MoneyFormatter.formatDate(startTime, locale));
                // A hand-picked date no longer matches a preset, so the preset highlight is
                // dropped.
                dateLsv.clearSelection();
                dateLsv.rebuildLabelViews();
                refreshCount();
            }
        });
        startDatePicker.show();
    }

    private void showEndDatePicker() {
        if (endDatePicker != null) {
            endDatePicker.dismiss();
        }
        endDatePicker = new SingleDateDialog(FilterActivity.this);
        endDatePicker.setTitle(endDateEt.getHint());
        endDatePicker.hideYesterdayAction();
        Calendar calendar = Calendar.getInstance(LocaleUtils2.getLocale(getApplicationContext()));
        if (endTime > 0) {
            calendar.setTimeInMillis(endTime);
        }
        endDatePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        endDatePicker.setOnDateSetListener(new SingleDateDialog.OnDateSetListener() {
            @Override
            public void onDateSet(SingleDateDialog view, int year, int monthOfYear, int dayOfMonth) {
                endDatePicker.dismiss();
                Locale locale = LocaleUtils2.getLocale(getApplicationContext());
                Calendar calendar = Calendar.getInstance(locale);
                calendar.set(year, monthOfYear, dayOfMonth);
                // The end is set to end of day so that transactions on the picked date are
                // included.
                DateUtils.setToEndOfDay(calendar);
                endTime = calendar.getTimeInMillis();
                endDateEt.setText(MoneyFormatter.formatDate(endTime, locale));
                dateLsv.clearSelection();
                dateLsv.rebuildLabelViews();
                refreshCount();
            }
        });
        endDatePicker.show();
    }

}
