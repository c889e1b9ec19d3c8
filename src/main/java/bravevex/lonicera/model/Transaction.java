/*
 * Holds one ledger record: its type and subtype, account and currency data, category, project,
 * place and note, plus display fields filled in from elsewhere. An instance is either built empty
 * and filled field by field, or read from a JSONObject whose keys are all required except tags.
 * Display helpers turn these fields into text and colours through the Context's resources, and use
 * TransactionType and TransactionSubtype to choose a case. For investment trades, quantity, price
 * and amount are kept in step only through their setters. Equality compares most scalar and string
 * fields, the hash uses id alone, and copy is shallow.
 */
package bravevex.lonicera.model;

import bravevex.lonicera.util.DecimalUtils;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bravevex.lonicera.R;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.StringUtils;

/**
 * 交易记录
 */
public class Transaction implements Serializable, Cloneable {
    /**
     * Compared in equals and the only input to hashCode, so it must not change while the instance
     * sits in a hash-based collection.
     */
    public long id;
    /**
     * Read from the JSON code through TransactionType.fromCode; getTypeColor, getDefaultColor and
     * getAccountsDescription branch on it, and a null or PUBLIC value takes their fallback branch.
     */
    public TransactionType type;

    /**
     * 交易账户
     */
    public long accountId;

    /**
     * 转出账户
     */
    public long outAccountId;
    /**
     * 转入账户
     */
    public long inAccountId;

    /**
     * 交易金额（单位为交易币种）
     */
    public double amount;

    /**
     * 交易币种
     */
    public String currencyCode;

    /**
     * 记账币种
     */
    public String baseCurrencyCode;

    /**
     * 账户币种对记账币种的汇率
     */
    public double baseRate;

    /**
     * 账户本币币种
     */
    public String accountCurrencyCode;

    /**
     * 交易币种对账户本币币种的汇率，兑换率
     */
    public double accountRate;

    /**
     * 转出币种
     */
    public String outCurrencyCode;

    /**
     * 转出币种的汇率
     */
    public double outRate;

    /**
     * 转入币种
     */
    public String inCurrencyCode;

    /**
     * 转入币种的汇率
     */
    public double inRate;

    /**
     * 分类id
     */
    public long categoryId;

    /**
     * 项目预算id
     */
    public long projectId;

    /**
     * 商家
     */
    public String merchantName;

    /**
     * 记账日期
     */
    public int datePosted;

    /**
     * 创建时间
     */
    public int createTime;

    /**
     * 纬度,经度
     */
    public double latitude, longitude;

    /**
     * 地址或位置描述
     */
    public String address;

    /**
     * 备注
     */
    public String note;

    /**
     * 关联交易id
     */
    public long relatedId = -1;

    /**
     * 交易图片
     */
    public ArrayList<String> imagePaths;

    /**
     * 分类标签
     */
    public List<Category> labels;

    /**
     * 是否被选中
     */
    public boolean checked = false;

    /**
     * 从账单图片识别出这笔交易时的原文和图片路径，不保存到数据库
     */
    public String rawText;
    /**
     * Like rawText, this is left out of equals, so two records that differ only here compare
     * equal.
     */
    public String imagePath;

    /**
     * 交易子类型
     *
     * @see TransactionSubtype
     */
    public TransactionSubtype subtype = TransactionSubtype.NONE;

    /**
     * 债务id
     */
    public long debtId = -1;

    /**
     * 借贷id
     */
    public long lendingId = -1;

    /**
     * 分期id
     */
    public long installmentId = -1;

    /**
     * 分组id
     */
    public long groupId;

    /**
     * 是否包括在报表统计中
     */
    public boolean included = true;

    /**
     * 记账币种的转入金额
     */
    public double inAmountBase;

    /**
     * 记账币种转出金额
     */
    public double outAmountBase;

    /**
     * 汇总摘要
     */
    public String summary;

    /**
     * 账户本币的交易金额
     */
    public double accountAmount;

    /**
     * 记账币种的交易金额
     */
    public double baseAmount;

    /**
     * 分类名称
     */
    public String categoryName;

    /**
     * 父分类名称
     *
     * @see #categoryName
     */
    public String parentCategoryName;

