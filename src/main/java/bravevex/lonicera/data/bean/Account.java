/*
 * Holds one account record whose FromServer fields round-trip through JSON via the JSONObject
 * constructor and toJSONObject. Type and visibility travel as their nativeInt codes and are
 * decoded with the enums' int-based valueOf. The n-prefixed counts and balances are never read or
 * written by either JSON path. Equality and hashing depend only on id, so two instances with the
 * same id but different names or balances are equal in sets and maps.
 */
package bravevex.lonicera.data.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Account implements Serializable {
    private static final long serialVersionUID = 8166901030221556805L;

    @FromServer
    public long id;
    @FromServer
    public String name;
    @FromServer
    public AccountType type;
    @FromServer
    public int createTime;
    @FromServer
    public int balanceTime;
    @FromServer
    public int updateTime;
    @FromServer
    public int accessTime;

    @FromServer
    public boolean isHidden;
    @FromServer
    public double balance;
    @FromServer
    public String currencyCode;
    /**
     * Defaults to VISIBLE for the no-argument constructor; the JSON constructor always overwrites
     * it from the required visibility key.
     */
    @FromServer
    public Visibility visibility = Visibility.VISIBLE;

    public int nNumTransactions;

    public int nNumForeignTransactions;

    public double nBaseRealBalance;

    public double nRealBalance;

    public double nFlowin;
    public double nFlowout;

    public Account() {

    }

    /**
     * Each key is required, and a missing or mistyped one throws JSONException. A type code
     * outside 1 to 8 throws IllegalArgumentException from AccountType.valueOf.
     */
    public Account(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getLong("id");
        this.name = jsonObject.getString("name");
        this.type = AccountType.valueOf(jsonObject.getInt("type"));
        this.createTime = jsonObject.getInt("createTime");
        this.balanceTime = jsonObject.getInt("balanceTime");
        this.updateTime = jsonObject.getInt("updateTime");
        this.accessTime = jsonObject.getInt("accessTime");
        this.isHidden = jsonObject.getBoolean("isHidden");
        this.balance = jsonObject.getDouble("balance");
        this.currencyCode = jsonObject.getString("currencyCode");
        this.visibility = Visibility.valueOf(jsonObject.getInt("visibility"));
    }

    /**
     * Writes the same eleven keys the JSON constructor reads, so the output can be fed back into
     * it. Type and visibility must be non-null here, or reading nativeInt throws
     * NullPointerException.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        jsonObject.put("type", type.nativeInt);
        jsonObject.put("createTime", createTime);
        jsonObject.put("balanceTime", balanceTime);
        jsonObject.put("updateTime", updateTime);
        jsonObject.put("accessTime", accessTime);
        jsonObject.put("isHidden", isHidden);
        jsonObject.put("balance", balance);
        jsonObject.put("currencyCode", currencyCode);
        jsonObject.put("visibility", visibility.nativeInt);
        return jsonObject;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into 32 bits by XORing its high and low halves; e.g. id 5 gives
        // 31*1+5 = 36.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Account other = (Account) obj;
        if (id != other.id)
            return false;
        return true;
    }

}
