/*
 * Shows a dialog that lists expense categories so the user can pick one for a budget, with
 * categories that have unbudgeted spending in the budget month listed first. initData builds one
 * flat list that mixes Integer section markers with Category objects. CategoryAdapter renders the
 * markers as headers and the categories as rows, and uses categoriesPostion to tell which section
 * a row is in. Tapping a row hands its Category to the registered OnCategorySelectedListener,
 * while the done text opens the category page instead. The owning activity must be a BaseActivity,
 * because preferences and currency are read through that cast.
 */
package bravevex.lonicera.activity.budget;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.db.CategoryDao;
import bravevex.lonicera.data.db.TransactionDao;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.utils.TextSpannableUtils;
import bravevex.lonicera.widget.TitleDialog;

/**
 * 预算分类选择dialog
 */
public class BudgetCategoryDialog extends TitleDialog {
    /**
     * Marker values stored in data that stand for section headers; getView tells them apart from
     * rows by their Integer type and from each other by value.
     */
    public final int unbudgeted = 1;
    public final int allCategories = 2;

    private Activity activity;
    private SQLiteDatabase database;
    private BaseAdapter adapter;
    private ListView lv;

    /**
     * Flat list behind the adapter. If A and B of the categories A, B, C have unbudgeted spending,
     * it holds [1, A, B, 2, A, B, C]; otherwise it holds just [A, B, C]. The repeated A and B are
     * the same objects.
     */
    private List<Object> data = new ArrayList<>();

    // index in data where the "all categories" section starts
    private int categoriesPostion;

    private OnCategorySelectedListener categorySelectedListener;

    /**
     * Time in milliseconds that selects the budget month; only the second constructor sets it, so
     * the other constructors query the month that contains time 0 in the device's time zone.
     */
    private long serverTime;

    private TextView doneTV;

    /**
     * Returns null once the activity is gone or finishing; the amounts are then formatted with a
     * null symbol.
     */
    public String getCurrencySymbol() {
        return activity == null || activity.isFinishing() ? null : ((BaseActivity) activity).getCurrentCurrency().symbol;
    }

    public BudgetCategoryDialog(Activity activity, int theme, SQLiteDatabase database) {
        super(activity, theme);
        this.activity = activity;
        this.database = database;
        initData();
        initView();
    }

    public BudgetCategoryDialog(Activity activity, SQLiteDatabase database, long serverTime) {
        super(activity);
        this.activity = activity;
        this.database = database;
        this.serverTime = serverTime;
        initData();
        initView();
    }

    public BudgetCategoryDialog(Activity activity, boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                                SQLiteDatabase database) {
        super(activity, cancelable, cancelListener);
        this.activity = activity;
        this.database = database;
        initData();
        initView();
    }

    /**
     * Runs in every constructor before initView, so the adapter sees a complete list.
     * Calendar.MONTH is zero-based, so a January time passes month 0. With no expense categories
     * the list stays empty and the dialog shows no rows.
     */
    private void initData() {
        Calendar budgetMonth = Calendar.getInstance();
        budgetMonth.setTimeInMillis(serverTime);
        int queryYear = budgetMonth.get(Calendar.YEAR);
        int queryMonth = budgetMonth.get(Calendar.MONTH);
        List<Category> budgetCategories = CategoryDao.getTypeCategories(database, TransactionType.EXPENSE, isUseSecondaryCategory());
        if ((budgetCategories == null) || budgetCategories.isEmpty()) {
            return;
        }

        // The spending map is keyed by category id. Each category found in it gets its amount
        // stored on the Category object itself, which is why the same amount also shows in the
        // all-categories section.
        Map<Long, Double> unbudgetedCategorySpending =
                TransactionDao.getUnbudgetedCategorySpending(database, queryYear, queryMonth, isUseSecondaryCategory());

        List<Category> unbudgetedCategories = new ArrayList<>();
        if ((unbudgetedCategorySpending != null) && !unbudgetedCategorySpending.isEmpty()) {
            for (int i = 0; i < budgetCategories.size(); i++) {
                Category category = budgetCategories.get(i);
                if (unbudgetedCategorySpending.containsKey(category.id)) {
                    category.mUnbudgetedSpendingAmount = unbudgetedCategorySpending.get(category.id);
                    unbudgetedCategories.add(category);
                }
            }
        }

        if ((unbudgetedCategories != null) && !unbudgetedCategories.isEmpty()) {
            data.add(unbudgeted);
            data.addAll(unbudgetedCategories);
            // categoriesPostion is taken before the allCategories marker is added, so it is that
            // marker's index: in [1, A, B, 2, A, B, C] it is 3, and rows from index 4 on belong to
            // the all-categories section.
            categoriesPostion = data.size();
            data.add(allCategories);
            data.addAll(budgetCategories);
        } else {
            data.addAll(budgetCategories);
            // With no unbudgeted section, every row is treated as part of the all-categories
            // section.
            categoriesPostion = 0;
        }

    }

