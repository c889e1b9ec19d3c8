/*
 * Holds one account book. The server fields, id through updateTime, travel in JSON; the n-prefixed
 * fields are kept locally, and the m-prefixed fields are list flags. create and toJSONObject
 * convert the server fields, while the constructor and AccountBookDao also fill the local ones.
 * Two books are equal when their ids are equal, whatever their other fields hold.
 */
package bravevex.lonicera.db.accountbook;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账本实体
 */
public class AccountBook implements Serializable {

    private static final long serialVersionUID = -531781902205832300L;

    public String id;
    public long userId;
    public String name;
    public AccountBookType type;
    public String coverId;
    public String logoId;
    public String currencyCode;
    public String description;
    public long createTime;
    public long updateTime;
    /**
     * 是否是在线账本
     */
    public boolean nOnline;
    /**
     * 封面本地路径
     */
    public String nCoverUri;
    /**
     * logo本地路径
     */
    public String nLogoUri;

    /**
     * 用来标识在列表中是否是被选中项
     */
    public boolean mSelected;
    /**
     * 用来标识是否更改过封面
     */
    public boolean mHasChangeCover;

    /**
     * mSelected and mHasChangeCover are never set by create or by the database reader, so a book
     * read back from JSON or the table always has both false.
     */
    public AccountBook() {

    }

    /**
     * The given URIs go into the local nCoverUri and nLogoUri while coverId and logoId stay null;
     * createTime is the current clock in milliseconds, and updateTime starts equal to it.
     */
    public AccountBook(String id, long userId, String name, AccountBookType type, String coverUri, String logoUri,
                       boolean online, String currencyCode, String description) {
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.type = type;
        this.nCoverUri = coverUri;
        this.nLogoUri = logoUri;
        this.currencyCode = currencyCode;
        this.description = description;
        this.createTime = System.currentTimeMillis();
        this.updateTime = createTime;
        this.nOnline = online;
    }

    /**
     * Every key but description is required, and a missing one throws JSONException. A type
     * outside 1..8 throws IllegalArgumentException. Books built here are always online, with no
     * local URIs.
     */
    public static AccountBook create(JSONObject jsonObject) throws JSONException {
        AccountBook book = new AccountBook();
        book.id = jsonObject.getString("id");
        book.userId = jsonObject.getLong("userId");
        book.name = jsonObject.getString("name");
        book.type = AccountBookType.valueOf(jsonObject.getInt("type"));
        book.coverId = jsonObject.getString("coverId");
        book.logoId = jsonObject.getString("logoId");
        book.currencyCode = jsonObject.getString("currencyCode");
        // isNull is true both for a missing key and for a JSON null, so either reads as a null
        // description.
        book.description = jsonObject.isNull("description") ? null : jsonObject.getString("description");
        book.createTime = jsonObject.getLong("createTime");
        book.updateTime = jsonObject.getLong("updateTime");
        book.nOnline = true;
        return book;
    }

    /**
     * Only the server fields are written; nOnline, the local URIs and the flags are left out, and
     * with org.json a null value such as an absent description removes the key instead of storing
     * null.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("userId", userId);
        jsonObject.put("name", name);
        jsonObject.put("type", type.nativeInt);
        jsonObject.put("coverId", coverId);
        jsonObject.put("logoId", logoId);
        jsonObject.put("currencyCode", currencyCode);
        jsonObject.put("description", description);
        jsonObject.put("createTime", createTime);
        jsonObject.put("updateTime", updateTime);
        return jsonObject;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id feeds the hash, matching equals; a null id hashes to 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AccountBook other = (AccountBook) obj;
        // Two books with null ids are equal, which matches both of them hashing to 31.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

}
