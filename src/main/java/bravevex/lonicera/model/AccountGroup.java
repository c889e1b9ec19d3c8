/*
 * Identifies which accounts a report covers: net assets, assets, debt, all accounts of one account
 * type, or one single account. A group round-trips through JSON. toString writes the type code,
 * the optional account type and the account id. The JSON constructor reads them back and looks the
 * account name up again in the database, because the name is never written. Equality and hashing
 * use type, accountKind and accountId, never the name.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import bravevex.lonicera.bean.AccountType;

/**
 * 账户组
 *
 */
public class AccountGroup extends AccountBase implements Serializable {

    // 账户组标识
    public final AccountGroupType type;

    // 特定账户的编号
    public final long accountId;

    /**
     * Set by the Account and AccountType constructors or read from JSON, and null for the other
     * group types. getDisplayName dereferences it for SOME_TYPE.
     */
    public final AccountType accountKind;

    // 特定账户的名字
    public final String accountName;

    /**
     * Copies the account's name at construction, so a later rename shows only once the group is
     * rebuilt from JSON.
     */
    public AccountGroup(Account account) {
        this(AccountGroupType.SOME_ACCOUNT, account.accountType, account.id, account.name);
    }
    
    /**
     * Leaves the id at -1 and the kind and name null.
     */
    public AccountGroup(AccountGroupType type) {
        this(type, null, -1, null);
    }

    private AccountGroup(AccountGroupType type, AccountType accountKind, long accountId, String accountName) {
        this.type = type;
        this.accountKind = accountKind;
        this.accountId = accountId;
        this.accountName = accountName;
    }

    public AccountGroup(AccountType accountKind) {
        this(AccountGroupType.SOME_TYPE, accountKind, -1, null);
    }

    public AccountGroup(JSONObject jsonObject) throws JSONException {
        this.type = AccountGroupType.fromCode(jsonObject.getInt("groupType"));
        // accountType and accountId are optional keys; missing values become null and -1.
        int accountTypeValue = jsonObject.optInt("accountType", -1);
        if (accountTypeValue != -1) {
            this.accountKind = AccountType.valueOf(accountTypeValue);
        } else {
            this.accountKind = null;
        }

        this.accountId = jsonObject.optLong("accountId", -1);
        String accountName = null;
        // Only a positive id triggers a lookup. An account that is not found leaves the name null,
        // and getDisplayName then returns null for a single-account group.
        if (this.accountId > 0) {
            Account account = AccountDao.findById(LoniceraApplication.getInstance().getDatabase(), this.accountId);
            if (account != null) {
                accountName = account.name;
            }
        }
        this.accountName = accountName;
    }

    /**
     * Returns null, not an empty array text, for a null or empty list.
     */
    public static String toJsonString(List<AccountGroup> groupList) {
        if (groupList == null || groupList.isEmpty()) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < groupList.size(); i++) {
            AccountGroup g = groupList.get(i);
            // Each group goes in through its toString JSON text, which fromJsonString reads back
            // with getString and parses as an object.
            jsonArray.put(g);
        }
        return jsonArray.toString();
    }

    /**
     * Empty input returns null. Any JSONException discards the whole list and also returns null.
     */
    public static List<AccountGroup> fromJsonString(String jsonArrayString) {
        if (TextUtils.isEmpty(jsonArrayString)) {
            return null;
        }
        List<AccountGroup> groupList = null;
        try {
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            groupList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
                groupList.add(new AccountGroup(jsonObject));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return groupList;
    }

    @Override
    public boolean isSpecific() {
        return this.type == AccountGroupType.SOME_ACCOUNT;
    }

    @Override
    public String getDisplayName(Context context) {
        if (type == AccountGroupType.SOME_ACCOUNT) {
            return this.accountName;
        } else if (type == AccountGroupType.SOME_TYPE) {
            return this.accountKind.getName(context);
        } else {
            return this.type.getName(context);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AccountGroup that = (AccountGroup) o;
        // accountName is left out, so groups rebuilt from JSON compare equal to the originals;
        // hashCode uses the same three fields.
        return accountId == that.accountId && type == that.type && accountKind == that.accountKind;
    }

    @Override
    public int hashCode() {
        return CommonUtils.hash(type, accountKind, accountId);
    }

    @Override
    public String toString() {
        try {
            JSONObject jsonObject = new JSONObject();
            // These keys must match the ones read by the JSON constructor.
            jsonObject.put("groupType", this.type.code);
            if (this.accountKind != null) {
                jsonObject.put("accountType", this.accountKind.nativeInt);
            }
            jsonObject.put("accountId", this.accountId);
            return jsonObject.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
