/*
 * Holds one income, expense or transfer record. Stored fields (ids, amount, currency codes and
 * rates, posting time, location, note) sit beside n-prefixed display fields and account types,
 * which the JSON constructor leaves unset. The JSON constructor fills the stored fields and an
 * optional tag list. search matches a keyword against the display text, the amount and the posting
 * time, while getPrimaryName and getSecondaryName pick list labels by fallback order. equals
 * compares nearly every scalar field while hashCode folds only id, and search reuses one Calendar
 * held per instance.
 */
package bravevex.lonicera.bean;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收支记录
 *
 */
public class Transaction implements Serializable, Cloneable {

    /**
     * Fixed explicitly so Java serialization does not derive a version id from the shape of the
     * class.
     */
    private static final long serialVersionUID = 1860786886095591903L;

    public Transaction() {
    }

    /**
     * Reads every stored field by key, so any missing key makes the getters throw JSONException,
     * and an unknown type code throws IllegalArgumentException from TransactionType.valueOf. The
     * JSON key merchant feeds nMerchant. merchantId, the n-prefixed display fields and the account
     * types are not read here.
     */
    public Transaction(JSONObject jo) throws JSONException {
        this.id = jo.getLong("id");
        this.type = TransactionType.valueOf(jo.getInt("type"));
        this.accountId = jo.getLong("accountId");
        this.outAccountId = jo.getLong("outAccountId");
        this.inAccountId = jo.getLong("inAccountId");
        this.amount = jo.getDouble("amount");
        this.currencyCode = jo.getString("currencyCode");
        this.baseCurrencyCode = jo.getString("baseCurrencyCode");
        this.baseRate = jo.getDouble("baseRate");
        this.accountCurrencyCode = jo.getString("accountCurrencyCode");
        this.accountRate = jo.getDouble("accountRate");
        this.outCurrencyCode = jo.getString("outCurrencyCode");
        this.outRate = jo.getDouble("outRate");
        this.inCurrencyCode = jo.getString("inCurrencyCode");
        this.inRate = jo.getDouble("inRate");
        this.categoryId = jo.getLong("categoryId");
        this.projectId = jo.getLong("projectId");
        this.nMerchant = jo.getString("merchant");
        this.datePosted = jo.getInt("datePosted");
        this.createTime = jo.getInt("createTime");
        this.latitude = jo.getDouble("latitude");
        this.longitude = jo.getDouble("longitude");
        this.address = jo.getString("address");
        this.note = jo.getString("note");
        // Tags are optional: without a tags key mTags stays null rather than becoming an empty
        // list.
        if (jo.has("tags")) {
            List<Tag> tagList = new ArrayList<Tag>();
            JSONArray tagsJsonArray = jo.getJSONArray("tags");
            // Each array element must be an object, as getJSONObject throws otherwise, and tags
            // keep their array order.
            for (int i = 0; i < tagsJsonArray.length(); i++) {
                Tag tag = new Tag(tagsJsonArray.getJSONObject(i));
                tagList.add(tag);
            }
            this.mTags = tagList;
        }
    }

    public long id;
    /**
     * 类型，0-公共收支，1-支出，2-收入，3-转账
     */
    public TransactionType type;
    /**
     * 账户ID，0表示无
     */
    public long accountId;
    /**
     * 转出账户ID，0表示无，只于转账类型有关，其他类型为0
     */
    public long outAccountId;
    /**
     * 转入账户ID，0表示无，只于转账类型有关，其他类型为0
     */
    public long inAccountId;
    /**
     * 原始金额
     */
    public double amount;
    /**
     * 货币码
     */
    public String currencyCode;
    /**
     * 基准货币码
     */
    public String baseCurrencyCode;
    /**
     * 货币对基准货币汇率
     */
    public double baseRate;
    /**
     * 账户货币码
     */
    public String accountCurrencyCode;
    /**
     * 货币对账户货币汇率
     */
    public double accountRate;
    /**
     * 转出账户货币码
     */
    public String outCurrencyCode;
    /**
     * 货币对转出账户货币汇率
     */
    public double outRate;
    /**
     * 转入账户货币码
     */
    public String inCurrencyCode;
    /**
     * 货币对转入账户货币汇率
     */
    public double inRate;
    /**
     * 分类ID，0表示无
     */
    public long categoryId;
    /**
     * 项目ID，0表示无
     */
    public long projectId;
    /**
     * 商家名
     */
    public String nMerchant;
    /**
     * Compared in equals but not filled by the JSON constructor.
     */
    public long merchantId;

    /**
     * UTC UNIX时间戳（单位：秒）
     */
    public int datePosted;
    /**
     * 创建时间
     */
    public int createTime;
    /**
     * 纬度
     */
    public double latitude;
    /**
     * 经度
     */
    public double longitude;
    /**
     * 地址
     */
    public String address;
    /**
     * 备注
     */
    public String note;

