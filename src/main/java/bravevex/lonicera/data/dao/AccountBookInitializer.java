/*
 * Seeds a new account book's database with default expense, income and transfer categories,
 * projects and tags read from a JSON asset, and creates a first account book when none exists.
 * loadInitData picks the asset from the book type's lower-cased name and the device locale, then
 * inserts every entry inside one database transaction, so a failure part-way leaves none of the
 * seeded rows. createDefaultAccountBook builds the book from the default template, inserts it and
 * syncs it at once.
 */
package bravevex.lonicera.data.dao;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.sync.AccountBookSyncer;
import bravevex.lonicera.assets.AccountBookTemplate;
import bravevex.lonicera.assets.AccountBookTemplateManager;
import bravevex.lonicera.util.FileIoUtils;
import bravevex.lonicera.util.LocaleUtils2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统内置的账本初始化器
 */
public class AccountBookInitializer {

    /**
     * Any exception, including a missing asset or malformed JSON, is printed and swallowed, so
     * callers get no signal that seeding failed; the stream is closed in every case.
     */
    public static void loadInitData(Context context, AccountBook accountBook, SQLiteDatabase db) {
        AssetManager am = context.getAssets();
        InputStream inputStream = null;
        try {
            // The asset file name is the enum constant's name in lower case followed by .txt.
            String name = accountBook.type.name().toLowerCase();

            String path = null;
            // Chinese locales read the base folder and every other locale reads the _en folder, so
            // a file absent from the chosen folder makes the whole load do nothing.
            if (LocaleUtils2.isChineseLocale(context)) {
                path = "account_book_init_data/" + name + ".txt";
            } else {
                path = "account_book_init_data_en/" + name + ".txt";
            }

            inputStream = am.open(path);
            String content = FileIoUtils.readText(inputStream, "utf-8");
            JSONObject json = new JSONObject(content);
            // setTransactionSuccessful is reached only when every insert below succeeds; otherwise
            // endTransaction rolls all of them back.
            db.beginTransaction();
            try {
                if (json.has("expend")) {
                    JSONArray jArray = json.getJSONArray("expend");
                    for (int i = 0; i < jArray.length(); i++) {
                        String cateName = jArray.getString(i);
                        // Ids and order come from the position in the array: the third expense
                        // entry (i = 2) gets id 9002 and order 2, and parent -1 marks it top
                        // level. Expense ids start at 9000, income at 8000 and transfer at 7000,
                        // so the three lists keep distinct ids only while each has fewer than 1000
                        // entries.
                        Category cate = new Category(9000 + i, cateName, TransactionType.EXPENSE, i, -1);
                        CategoryDao.insert(db, cate);
                    }
                }

                if (json.has("income")) {
                    JSONArray jArray = json.getJSONArray("income");
                    for (int i = 0; i < jArray.length(); i++) {
                        String cateName = jArray.getString(i);
                        Category cate = new Category(8000 + i, cateName, TransactionType.INCOME, i, -1);
                        CategoryDao.insert(db, cate);
                    }
                }

                if (json.has("transfer")) {
                    JSONArray jArray = json.getJSONArray("transfer");
                    for (int i = 0; i < jArray.length(); i++) {
                        String cateName = jArray.getString(i);
                        long parentId = -1;
                        // A transfer entry "A-B" becomes child B under the top-level transfer
                        // category named A. The lookup sees only rows inserted earlier, so parents
                        // must precede children in the array. No '-' or a leading '-' (index 0)
                        // keeps the whole name at top level; an unknown parent leaves parentId -1
                        // but the name is still cut to B.
                        int index = cateName.indexOf('-');
                        if (index > 0) {
                            String parent = cateName.substring(0, index);
                            cateName = cateName.substring(index + 1);
                            Category topLevel = CategoryDao.findTopLevelByName(db, TransactionType.TRANSFER, parent);
                            if (topLevel != null) {
                                parentId = topLevel.id;
                            }
                        }
                        Category cate = new Category(7000 + i, cateName, TransactionType.TRANSFER, i, parentId);
                        CategoryDao.insert(db, cate);
                    }
                }

                if (json.has("project")) {
                    JSONArray jArray = json.getJSONArray("project");
                    for (int i = 0; i < jArray.length(); i++) {
                        String projectName = jArray.getString(i);
                        // Project and tag ids also start at 9000, the same range as expense
                        // categories, but they go into their own tables.
                        Project project = new Project(9000 + i, projectName);
                        ProjectDao.insert(db, project);
                    }
                }

                if (json.has("tag")) {
                    JSONArray jArray = json.getJSONArray("tag");
                    for (int i = 0; i < jArray.length(); i++) {
                        String tagName = jArray.getString(i);
                        Category2 tag = new Category2(9000 + i, tagName);
                        TagDao.insert(db, tag);
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Does nothing once any account book exists, so repeated calls create at most one default
     * book.
     */
    public static void createDefaultAccountBook(LoniceraApplication app, SQLiteDatabase db, long userId) {
        long count = AccountBookDao.count(db);
        if (count > 0) {
            return;
        }

        AccountBookTemplate template = AccountBookTemplateManager.getDefaultAccountBookTemplates(app);
        // The id comes from the DAO, the name from a string resource and the currency from the
        // locale; the rest is copied from the default template.
        AccountBook accountBook = new AccountBook(AccountBookDao.generateId(db), userId, app.getString(R.string.accountbook_default),
                template.type, template.coverUri, template.logoUri, false, LocaleUtils2.getDefaultCurrencyCode(app), template.description);
        //创建账本
        AccountBookDao.insert(db, accountBook);
        //立即同步
        new AccountBookSyncer(app, accountBook).sync();
    }


}
