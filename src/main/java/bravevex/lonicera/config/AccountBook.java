/*
 * Holds one account book's fields and converts them to and from JSON, while AccountBookDao maps
 * the same fields to SQLite rows. The week, month and year start fields keep their raw values,
 * with negative meaning unset. getMonthStart, getYearStart and getDefaultWeekStart turn an unset
 * value into a usable one. getCoverPath and getLogoPath pick an image in a fixed order: the local
 * URI first, then the id, then the template for the book's type. Equality and hash code depend
 * only on id.
 */
package bravevex.lonicera.config;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;

import bravevex.lonicera.assets.AccountBookTemplate;
import bravevex.lonicera.assets.AccountBookTemplateManager;
import bravevex.lonicera.util.LocaleUtils2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账本
 */
public class AccountBook implements Serializable, Cloneable {
    public String id;
    public long userId;
    public String name;
    /**
     * fromJson and AccountBookDao.fromCursor fill this through AccountBookType.fromValue, which
     * throws for unknown codes. toJson and the DAO's toContentValues read type.value, so a null
     * type throws NullPointerException there.
     */
    public AccountBookType type;
    /**
     * Written by toJson and the DAO. fromJson turns a missing key into an empty string, which
     * getCoverPath treats the same as null.
     */
    public String coverId;
    public String logoId;
    public String currencyCode;
    public String description;
    public long createTime;
    public long updateTime;

    //一周起始星期，1～7；
    //小于等于0，表示跟随语言默认
    private int weekStart = -1;

    //月起始日，1～31（最大天数）；
    //小于等于0，按1处理
    private int monthStart = -1;

    //年起始月；
    //小于0，按0处理
    private int yearStart = -1;

    /**
     * Not read or written by toJson, fromJson or the DAO's column mapping.
     */
    public int colorIndex;

    //附属属性，不需要持久化
    public boolean selected;

    //自定义账本图标在本地存储中的文件路径
    public String coverUri;
    /**
     * coverUri and logoUri are stored only in the DAO's nCoverUri/nLogoUri columns and never
     * appear in toJson output.
     */
    public String logoUri;

    //附属属性，不需要持久化
    public boolean pinned;
    /**
     * Like selected and pinned, it is left out of toJson and the DAO's columns.
     */
    public int sortOrder;

    //账本显示的序号
    public int orderNumber = -1;

    //该账本是否是网络账本，需要持久化
    public boolean online;

    public AccountBook() {
    }

    /**
     * createTime and updateTime get the same current millisecond value. coverId and logoId stay
     * null, so path lookups fall through to the URIs or the type template.
     */
    public AccountBook(String id, long userId, String name, AccountBookType type, String coverUri,
                       String logoUri, boolean online, String currencyCode, String description) {
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.type = type;
        this.coverUri = coverUri;
        this.logoUri = logoUri;
        this.currencyCode = currencyCode;
        this.description = description;
        this.createTime = System.currentTimeMillis();
        this.updateTime = createTime;
        this.online = online;
    }

    /**
     * The keys id, userId, name, type, currencyCode, createTime and updateTime are required, and a
     * missing one throws JSONException. coverId and logoId default to an empty string. The start
     * fields and orderNumber default to -1, which means unset. online is set to true whatever the
     * JSON holds, and coverUri and logoUri stay null.
     */
    public static AccountBook fromJson(JSONObject json) throws JSONException {
        AccountBook accountBook = new AccountBook();
        accountBook.id = json.getString("id");
        accountBook.userId = json.getLong("userId");
        accountBook.name = json.getString("name");
        accountBook.type = AccountBookType.fromValue(json.getInt("type"));
        accountBook.coverId = json.optString("coverId");
        accountBook.logoId = json.optString("logoId");
        accountBook.currencyCode = json.getString("currencyCode");
        // isNull is true for both a missing key and a JSON null, so either one becomes a Java null
        // instead of an exception.
        accountBook.description = json.isNull("description") ? null : json.getString("description");
        accountBook.weekStart = json.optInt("weekStart", -1);
        accountBook.monthStart = json.optInt("monthStart", -1);
        accountBook.yearStart = json.optInt("yearStart", -1);
        accountBook.orderNumber = json.optInt("orderNumber", -1);
        accountBook.createTime = json.getLong("createTime");
        accountBook.updateTime = json.getLong("updateTime");
        accountBook.online = true;
        return accountBook;
    }

