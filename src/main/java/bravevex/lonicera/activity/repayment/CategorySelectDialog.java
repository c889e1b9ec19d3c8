/*
 * Lets the user pick a child category of a given parent, or create one named after the search
 * text. Visible children are loaded into categories, and filterCategories rebuilds displayItems.
 * That is a flat list mixing Integer section headers and Category rows, which CategoryAdapter
 * renders by checking each element's type. A placeholder Category flagged synced stands for the
 * create row. Tapping it goes through findOrCreateCategory, which inserts a new category, makes a
 * hidden one visible again, or reports a duplicate. The manage link opens category management for
 * the same parent.
 */
package bravevex.lonicera.activity.repayment;

import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.widget.WideTitleDialog;

/**
 * 分类选择对话框
 */
public class CategorySelectDialog extends WideTitleDialog {
    private BaseActivity activity;
    private SQLiteDatabase db;
    private TransactionType type;
    /**
     * A value above zero makes findOrCreateCategory look among that parent's children; any other
     * value is treated as top level.
     */
    private long parentId;

    private ListView categoryList;
    private EditText searchEdit;

    private List<Category> categories = new ArrayList<>();
    /**
     * Holds Integer header markers (createItemType, allItemType) and Category rows, in display
     * order.
     */
    private List<Object> displayItems = new ArrayList<>();
    private OnCategorySelectedListener listener;
    private String keyword;
    private BaseAdapter adapter;

    /**
     * Both are constant variables, which is what lets the adapter use them as switch case labels.
     */
    private final int createItemType = 0;
    private final int allItemType = 1;

    public CategorySelectDialog(BaseActivity activity, SQLiteDatabase db, TransactionType type, long parentId) {
        super(activity);
        this.activity = activity;
        this.db = db;
        this.type = type;
        this.parentId = parentId;

        // Categories must be loaded before initView, whose final filter pass reads them.
        loadCategories();
        initView();
    }

    /**
     * Returns the category to report to the listener, or null when a visible category with this
     * name already exists at the same level.
     */
    private Category findOrCreateCategory(TransactionType type, long parentId, String name) {
        Category category;

        if (parentId > 0) {
            category = CategoryDao.findByTypeParentName(db, type, parentId, name);
        } else {
            category = CategoryDao.findTopLevelByName(db, type, name);
        }
        if (category == null) {
            int order;
            if (parentId > 0) {
                // New categories go at the end: with three existing siblings, the new one gets
                // order 3.
                order = CategoryDao.countChildren(db, parentId);
            } else {
                order = CategoryDao.countTopLevel(db);
            }
            category = new Category(CategoryDao.generateUniqueId(db), name, type, order, parentId);

            CategoryDao.insert(db, category);
        } else {
            // A hidden category with the same name is made visible again instead of a second one
            // being added. updateTime is stored in seconds.
            if (category.defaultVisibility.equals(Visibility.INVISIBLE)) {
                category.defaultVisibility = Visibility.VISIBLE;
                category.updateTime = (int) (System.currentTimeMillis() / 1000);
                CategoryDao.update(db, category);
            } else {
                category = null;
            }
        }
        return category;
    }

    private void loadCategories() {
        categories.clear();
        List<Category> results = CategoryDao.listVisibleChildren(db, parentId);
        // On a null or empty result the list stays cleared, so the dialog shows no categories.
        if (results == null || results.isEmpty()) {
            return;
        }

        categories.addAll(results);
    }

