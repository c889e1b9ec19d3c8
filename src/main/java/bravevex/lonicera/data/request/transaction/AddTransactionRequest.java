/*
 * Sends one new transaction as form parameters, with each setter adding one parameter, and on
 * success stores the server's transaction locally and starts a sync. Numbers are sent in their
 * Java string forms and tags as a JSON array string. Nothing in the class checks which combination
 * of setters was called.
 */
package bravevex.lonicera.data.request.transaction;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.Tag;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.db.TransactionDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.request.ParseUtils;
import bravevex.lonicera.data.sync.NativeSynchronizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易添加请求
 */
public class AddTransactionRequest extends AuthorizeRequest<Transaction> {

    private Context context;
    private SQLiteDatabase database;

    /**
     * The context and database are kept for createFrom, which writes and syncs through them once
     * the response arrives.
     */
    public AddTransactionRequest(Context context, SQLiteDatabase database) {
        super();
        this.context = context;
        this.database = database;
    }

    public void setType(TransactionType type) {
        // The type is sent as its nativeInt, not as the enum name.
        addParam("type", String.valueOf(type.nativeInt));
    }

    public void setAccountId(long id) {
        addParam("accountId", String.valueOf(id));
    }

    public void setOutAccountId(long id) {
        addParam("outAccountId", String.valueOf(id));
    }

    public void setInAccountId(long id) {
        addParam("inAccountId", String.valueOf(id));
    }

    public void setCurrencyCode(String code) {
        addParam("currencyCode", code);
    }

    public void setAmount(double amount) {
        // String.valueOf(double) always keeps a decimal point and uses exponent form from 10^7 up,
        // so 12.5 gives "12.5" and 10000000.0 gives "1.0E7".
        addParam("amount", String.valueOf(amount));
    }

    public void setBaseCurrencyCode(String baseCurrencyCode) {
        addParam("baseCurrencyCode", baseCurrencyCode);
    }

    public void setBaseRate(double baseRate) {
        // Rates use the same double formatting as the amount, so a rate of 1 is sent as "1.0".
        addParam("baseRate", String.valueOf(baseRate));
    }

    public void setAccountCurrencyCode(String accountCurrencyCode) {
        addParam("accountCurrencyCode", accountCurrencyCode);
    }

    public void setAccountRate(double accountRate) {
        addParam("accountRate", String.valueOf(accountRate));
    }

    public void setOutCurrencyCode(String outCurrencyCode) {
        addParam("outCurrencyCode", outCurrencyCode);
    }

    public void setOutRate(double outRate) {
        addParam("outRate", String.valueOf(outRate));
    }

    public void setInCurrencyCode(String inCurrencyCode) {
        addParam("inCurrencyCode", inCurrencyCode);
    }

    public void setInRate(double inRate) {
        addParam("inRate", String.valueOf(inRate));
    }

    public void setCategoryId(long categoryId) {
        addParam("categoryId", String.valueOf(categoryId));
    }

    public void setProjectId(long projectId) {
        addParam("projectId", String.valueOf(projectId));
    }

    public void setMerchant(String merchant) {
        addParam("merchant", merchant);
    }

    public void setAddress(String address) {
        addParam("address", address);
    }

    public void setDatePosted(int datePosted) {
        // The int is sent as its plain decimal string.
        addParam("datePosted", String.valueOf(datePosted));
    }

    public void setLatitude(double latitude) {
        // Latitude and longitude use the same double formatting as the amount.
        addParam("latitude", String.valueOf(latitude));
    }

    public void setLongitude(double longitude) {
        addParam("longitude", String.valueOf(longitude));
    }

    public void setTags(List<Tag> tags) {
        // A null or empty list still adds the tags parameter, with an empty string as its value.
        addParam("tags", getTagsJson(tags));
    }

    public void setNote(String note) {
        addParam("note", note);
    }

    /**
     * Only RC_OK with a JSON object body stores the parsed transaction and syncs. Anything else
     * returns null with no local change.
     */
    @Override
    public Transaction createFrom(int code, Object obj) throws Exception {
        if (code != ResultCode.RC_OK || obj == null || !(obj instanceof JSONObject)) {
            return null;
        }

        Transaction transaction = ParseUtils.parseTransaction((JSONObject) obj);
        if (transaction != null) {
            // This is a plain add. Unlike the project requests, no delete by id runs first.
            TransactionDao.add(database, transaction);
            // Sync runs only after a parsed transaction was written, so a null parse leaves both
            // the database and sync untouched.
            NativeSynchronizer.sync(context, database);
        }

        return transaction;
    }

    @Override
    public String getPath() {
        return "/transaction/add";
    }

    private String getTagsJson(List<Tag> tags) {
        if (tags == null || tags.isEmpty()) {
            // Returns an empty string, not "[]", when there are no tags.
            return "";
        }
        JSONArray tagArray = new JSONArray();
        for (int i = 0; i < tags.size(); i++) {
            try {
                tagArray.put(tags.get(i).toJsonObject());
            } catch (JSONException e) {
                // A tag that fails to convert is logged and left out, so the array may be shorter
                // than the list.
                e.printStackTrace();
            }
        }
        return tagArray.toString();
    }
}