    /**
     * 项目预算名称
     */
    public String projectName;

    /**
     * 标签
     */
    public ArrayList<Category2> tags;

    /**
     * 排序值
     */
    public int sortWeight;

    /**
     * 排序索引
     */
    public int orderIndex;

    /**
     * 流水所属的账户
     */
    public Account account;

    /**
     * 转出流水归属的账户
     */
    public Account outAccount;

    /**
     * 转入流水归属的账户
     */
    public Account inAccount;

    /**
     * 转出账户名称
     */
    public String outAccountName;

    /**
     * 转入账户名称
     */
    public String inAccountName;

    /**
     * 一级标签
     */
    public Category label;

    /**
     * 项目
     */
    public Project project;

    /**
     * 预算
     */
    public Blender budget;

    /**
     * 报销
     */
    public Transfer reimbursement;

    /**
     * 报销金额
     */
    public Double rewardAmount;

    public int colorIndex;

    public int priority;
    /**
     * 商家
     */
    public Merchant merchant;
    public int repeatIndex;
    public int syncStatus;
    public int status;
    public int count;
    /**
     * Defaults to true and is not part of equals.
     */
    public boolean visible = true;

    /**
     * 手续费
     */
    public double feeAmount;
    /**
     * 优惠金额
     */
    public double discountAmount;
    /**
     * 税费
     */
    public double taxAmount;

    /**
     * Not compared in equals, and copy shares this same linked instance rather than copying it.
     */
    public Transaction linkedTransaction;
    /**
     * 对账状态
     */
    public int reconcileStatus;

    public boolean deleted;
    public long modifiedTime;
    public boolean extraFlag;

    /**
     * Starts empty rather than null; getDisplayText returns it only for reimbursement-related
     * subtypes.
     */
    public String title = "";
    public String subtitle = "";

    //借还款名称（nRepaymentName）
    public String repaymentName;
    //往来对象名称（nBlenderName）
    public String blenderName;
    //标签名称，以逗号分隔
    public String tagNames;

    /**
     * 投资和存款交易的种类，普通交易为 null
     */
    public TradeType tradeType;
    /**
     * 手续费和费率(投资交易)
     */
    public double fee;
    public double feeRate;
    /**
     * 取款时的利息
     */
    public double interest;
    /**
     * 成交数量和单价(投资交易)
     */
    private double quantity;
    /**
     * Private, like quantity, so writes go through setPrice, setQuantity or setAmount, which can
     * keep amount and price consistent; the default 0 makes isPending true.
     */
    private double price;
    /**
     * New records start with USER as their source, and the JSON constructor leaves it at this
     * default.
     */
    public SourceType source = SourceType.USER;
    /**
     * 存钱计划的存取记录生成的交易所对应的记录
     */
    public SavingsPlan.RecordKey planKey;

    public double getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    /**
     * @param updateAmount 为 true 时金额随之改为 单价 × 数量
     */
    public void setQuantity(double quantity, boolean updateAmount) {
        this.quantity = quantity;
        if (updateAmount) {
            // Uses the current price, so calling setQuantity before setPrice with updateAmount
            // first gives 0 × quantity; price 2.5 and quantity 4 give 10, passed through
            // DecimalUtils.roundScale with scale 2.
            amount = DecimalUtils.roundScale(price * quantity, 2);
        }
    }

    public void setPrice(double price, boolean updateAmount) {
        this.price = price;
        if (updateAmount) {
            // Same product as in setQuantity; if quantity is still 0, the amount is recomputed
            // from zero.
            amount = DecimalUtils.roundScale(price * quantity, 2);
        }
    }

    /**
     * @param updatePrice 为 true 且有数量时单价随之改为 金额 / 数量
     */
    public void setAmount(double amount, boolean updatePrice) {
        this.amount = amount;
        // The quantity > 0 guard skips the division when no quantity is set, leaving price
        // untouched instead of Infinity or NaN; amount 100 over quantity 8 sets price 12.5,
        // unrounded, unlike the rounded amount from the other setters.
        if (updatePrice && quantity > 0) {
            price = amount / quantity;
        }
    }

