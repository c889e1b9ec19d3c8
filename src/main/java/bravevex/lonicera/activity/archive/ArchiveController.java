/*
 * Manages the hidden categories of one transaction type. load queries the Category table for
 * invisible rows of that type, in orderNumber order, into the shared items list that the getters
 * expose. recover makes the given items visible again, while deleteItem and deleteItems remove
 * them. Each of these reloads afterwards, so items, getCount and getHint follow the database.
 * Instances come from create, which loads at once, treats a null type as EXPENSE and reads the
 * skin theme from the app preferences.
 */
package bravevex.lonicera.activity.archive;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.theme.ThemeMode;

/**
 * 归档：某一类型下被隐藏（INVISIBLE）的分类，可以恢复显示或彻底删除
 */
public class ArchiveController {

    /**
     * 归档的种类，对应分类的交易类型
     */
    public enum ArchiveType {
        /**
         * Each constant carries the TransactionType whose code load compares with the Category
         * type column.
         */
        EXPENSE(TransactionType.EXPENSE), INCOME(TransactionType.INCOME), TRANSFER(TransactionType.TRANSFER);

        public final TransactionType transactionType;

        ArchiveType(TransactionType transactionType) {
            this.transactionType = transactionType;
        }
    }

    /**
     * 归档列表中的一项
     */
    public static class ArchiveItem {
        public long id;
        public String title;
        public String subtitle;
        public int score;
        public boolean selected;
        /**
         * 账户项时为账户，分类项时为空
         */
        public Object account;
        public int iconRes = R.drawable.me_category;
        public View.OnClickListener clickListener;
    }

    private final Context context;
    private final SQLiteDatabase db;
    private final ArchiveType type;
    private final List<ArchiveItem> items = new ArrayList<>();
    public final ThemeMode theme;

    private ArchiveController(Context context, SQLiteDatabase db, ArchiveType type) {
        this.context = context;
        this.db = db;
        // A null type becomes EXPENSE, so type is never null afterwards.
        this.type = type == null ? ArchiveType.EXPENSE : type;
        this.theme = LoniceraApplication.getInstance().getPreferences().getSkinStyle(context.getResources().getConfiguration());
        load();
    }

    public static ArchiveController create(Context context, SQLiteDatabase db, ArchiveType type) {
        return new ArchiveController(context, db, type);
    }

    /**
     * 重新读取该类型下隐藏的分类
     */
    public void load() {
        items.clear();
        // Columns are read by index, so the order id, name, nParentName must match the cursor
        // reads below. Visibility and type are bound as the string forms of their codes.
        Cursor cursor = db.query("Category", new String[]{"id", "name", "nParentName"}, "visibility=? and type=?",
                new String[]{String.valueOf(Visibility.INVISIBLE.code), String.valueOf(type.transactionType.code)},
                null, null, "orderNumber asc");
        try {
            while (cursor.moveToNext()) {
                ArchiveItem item = new ArchiveItem();
                item.id = cursor.getLong(0);
                item.title = cursor.getString(1);
                item.subtitle = cursor.getString(2);
                items.add(item);
            }
        } finally {
            cursor.close();
        }
    }

    public String getTitle() {
        return context.getString(R.string.arc_title, type.transactionType.getName(context));
    }

    public String getHint() {
        return context.getString(R.string.arc_count_hint, getCount());
    }

    public int getCount() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Returns the live list, which load clears and refills. A caller holding it sees it change
     * after a recover or delete.
     */
    public List<ArchiveItem> getItems() {
        return items;
    }

    /**
     * 恢复显示
     */
    public void recover(List<ArchiveItem> list) {
        // Each item is updated separately, with no transaction, unlike in deleteItems.
        for (ArchiveItem item : new ArrayList<>(list)) {
            CategoryDao.setVisibility(db, item.id, Visibility.VISIBLE);
        }
        load();
    }

    public void deleteItem(ArchiveItem item) {
        CategoryDao.deleteById(db, item.id);
        load();
    }

    public void deleteItems(List<ArchiveItem> list) {
        // All the deletions commit together. If one throws, endTransaction runs without
        // setTransactionSuccessful and the whole batch is rolled back.
        db.beginTransaction();
        try {
            for (ArchiveItem item : list) {
                CategoryDao.deleteById(db, item.id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The reload runs after the transaction ends, so the list shows the committed state.
        load();
    }
}
