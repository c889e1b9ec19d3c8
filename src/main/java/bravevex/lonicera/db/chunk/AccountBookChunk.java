/*
 * Models one stored chunk of account-book data as a serializable record, filled either from a JSON
 * object or field by field by the DAO through the no-argument constructor. Identity for equals and
 * hashCode rests on the id alone. The nested ContentType maps each chunk kind to the integer kept
 * in JSON and in the database.
 */
package bravevex.lonicera.db.chunk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录账本存储的数据区块
 */
public class AccountBookChunk implements Serializable {
    private static final long serialVersionUID = -8919700333681081572L;

    /**
     * 唯一标识
     */
    public String id;

    /**
     * 用户唯一标识
     */
    public long userId;

    /**
     * 账本唯一标识
     */
    public String bookId;

    /**
     * 数据版本
     */
    public int version;

    /**
     * 内容类型
     */
    public ContentType contentType;

    /**
     * 数据内容
     */
    public String data;

    /**
     * 描述
     */
    public String description;

    /**
     * 创建时间
     */
    public long createTime;

    /**
     * 是否已同步
     */
    public boolean nSync;

    /**
     * 反序列化，description缺失时忽略
     *
     * @param jsonObject json对象
     */
    public AccountBookChunk(JSONObject jsonObject) throws JSONException {
        // Every key except description is read with a throwing getter, so a missing or mistyped
        // key aborts construction with JSONException. An unknown contentType integer instead
        // throws IllegalArgumentException from ContentType.valueOf.
        this.id = jsonObject.getString("id");
        this.userId = jsonObject.getLong("userId");
        this.bookId = jsonObject.getString("bookId");
        this.version = jsonObject.getInt("version");
        this.contentType = ContentType.valueOf(jsonObject.getInt("contentType"));
        this.data = jsonObject.getString("data");
        // Any exception is swallowed here, not only a missing key, so description stays null and
        // the keys after it are still read.
        try {
            this.description = jsonObject.getString("description");
        } catch (Exception ignored) {
        }
        this.createTime = jsonObject.getLong("createTime");
        // Chunks built from JSON are always flagged as synced, while the empty constructor leaves
        // the flag at its default of false.
        this.nSync = true;
    }

    public AccountBookChunk() {
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AccountBookChunk other = (AccountBookChunk) obj;
        if (id == null) {
            return other.id == null;
        } else return id.equals(other.id);
    }

    public enum ContentType {
        /**
         * 旧数据内容
         */
        LEGACY(1),
        /**
         * 账本创建时写入的基础数据
         */
        INIT(2),
        /**
         * 日常数据都是这类型
         */
        NORMAL(3);

        public final int nativeInt;

        ContentType(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        public static ContentType valueOf(int nativeInt) {
            switch (nativeInt) {
                case 1:
                    return LEGACY;
                case 2:
                    return INIT;
                case 3:
                    return NORMAL;
                default:
                    throw new IllegalArgumentException("unknown value:" + nativeInt);
            }
        }

    }
}
