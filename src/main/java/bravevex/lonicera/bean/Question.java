/*
 * Holds a question's id, text, tags and timestamps.
 */
package bravevex.lonicera.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Question implements Serializable {

	private static final long serialVersionUID = -8289582424529175108L;

	public long id;

	public String title;

	public String content;

	public String tags;

	public long createTime;

	public long updateTime;

	/**
	 * Reads all six keys with the strict JSONObject getters, so any missing or mistyped key throws
	 * JSONException.
	 */
	public static Question create(JSONObject json) throws JSONException {
		Question question = new Question();
		question.id = json.getLong("id");
		question.title = json.getString("title");
		question.content = json.getString("content");
		question.tags = json.getString("tags");
		question.createTime = json.getLong("createTime");
		question.updateTime = json.getLong("updateTime");
		return question;
	}
}
