/*
 * Turns a change text back into a list of changes: the text goes through Base64Utils.decode and
 * CompressUtils.uncompress, is parsed as a JSON array, and each object becomes a SQLiteChangeBase
 * holding only its changeType and sql. It reads the format that ChangeEncoder writes.
 */
package bravevex.android.sdk.sqlitediff;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.sqlitediff.change.SQLiteChange;
import bravevex.android.sdk.sqlitediff.change.SQLiteChangeBase;
import bravevex.lonicera.utils.Base64Utils;
import bravevex.lonicera.utils.CompressUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLiteChange序列化工具
 *
 */
public class ChangeDecoder {

    /**
     * Returns null when the text is empty or decompresses to nothing, while an empty JSON array
     * gives an empty list. A missing changeType or sql key makes org.json throw, and no partial
     * list is returned.
     */
    public static final List<SQLiteChange> decode(String value) throws Exception {
        List<SQLiteChange> changeList = null;
        if (!TextUtils.isEmpty(value)) {
            value = uncompress(value);
            if (!TextUtils.isEmpty(value)) {
                JSONArray array = new JSONArray(value);
                changeList = new ArrayList<SQLiteChange>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    int changeType = object.getInt("changeType");
                    String sql = object.getString("sql");
                    SQLiteChange change = new SQLiteChangeBase(changeType, sql);
                    changeList.add(change);
                }
            }
        }
        return changeList;
    }

    private static String uncompress(String text) throws Exception {
        String result = null;
        if (!TextUtils.isEmpty(text)) {
            byte[] uncompressedData = CompressUtils.uncompress(Base64Utils.decode(text));
            if (uncompressedData != null && uncompressedData.length > 0) {
                // Uses the platform default charset, as ChangeEncoder's getBytes() does.
                result = new String(uncompressedData);
            }
        }
        return result;
    }

}
