/*
 * A transaction record: fields marked @FromServer are read from and written to JSON, and the n-
 * and m-prefixed fields are display values set elsewhere. search matches a keyword against text
 * fields, then the amount, then date parts; getDisplayAmount and getDisplayName build the text
 * shown for the transaction.
 */
package bravevex.lonicera.data.bean;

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

public class Transaction implements Serializable {
	private static final long serialVersionUID = 1860786886095591903L;
	/**
	 * Reused by every search call, each of which sets its time first; Calendar.getInstance uses
	 * the default time zone and locale.
	 */
	private Calendar calendar = Calendar.getInstance();
	@FromServer
	public long id;
	@FromServer
	public TransactionType type;
	@FromServer
	public long accountId;
	@FromServer
	public long outAccountId;
	@FromServer
	public long inAccountId;
	@FromServer
	public double amount;
	@FromServer
	public String currencyCode;
	@FromServer
	public String baseCurrencyCode;
	@FromServer
	public double baseRate;
	@FromServer
	public String accountCurrencyCode;
	@FromServer
	public double accountRate;
	@FromServer
	public String outCurrencyCode;
	@FromServer
	public double outRate;
	@FromServer
	public String inCurrencyCode;
	@FromServer
	public double inRate;
	@FromServer
	public long categoryId;
	@FromServer
	public long projectId;
	@FromServer
	public String merchant;
	/**
	 * Seconds, as the code converts it with * 1000L before use as milliseconds.
	 */
	@FromServer
	public int datePosted;
	@FromServer
	public int createTime;
	@FromServer
	public double latitude;
	@FromServer
	public double longitude;
	@FromServer
	public String address;
	@FromServer
	public String note;

	@FromServer
	public List<Tag> mTags;

	public double nOutAmount;
	public double nInAmount;
	public String nProjectName;
	public double nAccountAmount;
	public double nBaseAmount;// 以基准货币为基准的金额
	public AccountType mAccountType;
	public AccountType mOutAccountType;
	public AccountType mInAccountType;
	public String nAccountName;
	public String nOutAccountName;
	public String nInAccountName;

	public int nDay;
	public int nMonth;
	public int nYear;
	public String nCategoryName;
	public String nParentCategoryName;
	public long nParentCategoryId;
	public boolean nIsHidden;
	public int mScore;

	public Transaction() {

	}

	/**
	 * All keys except merchant, address, note and tags are required, and getters throw
	 * JSONException when one is missing. The optional strings become null when absent, and the
	 * display fields are not read.
	 */
	public Transaction(JSONObject jsonObject) throws JSONException {
		this.id = jsonObject.getLong("id");
		this.type = TransactionType.valueOf(jsonObject.getInt("type"));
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
		this.merchant = jsonObject.optString("merchant", null);
		this.datePosted = jsonObject.getInt("datePosted");
		this.createTime = jsonObject.getInt("createTime");
		this.latitude = jsonObject.getDouble("latitude");
		this.longitude = jsonObject.getDouble("longitude");
		this.address = jsonObject.optString("address", null);
		this.note = jsonObject.optString("note", null);
		// Without a "tags" key mTags stays null rather than an empty list.
		if (jsonObject.has("tags")) {
			List<Tag> tags = new ArrayList<>();
			JSONArray tagArray = jsonObject.getJSONArray("tags");
			for (int i = 0; i < tagArray.length(); i++) {
				Tag tag = new Tag(tagArray.getJSONObject(i));
				tags.add(tag);
			}
			mTags = tags;
		}
	}

