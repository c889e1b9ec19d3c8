/*
 * Pairs a fixed title with editable text and shows the title whenever the text is empty. The
 * object round-trips through JSON via toJson and the JSON constructor. Equality, hashing and
 * toString look only at the text.
 */
package bravevex.lonicera.datefilter.range;

import android.text.TextUtils;

import java.io.Serializable;

import bravevex.lonicera.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包含标题和文本的对象
 */
public class TitledText implements Serializable, Cloneable {
    private final String title;
    private String text;

    public TitledText(String title) {
        this.title = title;
    }

    /**
     * optString returns an empty string for a missing key, so a missing text reads as empty and
     * isTextEmpty() is true.
     */
    public TitledText(JSONObject json) {
        this.title = json.optString("title");
        this.text = json.optString("text");
    }

    public String getTitle() {
        return title;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * A null or "" text returns the title instead. For example, a title of "Amount" with no text
     * displays "Amount".
     */
    public String getDisplayText() {
        if (TextUtils.isEmpty(text)) {
            return title;
        }
        return text;
    }

    public boolean isTextEmpty() {
        return TextUtils.isEmpty(text);
    }

    @Override
    public Object clone() {
        return copy();
    }

    public String getText() {
        return text;
    }

    /**
     * Object.clone copies both fields into a new instance. Because the class implements Cloneable,
     * the catch is not expected to run.
     */
    public TitledText copy() {
        try {
            return (TitledText) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The title is ignored, so two objects with different titles but the same text are equal. This
     * matches hashCode, which hashes only the text.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        TitledText that = (TitledText) obj;

        return CommonUtils.equal(text, that.text);
    }


    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("text", text);
        return json;
    }

    @Override
    public int hashCode() {
        return CommonUtils.hash(text);
    }

    @Override
    public String toString() {
        // May return null when no text has been set.
        return text;
    }
}
