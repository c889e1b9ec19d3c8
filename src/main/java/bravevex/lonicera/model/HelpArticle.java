/*
 * Serializable help article record, filled from a JSON object by fromJson.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帮助文章
 *
 */
public class HelpArticle implements Serializable {
    /**
     * 帮助文章id
     */
    public long id;

    /**
     * 帮助文章的语言
     */
    public String language;

    /**
     * 文章标题
     */
    public String title;

    /**
     * 文章正文
     */
    public String content;

    /**
     * 序号，用于排序
     */
    public int orderNumber;

    /**
     * 创建时间
     */
    public long createTime;

    /**
     * 更新时间
     */
    public long updateTime;

    /**
     * Every field is required: getLong, getString and getInt throw JSONException when a key is
     * missing or has the wrong type, so no half-filled article is returned.
     */
    public static HelpArticle fromJson(JSONObject json) throws JSONException {
        HelpArticle helpArticle = new HelpArticle();
        helpArticle.id = json.getLong("id");
        helpArticle.language = json.getString("language");
        helpArticle.title = json.getString("title");
        helpArticle.content = json.getString("content");
        helpArticle.orderNumber = json.getInt("orderNumber");
        helpArticle.createTime = json.getLong("createTime");
        helpArticle.updateTime = json.getLong("updateTime");
        return helpArticle;
    }
}
