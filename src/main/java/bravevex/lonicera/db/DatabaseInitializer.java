/*
 * Seeds a user's first account book and the starting categories, projects and tags of a book.
 * initAccountBook inserts a default book only when the book table is empty, then starts
 * InitDataTask with that book. initAccountBookData reads a JSON asset chosen by the book type and
 * writes its lists into the work database inside one transaction.
 */
package bravevex.lonicera.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Currency;
import java.util.Locale;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.assets.AccountBookTemplate;
import bravevex.lonicera.assets.AccountBookTemplateManager;
import bravevex.lonicera.bean.Category;
import bravevex.lonicera.bean.Project;
import bravevex.lonicera.bean.Tag;
import bravevex.lonicera.bean.TransactionType;
import bravevex.lonicera.db.accountbook.AccountBook;
import bravevex.lonicera.db.accountbook.AccountBookDao;
import bravevex.lonicera.db.accountbook.AccountBookType;
import bravevex.lonicera.db.work.CategoryDao;
import bravevex.lonicera.db.work.ProjectDao;
import bravevex.lonicera.db.work.TagDao;
import bravevex.lonicera.task.InitDataTask;
import bravevex.lonicera.util.FileIoUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseInitializer {

    public static void initAccountBook(LoniceraApplication app, SQLiteDatabase accountBookDatabase, long userId) {
        int count = AccountBookDao.getCount(accountBookDatabase);
        // A count of zero means no book exists yet; any existing book skips this branch, so
        // repeated calls add at most one default book.
        if (count <= 0) {//只有一个账本都没有的时候才自动创建默认账本
            AccountBookTemplate template = AccountBookTemplateManager.getDefaultAccountBookTemplates(app);
            // The new book gets an unused id from nextId, the localized default name, and the
            // default template's type, description, cover and logo. The cover and logo are stored
            // as local URIs, the book is offline, and the currency code comes from the device's
            // default locale.
            final AccountBook book = new AccountBook(
                    AccountBookDao.nextId(accountBookDatabase), userId, app.getString(R.string.accountbook_default), AccountBookType.valueOf(template.type.value), template.coverUri,
                    template.logoUri, false,
                    Currency.getInstance(Locale.getDefault()).getCurrencyCode(), template.description);
            // The row is inserted before InitDataTask is started with the same book object.
            AccountBookDao.add(accountBookDatabase, book);
            new InitDataTask(app, book).execute();
        }
    }

    /**
     * 初始化账本下的分类、项目、标签数据
     *
     * @param context
     * @param book
     * @param workDatabase
     */
    public static void initAccountBookData(Context context, AccountBook book, SQLiteDatabase workDatabase) {
        AssetManager am = context.getAssets();
        InputStream in = null;
        try {
            // Lowercasing with Locale.ROOT keeps the file name independent of the device language;
            // TRAVEL, for example, opens account_book_init_data/travel.txt.
            String name = book.type.name().toLowerCase(Locale.ROOT);
            in = am.open("account_book_init_data/" + name + ".txt");
            String dataJson = FileIoUtils.readText(in, "utf-8");
            JSONObject data = new JSONObject(dataJson);
            // Every insert shares one transaction, so if any array read or insert throws,
            // setTransactionSuccessful is skipped and endTransaction rolls all of them back,
            // leaving no partial seed data.
            workDatabase.beginTransaction();
            try {
                //解析支出类别
                if (data.has("expend")) {
                    JSONArray expends = data.getJSONArray("expend");
                    for (int i = 0; i < expends.length(); i++) {
                        String categoryName = expends.getString(i);
                        // The index i is passed twice, as the offset from the 9000 base and as the
                        // fourth argument, so the third expense name gets id 9002 and 2.
                        Category category = new Category(9000L + i, categoryName, TransactionType.EXPENSE, i, -1L);
                        CategoryDao.add(workDatabase, category);
                    }
                }

                //解析收入类别
                if (data.has("income")) {
                    JSONArray incomes = data.getJSONArray("income");
                    for (int i = 0; i < incomes.length(); i++) {
                        String categoryName = incomes.getString(i);
                        // Income ids use the 8000 base, so the first income name becomes id 8000.
                        Category category = new Category(8000L + i, categoryName, TransactionType.INCOME, i, -1L);
                        CategoryDao.add(workDatabase, category);
                    }
                }

                //解析转账类别
                if (data.has("transfer")) {
                    JSONArray transfers = data.getJSONArray("transfer");
                    for (int i = 0; i < transfers.length(); i++) {
                        String categoryName = transfers.getString(i);
                        // Transfer ids use the 7000 base, following the same index scheme as the
                        // other two kinds.
                        Category category = new Category(7000L + i, categoryName, TransactionType.TRANSFER, i, -1L);
                        CategoryDao.add(workDatabase, category);
                    }
                }

                //解析项目
                if (data.has("project")) {
                    JSONArray projects = data.getJSONArray("project");
                    for (int i = 0; i < projects.length(); i++) {
                        String categoryName = projects.getString(i);
                        // Projects and tags also start at 9000 and are written by ProjectDao and
                        // TagDao respectively.
                        Project Project = new Project(9000L + i, categoryName);
                        ProjectDao.add(workDatabase, Project);
                    }
                }

                //解析标签
                if (data.has("tag")) {
                    JSONArray tags = data.getJSONArray("tag");
                    for (int i = 0; i < tags.length(); i++) {
                        String categoryName = tags.getString(i);
                        Tag tag = new Tag(9000L + i, categoryName);
                        TagDao.add(workDatabase, tag);
                    }
                }
                workDatabase.setTransactionSuccessful();
            } finally {
                workDatabase.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether seeding succeeded or not.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