	/**
	 * Checks the text fields first, then the amount if the keyword is a number, then minute, hour,
	 * day, month and year if it is an integer.
	 */
	public boolean search(String keyword) {
		if (StringUtils.containsIgnoreCase(nProjectName, keyword) || StringUtils.containsIgnoreCase(nCategoryName, keyword) || StringUtils.containsIgnoreCase(note, keyword)
				|| StringUtils.containsIgnoreCase(merchant, keyword) || StringUtils.containsIgnoreCase(address, keyword) || StringUtils.containsIgnoreCase(nParentCategoryName, keyword) || StringUtils.containsIgnoreCase(nAccountName, keyword) || StringUtils.containsIgnoreCase(currencyCode, keyword)) {
			return true;
		}

		if (!StringUtils.isNumber(keyword)) {
			return false;
		}

		// The amount is matched in its String.valueOf form, so 12.0 becomes "12.0" and matches
		// keywords "12" and "2.0".
		if (StringUtils.containsIgnoreCase(String.valueOf(amount), keyword)) {
			return true;
		}

		if (!StringUtils.isInt(keyword)) {
			return false;
		}

		int value = Integer.valueOf(keyword);
		// Minute and hour come from datePosted, while day, month and year come from the n fields;
		// nMonth is compared plus one, so keyword 3 matches nMonth 2 as well as hour 3, minute 3
		// or day 3.
		calendar.setTimeInMillis(datePosted * 1000L);
		int minute = calendar.get(Calendar.MINUTE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		if (value == minute || value == hour || value == nDay || value == nMonth + 1 || value == nYear) {
			return true;
		}
		return false;
	}

	/**
	 * Writes the keys the JSON constructor reads. org.json's put drops a key whose value is null,
	 * and the constructor reads such keys back as null. Empty tag lists are left out, so they come
	 * back as a null mTags.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", id);
		// type must be non-null here, or this line throws NullPointerException.
		jsonObject.put("type", type.nativeInt);
		jsonObject.put("projectId", projectId);
		jsonObject.put("accountId", accountId);
		jsonObject.put("outAccountId", outAccountId);
		jsonObject.put("inAccountId", inAccountId);
		jsonObject.put("amount", amount);
		jsonObject.put("currencyCode", currencyCode);
		jsonObject.put("baseCurrencyCode", baseCurrencyCode);
		jsonObject.put("baseRate", baseRate);
		jsonObject.put("accountCurrencyCode", accountCurrencyCode);
		jsonObject.put("accountRate", accountRate);
		jsonObject.put("outCurrencyCode", outCurrencyCode);
		jsonObject.put("outRate", outRate);
		jsonObject.put("inCurrencyCode", inCurrencyCode);
		jsonObject.put("inRate", inRate);
		jsonObject.put("categoryId", categoryId);
		jsonObject.put("merchant", merchant);
		jsonObject.put("datePosted", datePosted);
		jsonObject.put("createTime", createTime);
		jsonObject.put("latitude", latitude);
		jsonObject.put("longitude", longitude);
		jsonObject.put("address", address);
		jsonObject.put("note", note);
		if (mTags != null && !mTags.isEmpty()) {
			JSONArray tagArray = new JSONArray();
			for (int i = 0; i < mTags.size(); i++) {
				tagArray.put(mTags.get(i).toJsonObject());
			}
			jsonObject.put("tags", tagArray);
		}
		return jsonObject;
	}

	public String getDisplayAmount(BaseActivity context, int decimalDigits, boolean negative) {
		double value = amount;
		// With negative set the result is always at most zero whatever the stored sign; otherwise
		// the stored sign is kept.
		if (negative) {
			value = -Math.abs(value);
		}
		return FormatUtils.formatCurrency(context, value, decimalDigits, 10,
				Currencies.getCurrency(context, currencyCode).symbol);
	}

	/**
	 * Tries project name, then merchant, then type name; since any non-null type returns there,
	 * the account name with posting time is reached only when type is null, and the cash label
	 * with time is the last fallback.
	 */
	public String getDisplayName(Context context) {
		if (!TextUtils.isEmpty(nProjectName)) {
			return nProjectName;
		} else if (!TextUtils.isEmpty(merchant)) {
			return merchant;
		} else if (type != null) {
			return type.getName(context);
		} else if (!TextUtils.isEmpty(nAccountName)) {
			return new StringBuilder().append(nAccountName).append(" ")
					.append(FormatUtils.formatHourMinute(datePosted * 1000L)).toString();
		}
		return new StringBuilder().append(context.getString(R.string.app_cash)).append(" ")
				.append(FormatUtils.formatHourMinute(datePosted * 1000L)).toString();
	}
}