    public String getCoverPath(Context context) {
        String uriStr = null;
        if (!TextUtils.isEmpty(coverUri)) {
            uriStr = coverUri;
        } else if (!TextUtils.isEmpty(coverId)) {
            return coverId;
        } else {
            AccountBookTemplate template = AccountBookTemplateManager.findByType(context, type);
            if (template == null) {
                // A type with no template of its own falls back to the default template, so
                // template is not null in the shown flow unless the manager returns null for both.
                template = AccountBookTemplateManager.getDefaultAccountBookTemplates(context);
            }
            uriStr = template.coverUri;
        }
        Uri uri = Uri.parse(uriStr);
        return uri.getPath();
    }

    /**
     * The start fields are written raw, so -1 survives a round trip through fromJson. org.json's
     * put with a null value removes the key, so a null description is simply absent, which
     * fromJson's isNull check reads back as null. online, coverUri and logoUri are not written.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("userId", userId);
        json.put("name", name);
        json.put("type", type.value);
        json.put("coverId", coverId);
        json.put("logoId", logoId);
        json.put("currencyCode", currencyCode);
        json.put("description", description);
        json.put("weekStart", weekStart);
        json.put("monthStart", monthStart);
        json.put("yearStart", yearStart);
        json.put("orderNumber", orderNumber);
        json.put("createTime", createTime);
        json.put("updateTime", updateTime);
        return json;
    }

    /**
     * 设置一周的起始日（第一天）
     */
    public void setWeekStart(int weekStart) {
        // The value is stored without checks. Any value of 0 or less means "follow the locale"
        // when read through getDefaultWeekStart.
        this.weekStart = weekStart;
    }

    /**
     * 返回一周的起始日（第一天）
     * 若小于等于0，意味着未设置，需要通过getDefaultWeekStart(Context)获取默认的一周起始日
     */
    public int getWeekStart() {
        return weekStart;
    }

    /**
     * 获取Logo文件的路径
     */
    public String getLogoPath(Context context) {
        // Uses the same three-step order as getCoverPath, applied to the logo fields and the
        // template's logoUri.
        String uriStr = null;
        if (!TextUtils.isEmpty(logoUri)) {
            uriStr = logoUri;
        } else if (!TextUtils.isEmpty(logoId)) {
            return logoId;
        } else {
            AccountBookTemplate template = AccountBookTemplateManager.findByType(context, type);
            if (template == null) {
                template = AccountBookTemplateManager.getDefaultAccountBookTemplates(context);
            }
            uriStr = template.logoUri;
        }
        Uri uri = Uri.parse(uriStr);
        return uri.getPath();
    }

    /**
     * 设置一月的起始日（第一天），1~31（最大天数）
     */
    public void setMonthStart(int monthStart) {
        this.monthStart = monthStart;
    }

    /**
     * 返回一月的起始日（第一天），1~31（最大天数）
     * 未设置（小于等于0）时返回1
     */
    public int getMonthStart() {
        // For example, -1 or 0 gives 1, and 15 gives 15. There is no upper clamp, so 40 is
        // returned as it is.
        return monthStart <= 0 ? 1 : monthStart;
    }

    /**
     * 获取默认的一周起始日
     */
    public int getDefaultWeekStart(Context context) {
        // The numbers match java.util.Calendar's SUNDAY (1) and MONDAY (2). An explicitly set
        // value of 1 or more is returned unchanged, whatever the locale.
        if (weekStart <= 0) {
            //未设置时按语言区域决定默认的一周起始日（第一天）
            if (LocaleUtils2.isWeekStartMonday(context)) {
                return 2;
            }
            return 1;
        }
        return weekStart;
    }


    /**
     * 设置一年的起始月
     */
    public void setYearStart(int yearStart) {
        this.yearStart = yearStart;
    }

    /**
     * 返回一年的起始月
     * 未设置（小于0）时返回0
     */
    public int getYearStart() {
        // For example, -1 gives 0. Only values below zero are clamped, so 0 stays 0.
        return yearStart < 0 ? 0 : yearStart;
    }

    @Override
    public Object clone() {
        return copy();
    }

    public AccountBook copy() {
        try {
            // A shallow copy: strings and the type enum are shared with the original. The class
            // implements Cloneable, so super.clone does not throw here and the null return is not
            // reached.
            return (AccountBook) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Matches equals, which compares only id. Two books with the same id but different names
        // hash alike and count as one in a HashSet.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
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
        AccountBook other = (AccountBook) obj;
        // Two books with null ids are equal to each other.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }


}
