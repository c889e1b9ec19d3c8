/*
 * Turns JSON response objects from the server into the app's data beans. Each single-object parser
 * looks for one named key and passes the nested object to that bean's JSONObject constructor,
 * returning null when the key is absent. The list parsers do the same for an array key, building
 * one bean per element in array order. parseUserData applies the same pattern to a "userData"
 * object holding up to nine optional arrays. All methods declare throws Exception, so any error
 * from org.json or a bean constructor reaches the caller, and no partial result is returned.
 */
package bravevex.lonicera.data.request;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.data.bean.Account;
import bravevex.lonicera.data.bean.Bill;
import bravevex.lonicera.data.bean.Book;
import bravevex.lonicera.data.bean.Budget;
import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.bean.Project;
import bravevex.lonicera.data.bean.Tag;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.bean.TransactionTag;
import bravevex.lonicera.data.bean.User;
import bravevex.lonicera.data.bean.UserData;
import bravevex.lonicera.versionupdate.AppVersion;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析工具箱
 *
 */
public class ParseUtils {

    /**
     * Null means the "user" key is absent; a present key whose value is not a JSON object makes
     * getJSONObject throw instead.
     */
    public static User parseUser(JSONObject jo) throws Exception {
        return !jo.has("user") ? null : new User(jo.getJSONObject("user"));
    }


    public static AppVersion parseAppVersion(JSONObject jo) throws Exception {
        return !jo.has("appVersion") ? null : new AppVersion(jo.getJSONObject("appVersion"));
    }


    public static Book parseBook(JSONObject jo) throws Exception {
        return !jo.has("book") ? null : new Book(jo.getJSONObject("book"));
    }

    public static Category parseCategory(JSONObject jo) throws Exception {
        return !jo.has("category") ? null : new Category(jo.getJSONObject("category"));
    }

    /**
     * Returns null when "categories" is missing but an empty list for an empty array, so callers
     * can tell the two apart; for example, {"categories":[{...},{...}]} yields two Category
     * objects in array order.
     */
    public static List<Category> parseCategories(JSONObject jo) throws Exception {
        if (!jo.has("categories")) {
            return null;
        }
        List<Category> categories = new ArrayList<Category>();
        JSONArray ja = jo.getJSONArray("categories");
        // An element that is not an object makes getJSONObject throw, and the list built so far is
        // discarded.
        for (int i = 0; i < ja.length(); i++) {
            categories.add(new Category(ja.getJSONObject(i)));
        }
        return categories;
    }

    public static Project parseProject(JSONObject jo) throws Exception {
        return !jo.has("project") ? null : new Project(jo.getJSONObject("project"));
    }

    /**
     * Same contract as parseCategories: null for a missing "projects" key, an empty list for an
     * empty array.
     */
    public static List<Project> parseProjects(JSONObject jo) throws Exception {
        if (!jo.has("projects")) {
            return null;
        }
        List<Project> projects = new ArrayList<>();
        JSONArray ja = jo.getJSONArray("projects");
        for (int i = 0; i < ja.length(); i++) {
            projects.add(new Project(ja.getJSONObject(i)));
        }
        return projects;
    }

    public static Bill parseBill(JSONObject jo) throws Exception {
        return !jo.has("bill") ? null : new Bill(jo.getJSONObject("bill"));
    }

    public static Account parseAccount(JSONObject jo) throws Exception {
        return !jo.has("account") ? null : new Account(jo.getJSONObject("account"));
    }

    /**
     * Null when "accounts" is missing; otherwise one Account per array element, in order.
     */
    public static List<Account> parseAccounts(JSONObject jo) throws Exception {
        if (!jo.has("accounts")) {
            return null;
        }
        List<Account> accounts = new ArrayList<Account>();
        JSONArray ja = jo.getJSONArray("accounts");
        for (int i = 0; i < ja.length(); i++) {
            accounts.add(new Account(ja.getJSONObject(i)));
        }
        return accounts;
    }

    public static Budget parseBudget(JSONObject jo) throws Exception {
        return !jo.has("budget") ? null : new Budget(jo.getJSONObject("budget"));
    }