    /**
     * 各笔交易金额的和
     */
    public static double sumAmount(List<Transaction> transactions) {
        // A null list sums to 0, and amounts are added with their sign, so -30 and 50 give 20.
        double sum = 0;
        if (transactions != null) {
            for (Transaction transaction : transactions) {
                sum += transaction.amount;
            }
        }
        return sum;
    }

    /**
     * 记录的金额(绝对值)
     */
    public double getOriginalAmount() {
        return Math.abs(amount);
    }

    /**
     * 记一笔优惠后的实际金额：记录的金额已含优惠时不变，否则减去优惠
     */
    public double calculateFinalAmount(double discount, boolean amountIncludeDiscount) {
        // Both values are taken as magnitudes: amount -50 with discount 5 gives 45 when the
        // discount is not yet included and 50 when it is; a discount larger than the amount gives
        // a negative result.
        return amountIncludeDiscount ? Math.abs(amount) : Math.abs(amount) - Math.abs(discount);
    }

    /**
     * 还不知道成交单价（如基金净值未出）的交易待确认
     */
    public boolean isPending() {
        // Since price starts at 0, any record whose price was never set or is not positive counts
        // as pending here.
        return price <= 0;
    }

    /**
     * Leaves every field at its declared default, such as relatedId, debtId, lendingId and
     * installmentId at -1 and subtype NONE.
     */
    public Transaction() {
    }

    /**
     * Each getX call throws JSONException when its key is missing or of the wrong kind, so every
     * key read here is required; an unknown type code makes TransactionType.fromCode throw
     * IllegalArgumentException instead. Fields not read keep their declared defaults.
     */
    public Transaction(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getLong("id");
        this.type = TransactionType.fromCode(jsonObject.getInt("type"));
        this.accountId = jsonObject.getLong("accountId");
        this.outAccountId = jsonObject.getLong("outAccountId");
        this.inAccountId = jsonObject.getLong("inAccountId");
        this.amount = jsonObject.getDouble("amount");
        this.currencyCode = jsonObject.getString("currencyCode");
        this.baseCurrencyCode = jsonObject.getString("baseCurrencyCode");
        this.baseRate = jsonObject.getDouble("baseRate");
        this.accountCurrencyCode = jsonObject.getString("accountCurrencyCode");
        this.accountRate = jsonObject.getDouble("accountRate");
        this.outCurrencyCode = jsonObject.getString("outCurrencyCode");
        this.outRate = jsonObject.getDouble("outRate");
        this.inCurrencyCode = jsonObject.getString("inCurrencyCode");
        this.inRate = jsonObject.getDouble("inRate");
        this.categoryId = jsonObject.getLong("categoryId");
        this.projectId = jsonObject.getLong("projectId");
        // The JSON key is merchant, not merchantName.
        this.merchantName = jsonObject.getString("merchant");
        this.datePosted = jsonObject.getInt("datePosted");
        this.createTime = jsonObject.getInt("createTime");
        this.latitude = jsonObject.getDouble("latitude");
        this.longitude = jsonObject.getDouble("longitude");
        this.address = jsonObject.getString("address");
        this.note = jsonObject.getString("note");
        // Tags are the only optional key; when it is absent, tags stays null rather than becoming
        // an empty list.
        if (jsonObject.has("tags")) {
            ArrayList<Category2> tags = new ArrayList<>();
            JSONArray array = jsonObject.getJSONArray("tags");
            for (int i = 0; i < array.length(); i++) {
                // Each array element must be an object, from which Category2 builds its own entry.
                tags.add(new Category2(array.getJSONObject(i)));
            }
            this.tags = tags;
        }
    }

    /**
     * 获取按类型区分的颜色
     */
    public int getTypeColor(Context context) {
        // Expense is red here, while getDefaultColor shows expense in the skin foreground colour;
        // PUBLIC and a null type fall back to the foreground colour.
        if (type == TransactionType.INCOME) {
            return context.getResources().getColor(R.color.green);
        } else if (type == TransactionType.EXPENSE) {
            return context.getResources().getColor(R.color.red);
        } else if (type == TransactionType.TRANSFER) {
            return context.getResources().getColor(R.color.sky_blue);
        } else {
            return context.getResources().getColor(R.color.skin_content_foreground);
        }
    }