    private boolean isUseSecondaryCategory() {
        return ((BaseActivity) activity).getPersonalizedPrefs().isUseSecondaryCategory();
    }

    private void initView() {
        setTitle(R.string.budget_select_category);

        setContentView(R.layout.budget_category_dialog);
        lv = (ListView) findViewById(R.id.budget_category_lv);
        adapter = new CategoryAdapter();
        lv.setAdapter(adapter);
        doneTV = (TextView) findViewById(R.id.done_tv);
        doneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The done text selects nothing; it opens the category page and closes the dialog.
                PageRouter.jumpToCategory(activity);
                dismiss();
            }
        });
    }

    public void setOnCategorySelectedListener(OnCategorySelectedListener categorySelectedListener) {
        this.categorySelectedListener = categorySelectedListener;
    }

    private class CategoryAdapter extends BaseAdapter {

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
            Object item = data.get(position);
            // Header markers get a newly inflated view each time and no tag, so they are never
            // taken for a recycled category row.
            if (item instanceof Integer) {
                Integer mType = (Integer) item;
                v = LayoutInflater.from(getContext()).inflate(R.layout.budget_category_group_item, null);
                TextView groupTV = (TextView) v.findViewById(R.id.group_tv);
                if (mType == unbudgeted) {
                    groupTV.setText(getContext().getResources().getString(R.string.budgets_unbudgeted_spending));
                } else if (mType == allCategories) {
                    groupTV.setText(getContext().getResources().getString(R.string.budgets_all_categories));
                } else {
                    // Only the two marker values are ever added to data, so this branch is reached
                    // only if that rule is broken.
                    throw new InternalError("unknown data item in budget category dialog.");
                }
                v.setOnClickListener(null);
            } else {
                final Category category = (Category) item;
                // A recycled view is reused only when its tag is a Category, which marks it as a
                // row view; the tag keeps the category it was first inflated for and serves only
                // as that mark.
                if ((convertView == null) || (convertView.getTag() == null) || !(convertView.getTag() instanceof Category)) {
                    v = LayoutInflater.from(getContext()).inflate(R.layout.budget_category_list_item, null);
                    v.setTag(category);
                } else {
                    v = convertView;
                }
                TextView nameTV = (TextView) v.findViewById(R.id.name_tv);
                ImageView shiftIV = (ImageView) v.findViewById(R.id.shift_iv);
                TextView rightTV = (TextView) v.findViewById(R.id.right_tv);

                // Rows from categoriesPostion on are in the all-categories section. They show the
                // plain name, a shift icon for subcategories (parentId greater than 0), and an
                // amount only when the category also had unbudgeted spending.
                if (position >= categoriesPostion) {
                    nameTV.setText(category.name);
                    if (category.parentId > 0) {
                        shiftIV.setVisibility(View.VISIBLE);
                    } else {
                        shiftIV.setVisibility(View.GONE);
                    }

                    if (category.mUnbudgetedSpendingAmount > 0) {
                        rightTV.setVisibility(View.VISIBLE);
                        rightTV.setText(FormatUtils.formatCurrency(activity, category.mUnbudgetedSpendingAmount, 2, getCurrencySymbol()));
                    } else {
                        rightTV.setVisibility(View.GONE);
                    }
                } else {
                    SpannableString fn = null;
                    if (!TextUtils.isEmpty(category.nParentName)) {
                        // Unbudgeted rows show the full name including the parent, and the first
                        // name.length() characters are made bold, which covers the category name
                        // when the format string puts it first.
                        fn = new SpannableString(getContext().getResources().getString(R.string.budget_full_category_name, category.name, category.nParentName));
                    } else {
                        fn = new SpannableString(category.name);
                    }
                    TextSpannableUtils.setTextStyle(fn, 0, category.name.length(), Typeface.BOLD);
                    nameTV.setText(fn);

                    shiftIV.setVisibility(View.GONE);

                    if (category.mUnbudgetedSpendingAmount > 0) {
                        rightTV.setVisibility(View.VISIBLE);
                        rightTV.setText(FormatUtils.formatCurrency(activity, category.mUnbudgetedSpendingAmount, 2, getCurrencySymbol()));
                    } else {
                        rightTV.setVisibility(View.GONE);
                    }
                }

                // A new listener is set on every bind, so a recycled view selects the category now
                // at this position rather than the one it was first inflated for.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (categorySelectedListener != null) {
                            categorySelectedListener.onCategorySelected((Category) item);
                        }
                    }
                });
            }


            return v;
        }
    }

    /**
     * Receives the tapped category; a category listed in both sections is passed as the same
     * object from either row.
     */
    public interface OnCategorySelectedListener {

        void onCategorySelected(Category focusedCategory);


    }

}