    /**
     * 本地化，转出金额
     */
    public double nOutAmount;
    /**
     * 本地化，转入金额
     */
    public double nInAmount;
    /**
     * 本地化，基准金额
     */
    public double nBaseAmount;
    /**
     * 本地化，账户金额
     */
    public double nAccountAmount;
    /**
     * 标签列表
     */
    public List<Tag> mTags;
    /**
     * Names resolved for the account, category and project ids; search and getSecondaryName read
     * them.
     */
    public String nOutAccountName;
    public String nInAccountName;
    public String nAccountName;
    public String nCategoryName;
    public String nProjectName;
    /**
     * Date parts of the record; search compares an integer keyword with nYear, nDay and nMonth +
     * 1, so a stored nMonth of 0 matches keyword 1.
     */
    public int nYear;
    public int nMonth;
    public int nDay;
    /**
     * 父分类ID
     */
    public long nParentCategoryId;
    /**
     * 父分类名
     */
    public String nParentCategoryName;

    /**
     * 交易的账户类型,{@link #accountId}对应
     */
    public AccountType mAccountType;
    /**
     * 交易的转出账户类型,{@link #outAccountId}对应
     */
    public AccountType mOutAccountType;
    /**
     * 交易的转入账户类型,{@link #inAccountId}对应
     */
    public AccountType mInAccountType;
    /**
     * 是否已隐藏
     */
    public boolean nIsHidden;
    /**
     * 评分
     */
    public int mScore;