    public static Transaction parseTransaction(JSONObject jo) throws Exception {
        return !jo.has("transaction") ? null : new Transaction(jo.getJSONObject("transaction"));
    }

    /**
     * Null when "transactions" is missing; any element that fails to parse aborts the whole list.
     */
    public static List<Transaction> parseTransactions(JSONObject jo) throws Exception {
        if (!jo.has("transactions")) {
            return null;
        }

        List<Transaction> transactions = new ArrayList<Transaction>();
        JSONArray ja = jo.getJSONArray("transactions");
        for (int i = 0; i < ja.length(); i++) {
            transactions.add(new Transaction(ja.getJSONObject(i)));
        }
        return transactions;
    }

    /**
     * Returns null only when "userData" is missing; an empty "userData" object still yields a new
     * UserData with no list field assigned.
     */
    public static UserData parseUserData(JSONObject jo) throws Exception {
        if (!jo.has("userData")) {
            return null;
        }
        JSONObject userJo = jo.getJSONObject("userData");

        UserData userData = new UserData();
        // Each list field is assigned only when its key is present, so an absent key leaves the
        // field at whatever UserData sets by default, while an empty array gives an empty list.
        // Example: {"books":[{...}],"tags":[]} fills books with one Book, sets tags to an empty
        // list and leaves the other seven fields untouched.
        if (userJo.has("books")) {
            userData.books = new ArrayList<Book>();
            JSONArray ja = userJo.getJSONArray("books");
            for (int i = 0; i < ja.length(); i++) {
                userData.books.add(new Book(ja.getJSONObject(i)));
            }
        }

        if (userJo.has("accounts")) {
            userData.accounts = new ArrayList<Account>();
            JSONArray ja = userJo.getJSONArray("accounts");
            for (int i = 0; i < ja.length(); i++) {
                userData.accounts.add(new Account(ja.getJSONObject(i)));
            }
        }

        if (userJo.has("transactions")) {
            userData.transactions = new ArrayList<Transaction>();
            JSONArray ja = userJo.getJSONArray("transactions");
            for (int i = 0; i < ja.length(); i++) {
                userData.transactions.add(new Transaction(ja.getJSONObject(i)));
            }
        }

        if (userJo.has("categories")) {
            userData.categories = new ArrayList<Category>();
            JSONArray ja = userJo.getJSONArray("categories");
            for (int i = 0; i < ja.length(); i++) {
                userData.categories.add(new Category(ja.getJSONObject(i)));
            }
        }

        if (userJo.has("tags")) {
            userData.tags = new ArrayList<Tag>();
            JSONArray ja = userJo.getJSONArray("tags");
            for (int i = 0; i < ja.length(); i++) {
                userData.tags.add(new Tag(ja.getJSONObject(i)));
            }
        }

        // Entries are parsed independently of the tags list above; no cross-reference between them
        // is checked here.
        if (userJo.has("transactionTags")) {
            userData.transactionTags = new ArrayList<TransactionTag>();
            JSONArray ja = userJo.getJSONArray("transactionTags");
            for (int i = 0; i < ja.length(); i++) {
                userData.transactionTags.add(new TransactionTag(ja.getJSONObject(i)));
            }
        }

        if (userJo.has("budgets")) {
            userData.budgets = new ArrayList<Budget>();
            JSONArray ja = userJo.getJSONArray("budgets");
            for (int i = 0; i < ja.length(); i++) {
                userData.budgets.add(new Budget(ja.getJSONObject(i)));
            }
        }

        if (userJo.has("bills")) {
            userData.bills = new ArrayList<Bill>();
            JSONArray ja = userJo.getJSONArray("bills");
            for (int i = 0; i < ja.length(); i++) {
                userData.bills.add(new Bill(ja.getJSONObject(i)));
            }
        }

        if (userJo.has("projects")) {
            userData.projects = new ArrayList<Project>();
            JSONArray ja = userJo.getJSONArray("projects");
            for (int i = 0; i < ja.length(); i++) {
                userData.projects.add(new Project(ja.getJSONObject(i)));
            }
        }

        // A failure in any section throws before this return, so no half-filled UserData reaches
        // the caller.
        return userData;
    }

}
