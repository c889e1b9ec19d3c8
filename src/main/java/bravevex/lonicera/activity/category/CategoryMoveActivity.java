/*
 * Lets the user pick a new parent for one or more categories of a single transaction type, or send
 * them back to the top level. The type, the categories to move and their current parent come from
 * the saved state or from the intent. The list shows top-level categories of that type, leaving
 * out either the moved categories or the current parent. Tapping a row or the root header starts
 * CountTask, which counts visible same-named categories at the chosen destination: if there are
 * any, the merge-or-skip dialog sets the merge flag, otherwise MoveTask runs at once without
 * merging. MoveTask writes everything in one database transaction, then reports the count, reloads
 * and closes the screen.
 */
package bravevex.lonicera.activity.category;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 分类移动到另一个分类下，支持移动到根级分类下
 */
public class CategoryMoveActivity extends TitleActivity {
    private TransactionType categoryType;
    private ArrayList<Category> movedCategories;
    /**
     * Rows backing the adapter; loadCategories refills this same list in place, so the adapter
     * never needs a new reference.
     */
    private List<Category> categories = new ArrayList<Category>();
    private ListView listView;
    private BaseAdapter adapter;
    private ConfirmDialog moveDialog;
    /**
     * Current parent of the moved categories; null means they already sit at the top level, so no
     * root header is offered.
     */
    private Category parentCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_move);

        readArguments(savedInstanceState);
        // With no type or no category to move there is nothing to do, so the screen closes after
        // showing a hint.
        if (categoryType == null || movedCategories == null || movedCategories.isEmpty()) {
            showToastRes(R.string.category_move_unselect_hint);
            finish();
            return;
        }

        // initView must run first, because loadCategories calls notifyDataSetChanged on the
        // adapter created there.
        initView();
        loadCategories();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a still-open merge dialog from outliving the activity window.
        if (moveDialog != null) {
            moveDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only when the required arguments exist; parent may still be null, which
        // restores as the top level.
        if (categoryType != null && movedCategories != null) {
            outState.putSerializable("type", categoryType);
            outState.putSerializable("moved", movedCategories);
            outState.putSerializable("parent", parentCategory);
        }
    }

    private void initView() {
        setTitle(R.string.category_move_to);
        setMoreEnabled(false);
        listView = findViewById(R.id.lv);
        if (parentCategory != null){
            //如果不是最顶级，需要提供根目录的选项，用于放回最顶级
            View header = LayoutInflater.from(this).inflate(R.layout.category_move_list_header, null);

            ImageView categoryIconIV = header.findViewById(R.id.icon_iv);
            categoryIconIV.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));
            header.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    moveToRoot();
                }
            });

            // The header sits above the adapter rows, so it is not an entry of categories and has
            // its own click handler.
            listView.addHeaderView(header);
        }
        adapter = new CategoryAdapter();
        listView.setAdapter(adapter);
    }

    private void moveToRoot(){
        // A null target means the top level, both when counting conflicts and when moving.
        new CountTask(movedCategories, categoryType, null).execute();
    }

    private void loadCategories() {
        categories.clear();
        List<Category> categories;
        // At the top level the moved categories themselves are left out, so none can be picked as
        // its own parent; below it, only the current parent is left out.
        if (parentCategory == null){
            categories = movedCategories;
        }else{
            //排除当前的父分类
            categories = new ArrayList<>();
            categories.add(parentCategory);
        }
        // A null or empty result leaves the list empty, but the adapter is still notified so the
        // rows are cleared.
        List<Category> list = CategoryDao.listTopLevelExcluding(getBackupDatabase(), categoryType, categories);
        if (list != null && !list.isEmpty()) {
            this.categories.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

    private class CategoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int i) {
            return categories.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id; the root header is outside the adapter, so it does
            // not shift these positions.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(CategoryMoveActivity.this);
                convertView = inflater.inflate(R.layout.category_move_list_item, null);
            }

            ImageView categoryIconIV = convertView.findViewById(R.id.icon_iv);
            TextView titleTV = convertView.findViewById(R.id.title_tv);
            TextView contentTV = convertView.findViewById(R.id.content_tv);

            final Category category = categories.get(position);
            categoryIconIV.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));
            // In debug mode orderIndex is appended, e.g. a category named Food with orderIndex 3
            // shows as "Food(3)".
            titleTV.setText(!getSyncSettings().isDebugMode() ? category.name :
                    category.name + "(" + category.orderIndex + ")");
            contentTV.setText(getString(R.string.app_transaction_count_of, category.colorIndex));
            // The listener is set again on every bind, since a recycled convertView may now show a
            // different category.
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    moveTo(category);
                }
            });
            return convertView;
        }
    }

    private void readArguments(Bundle savedInstanceState) {
        // Saved state takes priority; if it lacks the type or the moved list, all three values,
        // parent included, are read from the intent instead.
        if (savedInstanceState != null) {
            this.categoryType = (TransactionType) savedInstanceState.getSerializable("type");
            this.movedCategories = (ArrayList<Category>) savedInstanceState.getSerializable("moved");
            this.parentCategory = (Category) savedInstanceState.getSerializable("parent");
        }
        if (categoryType == null || movedCategories == null) {
            this.categoryType = (TransactionType) getIntent().getSerializableExtra("type");
            this.movedCategories = (ArrayList<Category>) getIntent().getSerializableExtra("moved");
            this.parentCategory = (Category) getIntent().getSerializableExtra("parent");
        }
    }

    private void moveTo(Category parentCategory) {
        //先统计同名冲突，再决定是否询问合并
        new CountTask(movedCategories, categoryType, parentCategory).execute();
    }

    private void showMergeDialog(final ArrayList<Category> categories,
                                 final TransactionType type,
                                 final Category target, int count) {
        // Only one merge dialog is kept open at a time.
        if (moveDialog != null) {
            moveDialog.dismiss();
        }
        //1，告知用户合并后果
        //2，提供解决方案
        moveDialog = new ConfirmDialog(this);
        // Cancelling with back or an outside tap starts no task, so nothing is moved.
        moveDialog.setCancelable(true);
        moveDialog.setCanceledOnTouchOutside(true);
        moveDialog.setTitle(R.string.category_merge_or_skip);
        moveDialog.setMessage(getString(R.string.category_move_merge_dialog_hint, count));
        moveDialog.setCancelButton(R.string.com_skip, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Skip still moves categories without a conflict and still merges into invisible
                // same-named ones; only visible conflicts are left untouched.
                new MoveTask(categories, type, target, false).execute();
                moveDialog.dismiss();
            }
        });
        moveDialog.setDoneButton(R.string.com_merge, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                new MoveTask(categories, type, target, true).execute();
                moveDialog.dismiss();
            }
        });
        moveDialog.show();
    }


    private class CountTask extends AsyncTask<Void, Void, Void> {
        private TransactionType type;
        private ArrayList<Category> categories;
        private Category target;
        /**
         * Counts only visible same-named categories at the destination; invisible ones are not
         * counted because MoveTask merges them without asking.
         */
        private int mergeCount = 0;

        /**
         * @param categories 需要移动的分类
         * @param target     目标分类，可以为null，代表拖到最外层级
         */
        public CountTask(ArrayList<Category> categories, TransactionType type, Category target) {
            this.categories = categories;
            this.type = type;
            this.target = target;
        }

        @Override
        protected void onPreExecute() {
            showWaitDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // This early return leaves mergeCount at 0, so onPostExecute still starts MoveTask,
            // which hits the same guard and writes nothing.
            if (type == null || categories == null || categories.isEmpty()) {
                return null;
            }
            SQLiteDatabase db = getBackupDatabase();
            if (db == null) {
                return null;
            }
            for (int i = 0; i < categories.size(); i++) {
                Category category = categories.get(i);
                Category sameCategory = null;
                if (target == null) {
                    sameCategory = CategoryDao.findTopLevelByName(db, type, category.name);
                } else {
                    sameCategory = CategoryDao.findByTypeParentName(db, type, target.id, category.name);
                }
                if (sameCategory != null && sameCategory.defaultVisibility == Visibility.VISIBLE) {
                    mergeCount += 1;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissWaitDialog();
            // Example: moving three categories, two of whose names already exist visibly at the
            // target, gives mergeCount 2, which is shown in the dialog; with 0 the dialog is
            // skipped.
            if (mergeCount > 0) {
                showMergeDialog(categories, type, target, mergeCount);
                return;
            }

            new MoveTask(categories, type, target, false).execute();
        }
    }

    private class MoveTask extends AsyncTask<Void, Void, Void> {
        private TransactionType type;
        private ArrayList<Category> categories;
        private Category target;
        private boolean merge;
        /**
         * Number of categories actually written; it also offsets sortOrder for each later category
         * and is the figure shown in the toast.
         */
        private int movedCount = 0;

        /**
         * @param categories 需要移动的分类
         * @param target     目标分类，可以为null，代表拖到最外层级
         * @param merge      是否开启合并，开启合并后，如果冲突的分类是正常分类，则会合并记录，否则跳过
         */
        public MoveTask(ArrayList<Category> categories, TransactionType type, Category target, boolean merge) {
            this.categories = categories;
            this.type = type;
            this.target = target;
            this.merge = merge;
        }

        @Override
        protected void onPreExecute() {
            showWaitDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (type == null || categories == null || categories.isEmpty()) {
                return null;
            }
            SQLiteDatabase db = getBackupDatabase();
            if (db == null) {
                return null;
            }
            // Updates, deletes and reassignments share one transaction: an exception before
            // setTransactionSuccessful rolls all of them back, and the finally block always ends
            // the transaction.
            db.beginTransaction();
            try {
                for (int i = 0; i < categories.size(); i++) {
                    Category category = categories.get(i);
                    if (target == null) {
                        // -1 marks the top level; otherwise the target's id is stored.
                        category.lastUsed = -1;
                    } else {
                        category.lastUsed = target.id;
                    }
                    if (target != null) {
                        // Example: the first category moved under a target whose highest child
                        // order is 4 gets sortOrder 4 + 1 + 0 = 5.
                        category.sortOrder = (CategoryDao.maxChildOrder(db, target.id) + 1) + movedCount;
                    } else {
                        category.sortOrder = (CategoryDao.maxTopLevelOrder(db) + 1) + movedCount;
                    }

                    Category sameCategory = null;
                    if (target == null) {
                        sameCategory = CategoryDao.findTopLevelByName(db, type, category.name);
                    } else {
                        sameCategory = CategoryDao.findByTypeParentName(db, type, target.id, category.name);
                    }
                    // With no same-named category at the destination the category is simply
                    // updated in place.
                    if (sameCategory == null) {
                        //直接移动的
                        CategoryDao.update(db, category);
                        movedCount += 1;
                    } else {
                        // Invisible same-named categories are merged whatever the merge flag says;
                        // continue skips the flag check below.
                        if (sameCategory.defaultVisibility == Visibility.INVISIBLE) {
                            //曾经被移除的数据
                            CategoryDao.update(db, category);
                            mergeCategory(db, sameCategory, category);
                            movedCount += 1;
                            continue;
                        }
                        // For a visible conflict with merge off, the category is neither written
                        // nor counted, though its in-memory fields were already changed above.
                        if (merge) {
                            CategoryDao.update(db, category);
                            mergeCategory(db, sameCategory, category);
                            movedCount += 1;
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return null;
        }

        private void mergeCategory(SQLiteDatabase db, Category source, Category target) {
            // The existing same-named category is deleted, then transactions are reassigned using
            // the moved category's id and the deleted one's id, so the moved category survives.
            CategoryDao.deleteById(db, source.id);
            TransactionDao.reassignCategory(db, target.id, source.id);
            //两者都在最顶级时，转移子分类
            if (source.lastUsed <= 0 && target.lastUsed <= 0) {
                CategoryDao.reassignParent(db, target.id, source.id);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissWaitDialog();
            // The toast count leaves out categories skipped because of a visible conflict.
            showToast(getString(R.string.category_move_count, movedCount));
            reload();
            CloudListSync.removeRemoteItem("move_category");
            finish();
        }
    }
}