    private void initView() {
        setTitle(R.string.app_reimbursement_category);
        setContentView(R.layout.transaction_category_dialog);
        if (getWindow() != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        categoryList = (ListView) findViewById(R.id.category_lv);
        searchEdit = (EditText) findViewById(R.id.search_et);

        adapter = new CategoryAdapter();
        categoryList.setAdapter((CategoryAdapter) adapter);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                filterCategories();
            }
        });

        TextView doneView = (TextView) findViewById(R.id.done_tv);
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openCategoryManageForParent(activity, type, parentId);
                dismiss();
            }
        });

        filterCategories();
    }

    private void filterCategories() {
        displayItems.clear();

        keyword = searchEdit.getText().toString().trim();
        boolean isSameNameAsKeyword = false;
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            if (!isSameNameAsKeyword) {
                // The duplicate check ignores case but the containment test below does not. With
                // "Food" stored, keyword "food" offers no create row, yet "Food" is not listed
                // either.
                isSameNameAsKeyword = category.name.equalsIgnoreCase(keyword);
            }
            if (category.name.contains(keyword)) {
                displayItems.add(category);
            }
        }
        // Trace with matches [A, B]: adding allItemType at 0 gives [all, A, B], then
        // createItemType at 0 gives [create, all, A, B], and the placeholder at 1 gives [create,
        // placeholder, all, A, B]. Without a create row, no headers are added.
        boolean isShowAddItem = !TextUtils.isEmpty(keyword) && !isSameNameAsKeyword;
        if (isShowAddItem) {
            displayItems.add(0, allItemType);
        }
        if (isShowAddItem) {
            displayItems.add(0, createItemType);

            Category addItem = new Category(keyword);
            // synced marks this placeholder. getView bolds it, labels it as a creation and sends
            // its tap through findOrCreateCategory.
            addItem.synced = true;
            displayItems.add(1, addItem);
        }

        adapter.notifyDataSetChanged();
        // Scrolls back to the top so the create row, if any, is visible after each edit.
        categoryList.setSelection(0);
    }

    /**
     * Reloads from the database and then refilters. It also runs after a category is created, so
     * the new one appears in the list.
     */
    public void refresh() {
        loadCategories();
        filterCategories();
    }

    public void setListener(OnCategorySelectedListener selectedListener) {
        this.listener = selectedListener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the text triggers filterCategories with an empty keyword, so the next showing
        // lists every category.
        searchEdit.setText(null);
        keyword = null;
    }

    public interface OnCategorySelectedListener {
        void onCategorySelected(Category category);
    }

    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return displayItems.size();
        }

        @Override
        public Object getItem(int position) {
            return displayItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = displayItems.get(position);
            if (item instanceof Category) {
                final Category category = (Category) item;
                // Only views tagged with a Category are reused. Header views are inflated without
                // a tag, so they are never recycled into category rows.
                if (convertView == null || convertView.getTag() == null || (!(convertView.getTag() instanceof Category))) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.transaction_category_list_item, null);
                    convertView.setTag(category);
                }
                TextView nameView = (TextView) convertView.findViewById(R.id.name_tv);
                ImageView shiftView = (ImageView) convertView.findViewById(R.id.shift_iv);
                ImageView arrowView = (ImageView) convertView.findViewById(R.id.arrow_iv);

                // Both icons stay hidden in this dialog.
                shiftView.setVisibility(View.GONE);
                arrowView.setVisibility(View.GONE);

                String categoryName = category.name;
                if (category.synced) {
                    categoryName = activity.getResources().getString(R.string.trans_create_category, category.name);
                }

                nameView.getPaint().setFakeBoldText(category.synced);
                nameView.setText(categoryName);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideKeyboard(searchEdit);
                        // Dismissing first resets the search text, but the captured category still
                        // holds its name for the create path.
                        dismiss();
                        if (category.synced) {
                            Category parentCategory = findOrCreateCategory(type, parentId, category.name);
                            if (parentCategory == null) {
                                // A null result means a visible category with that name already
                                // exists, and it is reported as a duplicate.
                                activity.showToast(activity.getString(R.string.category_name_duplicate, category.name));
                            } else {
                                if (listener != null) {
                                    listener.onCategorySelected(parentCategory);
                                }
                                // Reloads so that the new or re-shown category appears in the
                                // list.
                                refresh();
                            }
                        } else {
                            if (listener != null) {
                                listener.onCategorySelected(category);
                            }
                        }
                    }
                });

            } else if (item instanceof Integer) {
                Integer groupId = (Integer) item;
                // Header rows always get a freshly inflated view with no tag.
                convertView = LayoutInflater.from(activity).inflate(R.layout.transaction_category_group_item, null);
                TextView groupView = (TextView) convertView.findViewById(R.id.group_tv);
                switch (groupId) {
                    case createItemType: {
                        groupView.setText(R.string.trans_create);
                        break;
                    }
                    case allItemType: {
                        groupView.setText(R.string.trans_all_categories);
                        break;
                    }
                    default: {
                        // Only the two header constants and Category objects are expected in
                        // displayItems; anything else throws.
                        throw new InternalError("unknown item value:" + groupId);
                    }
                }
            } else {
                throw new InternalError("unknown item:" + item);
            }

            return convertView;
        }
    }
}