    private Calendar calendar = Calendar.getInstance();

    public String formatAmount(Context context, int scale, boolean minus) {
        // With minus set, the magnitude is forced negative, so both 12.5 and -12.5 become -12.5;
        // otherwise the sign stored in amount is kept.
        double adjustAmount = minus ? Math.abs(amount) * -1 : amount;
        // The symbol comes from the currency found by currencyCode, not by accountCurrencyCode.
        Currency currency = CurrencyRepository.getByCode(context, currencyCode);
        return MoneyFormatter.format(context, adjustAmount, scale, currency.symbol);
    }

    /**
     * Picks the first non-empty text in a fixed order. With useTitle and a non-empty title, a
     * reimbursement-related subtype returns the title and any other subtype returns the note if
     * present. After that come the note when title and note are both set, the localized name of a
     * refund subtype, then note, project name and merchant name in turn, ending with an empty
     * string. With useTitle false, note and project empty and merchant Cafe, a NONE subtype gives
     * Cafe.
     */
    public String getDisplayText(Context context, boolean useTitle) {
        if (useTitle && !TextUtils.isEmpty(title)) {
            if (subtype.isReimbursementRelated()) {
                return title;
            } else if (!TextUtils.isEmpty(note)) {
                return note;
            }
        }
        // Reached with both set only when useTitle is false, since the first branch already
        // returns in that case.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(note)) {
            return note;
        }
        // With an empty title, a refund shows its subtype name even when a note exists, because
        // this check comes before the plain note check.
        if (subtype == TransactionSubtype.EXPENSE_REFUND || subtype == TransactionSubtype.INCOME_REFUND) {
            return subtype.getName(context);
        }
        if (!TextUtils.isEmpty(note)) {
            return note;
        }
        if (!TextUtils.isEmpty(projectName)) {
            return projectName;
        }
        if (!TextUtils.isEmpty(merchantName)) {
            return merchantName;
        }
        return "";
    }

    /**
     * 获取显示文字
     */
    public String getDisplayTitle(Context context) {
        return getDisplayText(context, true);
    }

    /**
     * 获取主色调
     */
    public int getDefaultColor(Context context) {
        // Only expense differs from getTypeColor, drawn in the foreground colour instead of red.
        if (type == TransactionType.INCOME) {
            return context.getResources().getColor(R.color.green);
        } else if (type == TransactionType.EXPENSE) {
            return context.getResources().getColor(R.color.skin_content_foreground);
        } else if (type == TransactionType.TRANSFER) {
            return context.getResources().getColor(R.color.sky_blue);
        } else {
            return context.getResources().getColor(R.color.skin_content_foreground);
        }
    }

    public String getCategoryName(Context context) {
        // A category name is shown only when categoryId is positive and categoryName is non-empty;
        // otherwise the localized no-category text is returned.
        if (categoryId <= 0 || TextUtils.isEmpty(categoryName)) {
            return context.getResources().getString(R.string.app_no_category);
        }

        if (!TextUtils.isEmpty(parentCategoryName)) {
            // Parent Food and child Lunch give Food - Lunch.
            return parentCategoryName + " - " + categoryName;
        } else {
            return categoryName;
        }
    }

    /**
     * 商户名称，没有商户时为“无商户”
     */
    public String getMerchantText(Context context) {
        if (TextUtils.isEmpty(merchantName)) {
            return context.getResources().getString(R.string.trans_no_merchant);
        }
        return merchantName;
    }

    public String getCategoryShortName(Context context) {
        // Same fallback rule as getCategoryName, but the parent name is never prefixed.
        if (categoryId <= 0 || TextUtils.isEmpty(categoryName)) {
            return context.getResources().getString(R.string.app_no_category);
        }

        return categoryName;
    }

    @Override
    public Object clone() {
        // Delegates to copy so both entry points produce the same shallow clone.
        return this.copy();
    }

    public Transaction copy() {
        try {
            // Object.clone copies fields one by one, so lists such as imagePaths, labels and tags
            // and objects such as account and linkedTransaction are shared by original and copy;
            // changing them affects both.
            return (Transaction) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot occur while the class implements Cloneable; it is rethrown unchecked so
            // callers need no try block.
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares most scalar and string fields one by one, strings through
     * StringUtils.equalsNullSafe and doubles by their bit patterns, which treats NaN as equal to
     * NaN and 0.0 as different from -0.0. Lists, linked objects such as account, project and
     * linkedTransaction, and the trade fields tradeType, fee, feeRate, interest, quantity and
     * price are not compared. The selection flag checked is compared, so a selected record does
     * not equal an unselected copy.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // Transaction.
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
        if (relatedId != other.relatedId)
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
        if (groupId != other.groupId)
            return false;
        if (included != other.included)
            return false;
        if (Double.doubleToLongBits(outAmountBase) != Double.doubleToLongBits(other.outAmountBase))
            return false;
        if (!StringUtils.equalsNullSafe(summary, other.summary))
            return false;
        if (Double.doubleToLongBits(accountAmount) != Double.doubleToLongBits(other.accountAmount))
            return false;
        if (!StringUtils.equalsNullSafe(categoryName, other.categoryName))
            return false;
        if (orderIndex != other.orderIndex)
            return false;
        if (!StringUtils.equalsNullSafe(inAccountName, other.inAccountName))
            return false;
        if (Double.doubleToLongBits(baseAmount) != Double.doubleToLongBits(other.baseAmount))
            return false;
        if (deleted != other.deleted)
            return false;
        if (checked != other.checked)
            return false;
        if (!StringUtils.equalsNullSafe(merchantName, other.merchantName))
            return false;
        if (count != other.count)
            return false;
        if (status != other.status)
            return false;
        if (syncStatus != other.syncStatus)
            return false;
        if (reconcileStatus != other.reconcileStatus)
            return false;
        if (colorIndex != other.colorIndex)
            return false;
        if (repeatIndex != other.repeatIndex)
            return false;
        if (sortWeight != other.sortWeight)
            return false;
        if (!StringUtils.equalsNullSafe(outAccountName, other.outAccountName))
            return false;
        if (Double.doubleToLongBits(inAmountBase) != Double.doubleToLongBits(other.inAmountBase))
            return false;
        if (modifiedTime != other.modifiedTime)
            return false;
        if (!StringUtils.equalsNullSafe(parentCategoryName, other.parentCategoryName))
            return false;
        if (!StringUtils.equalsNullSafe(projectName, other.projectName))
            return false;
        if (priority != other.priority)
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
        if (subtype != other.subtype)
            return false;
        if (debtId != other.debtId)
            return false;
        if (lendingId != other.lendingId)
            return false;
        if (installmentId != other.installmentId)
            return false;
        if (!StringUtils.equalsNullSafe(title, other.title))
            return false;
        if (!StringUtils.equalsNullSafe(subtitle, other.subtitle))
            return false;
        if (Double.doubleToLongBits(feeAmount) != Double.doubleToLongBits(other.feeAmount))
            return false;
        if (Double.doubleToLongBits(discountAmount) != Double.doubleToLongBits(other.discountAmount))
            return false;
        return Double.doubleToLongBits(taxAmount) == Double.doubleToLongBits(other.taxAmount);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its halves, as Long.hashCode does; equal
        // records share an id and therefore this hash. Id 5 gives 5.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * 账户描述
     */
    public String getAccountsDescription(Context context) {
        // Transfers show the out and in account names joined by an arrow, each replaced by the
        // localized no-account text when empty, so an empty out name and in name Bank give that
        // text → Bank. Other types show summary, or an empty string when there is none.
        if (type == TransactionType.TRANSFER) {
            String outAccountName = TextUtils.isEmpty(this.outAccountName) ? context.getString(R.string.trans_no_accounts) : this.outAccountName;
            String inAccountName = TextUtils.isEmpty(this.inAccountName) ? context.getString(R.string.trans_no_accounts) : this.inAccountName;
            return outAccountName + " → " + inAccountName;
        } else {
            if (!TextUtils.isEmpty(summary)) {
                return summary;
            }
        }
        return "";
    }

}