    /**
     * Reused by every search call on this object to split datePosted into hour and minute, in the
     * default time zone that Calendar.getInstance picks.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * 是否能根据关键字搜索出来
     */
    public boolean search(String keyword) {
        boolean result = false;

        // Text fields are tried first and any hit ends the check, so a numeric keyword found in,
        // say, the note never reaches the amount or time comparisons.
        if (StringUtils.containsIgnoreCase(nProjectName, keyword)
                || StringUtils.containsIgnoreCase(nCategoryName, keyword)
                || StringUtils.containsIgnoreCase(note, keyword)
                || StringUtils.containsIgnoreCase(nMerchant, keyword)
                || StringUtils.containsIgnoreCase(address, keyword)
                || StringUtils.containsIgnoreCase(nParentCategoryName, keyword)
                || StringUtils.containsIgnoreCase(nAccountName, keyword)
                || StringUtils.containsIgnoreCase(currencyCode, keyword)
                ) {
            result = true;
        } else if (StringUtils.isNumber(keyword)) {
            // The amount is compared as Java's double text, so amount 100 becomes "100.0" and the
            // keywords "100", "1" and "0.0" all match.
            if (StringUtils.containsIgnoreCase(String.valueOf(this.amount), keyword)) {
                result = true;
            } else if (StringUtils.isInt(keyword)) {
                // An integer keyword is matched against minute, 24-hour hour, day, month and year
                // at once: for a record posted at 09:30, both 9 and 30 match.
                int intKeyword = Integer.valueOf(keyword);
                // datePosted holds seconds. Multiplying by 1000L widens to long first, because the
                // millisecond value of a current timestamp exceeds the int range.
                calendar.setTimeInMillis(datePosted * 1000L);
                int minute = calendar.get(Calendar.MINUTE);
                int hour_of_day = calendar.get(Calendar.HOUR_OF_DAY);
                if (intKeyword == minute || intKeyword == hour_of_day || intKeyword == nDay || intKeyword == nMonth + 1 || intKeyword == nYear) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 格式化要显示的金额
     *
     * @param showSignal 为true时显示为负数
     */
    public String getDisplayAmount(BaseActivity context, int decimalCount, boolean showSignal) {
        // showSignal forces a negative sign whatever the stored sign, so 25 and -25 both format as
        // -25. Without it the stored sign is kept.
        double amount = this.amount;
        if (showSignal) {
            amount = -Math.abs(amount);
        }
        // The symbol comes from this record's own currencyCode, not from the account or base
        // currency.
        return FormatUtils
                .formatCurrency(context, amount, decimalCount, 10,
                        Currencies.getCurrency(context, this.currencyCode).symbol);
    }

    public String getPrimaryName(Context context) {
        String result = null;
        // The category name is used only when a category is set (id above 0) and its name has been
        // resolved; otherwise the localized no-category text is returned.
        if (categoryId > 0 && !TextUtils.isEmpty(nCategoryName)) {
            result = nCategoryName;
        } else {
            result = context.getResources().getString(R.string.app_no_category);
        }
        return result;
    }

    public String getSecondaryName(Context context) {
        String result = null;
        // Labels fall back in fixed order: transfer accounts, note, project, merchant, type name.
        // Any non-null type stops at the type name, so the account-and-time and cash-and-time
        // labels appear only when type is null. A PUBLIC record with no note, project or merchant
        // reaches TransactionType.getName, which throws UnsupportedOperationException.
        if (type == TransactionType.TRANSFER) {
            // Transfers ignore note and project; out account Wallet and in account Card give
            // "Wallet → Card".
            result = nOutAccountName + " → " + nInAccountName;
        } else if (!TextUtils.isEmpty(note)) {
            result = note;
        } else if (!TextUtils.isEmpty(nProjectName)) {
            result = nProjectName;
        } else if (!TextUtils.isEmpty(nMerchant)) {
            result = nMerchant;
        } else if (type != null) {
            result = type.getName(context);
        } else if (!TextUtils.isEmpty(nAccountName)) {
            result = nAccountName + " " + FormatUtils.formatHourMinute(datePosted * 1000L);
        } else {
            result = context.getString(R.string.app_cash) + " " + FormatUtils.formatHourMinute(datePosted * 1000L);
        }
        return result;
    }

    /**
     * Compares every stored and display field except mTags, the three account types, mScore and
     * the Calendar. Strings go through equalsNullSafe and doubles through doubleToLongBits, so two
     * NaN values count as equal while 0.0 and -0.0 do not.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Transaction other = (Transaction) obj;
        if (!StringUtils.equalsNullSafe(accountCurrencyCode, other.accountCurrencyCode))
            return false;
        if (accountId != other.accountId)
            return false;
        if (Double.doubleToLongBits(accountRate) != Double.doubleToLongBits(other.accountRate))
            return false;
        if (!StringUtils.equalsNullSafe(address, other.address))
            return false;
        if (Double.doubleToLongBits(amount) != Double.doubleToLongBits(other.amount))
            return false;
        if (!StringUtils.equalsNullSafe(baseCurrencyCode, other.baseCurrencyCode))
            return false;
        if (Double.doubleToLongBits(baseRate) != Double.doubleToLongBits(other.baseRate))
            return false;
        if (categoryId != other.categoryId)
            return false;
        if (createTime != other.createTime)
            return false;
        if (!StringUtils.equalsNullSafe(currencyCode, other.currencyCode))
            return false;
        if (datePosted != other.datePosted)
            return false;
        if (id != other.id)
            return false;
        if (inAccountId != other.inAccountId)
            return false;
        if (!StringUtils.equalsNullSafe(inCurrencyCode, other.inCurrencyCode))
            return false;
        if (Double.doubleToLongBits(inRate) != Double.doubleToLongBits(other.inRate))
            return false;
        if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(other.latitude))
            return false;
        if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(other.longitude))
            return false;
        if (merchantId != other.merchantId)
            return false;
        if (Double.doubleToLongBits(nAccountAmount) != Double.doubleToLongBits(other.nAccountAmount))
            return false;
        if (!StringUtils.equalsNullSafe(nAccountName, other.nAccountName))
            return false;
        if (Double.doubleToLongBits(nBaseAmount) != Double.doubleToLongBits(other.nBaseAmount))
            return false;
        if (!StringUtils.equalsNullSafe(nCategoryName, other.nCategoryName))
            return false;
        if (nDay != other.nDay)
            return false;
        if (!StringUtils.equalsNullSafe(nInAccountName, other.nInAccountName))
            return false;
        if (Double.doubleToLongBits(nInAmount) != Double.doubleToLongBits(other.nInAmount))
            return false;
        if (nIsHidden != other.nIsHidden)
            return false;
        if (!StringUtils.equalsNullSafe(nMerchant, other.nMerchant))
            return false;
        if (nMonth != other.nMonth)
            return false;
        if (!StringUtils.equalsNullSafe(nOutAccountName, other.nOutAccountName))
            return false;
        if (Double.doubleToLongBits(nOutAmount) != Double.doubleToLongBits(other.nOutAmount))
            return false;
        if (nParentCategoryId != other.nParentCategoryId)
            return false;
        if (!StringUtils.equalsNullSafe(nParentCategoryName, other.nParentCategoryName))
            return false;
        if (!StringUtils.equalsNullSafe(nProjectName, other.nProjectName))
            return false;
        if (nYear != other.nYear)
            return false;
        if (!StringUtils.equalsNullSafe(note, other.note))
            return false;
        if (outAccountId != other.outAccountId)
            return false;
        if (!StringUtils.equalsNullSafe(outCurrencyCode, other.outCurrencyCode))
            return false;
        if (Double.doubleToLongBits(outRate) != Double.doubleToLongBits(other.outRate))
            return false;
        if (projectId != other.projectId)
            return false;
        if (type != other.type)
            return false;
        return true;
    }

    /**
     * Uses id only, folding its high 32 bits into the low ones: id 0x100000002 gives 1 ^ 2 = 3.
     * Records equal under equals share id, so they also share this hash.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares mTags and the Calendar with the
     * original, and a change to the list through one copy shows in the other.
     */
    @Override
    public Transaction clone() throws CloneNotSupportedException {
        return (Transaction) super.clone();
    }

}
