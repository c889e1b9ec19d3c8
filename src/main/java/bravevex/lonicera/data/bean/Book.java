/*
 * Holds a book record whose fields all come from JSON. Type travels as an int code and is decoded
 * by BookType.valueOf, which rejects every code but 1.
 */
package bravevex.lonicera.data.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class Book {

    @FromServer
    public long id;

    @FromServer
    public BookType type;

    @FromServer
    public String currencyCode;

    @FromServer
    public int createTime;
    @FromServer
    public int updateTime;
    @FromServer
    public int accessTime;

    public Book() {
    }

    /**
     * All six keys are required; a missing one throws JSONException.
     */
    public Book(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getLong("id");
        this.type = BookType.valueOf(jsonObject.getInt("type"));
        this.currencyCode = jsonObject.getString("currencyCode");
        this.createTime = jsonObject.getInt("createTime");
        this.updateTime = jsonObject.getInt("updateTime");
        this.accessTime = jsonObject.getInt("accessTime");
    }

}
