/*
 * Holds one account's stored fields plus display-only statistics, and converts the stored fields
 * to and from JSON. The JSON constructor reads exactly the keys that toJSONObject writes. Type and
 * visibility travel as their nativeInt codes and are turned back through their valueOf(int)
 * methods. The n-prefixed fields are neither read nor written. Equality and hash code depend on id
 * alone, so two instances with the same id act as the same account in sets and maps, whatever
 * their other fields hold.
 */
package bravevex.lonicera.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户
 *
 */
public class Account implements Serializable {
    private static final long serialVersionUID = 8166901030221556805L;
    public long id;
    public String name;
    public AccountType type;
    public int createTime;//创建时间
    public int balanceTime;//更新余额的时间
    public int updateTime;//更新信息的时间
    public int accessTime;//访问时间
    public boolean isHidden;//是否已隐藏
    public double balance;
    public String currencyCode;
    /**
     * The no-argument constructor keeps this default; the other two constructors replace it.
     */
    public Visibility visibility = Visibility.VISIBLE;

    //以下字段，不持久化
    public int nNumTransactions;//记录数
    public int nNumForeignTransactions;//外币记录数
    public double nBaseRealBalance;//折合为本币的实际余额
    public double nRealBalance;//实际余额，以账户本身的币种来衡量
    public double nFlowin;//流入金额
    public double nFlowout;//流出金额

    public Account() {

    }

    public Account(long id, String name, AccountType type, double balance, Visibility visibility, String currencyCode) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.balance = balance;
        // Times are whole seconds since the epoch, cast to int. All four timestamps start equal to
        // the creation instant.
        this.createTime = (int) (System.currentTimeMillis() / 1000L);
        this.updateTime = this.createTime;
        this.balanceTime = this.createTime;
        this.accessTime = this.createTime;
        this.visibility = visibility;
        this.currencyCode = currencyCode;
    }


    public Account(JSONObject json) throws JSONException {
        this.id = json.getLong("id");
        this.name = json.getString("name");
        // A missing key throws JSONException. A type or visibility code outside the known range
        // throws IllegalArgumentException from the enum's valueOf(int).
        this.type = AccountType.valueOf(json.getInt("type"));
        this.createTime = json.getInt("createTime");
        this.balanceTime = json.getInt("balanceTime");
        this.updateTime = json.getInt("updateTime");
        this.accessTime = json.getInt("accessTime");
        this.isHidden = json.getBoolean("isHidden");
        this.balance = json.getDouble("balance");
        this.currencyCode = json.getString("currencyCode");
        this.visibility = Visibility.valueOf(json.getInt("visibility"));

    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.id);
        json.put("name", this.name);
        // Type and visibility must be set before this call, because their codes are read straight
        // from the enum values.
        json.put("type", this.type.nativeInt);
        json.put("createTime", this.createTime);
        json.put("balanceTime", this.balanceTime);
        json.put("updateTime", this.updateTime);
        json.put("accessTime", this.accessTime);
        json.put("isHidden", this.isHidden);
        json.put("balance", this.balance);
        json.put("currencyCode", this.currencyCode);
        json.put("visibility", this.visibility.nativeInt);
        return json;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XOR-ing its high and low halves. For example, id 5
        // gives 31 * 1 + 5 = 36.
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
        // Only id is compared, to match hashCode. Accounts that differ only in name or balance are
        // therefore equal.
        if (id != other.id)
            return false;
        return true;
    }

}
