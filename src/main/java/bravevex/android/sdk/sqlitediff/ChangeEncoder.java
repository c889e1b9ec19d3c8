/*
 * Serializes a list of changes into a compact text. Each change's changeType and sql become one
 * JSON object in an array, and the array's string form is compressed with CompressUtils and then
 * Base64-encoded via Base64Utils. ChangeDecoder reads this format back.
 */
package bravevex.android.sdk.sqlitediff;

import android.text.TextUtils;

import java.io.IOException;
import java.util.List;

import bravevex.android.sdk.sqlitediff.change.SQLiteChange;
import bravevex.lonicera.utils.Base64Utils;
import bravevex.lonicera.utils.CompressUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLiteChange序列化工具
 *
 */
public class ChangeEncoder {

    /**
     * Returns null for a null or empty list, and DiffUtils.applyChange treats a null text as
     * nothing to apply.
     */
    public static final String encode(List<SQLiteChange> changeList) throws Exception {
        if (changeList == null || changeList.isEmpty()) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (int i = 0; i < changeList.size(); i++) {
            JSONObject object = new JSONObject();
            SQLiteChange change = changeList.get(i);
            object.put("changeType", change.changeType());
            object.put("sql", change.sql());
            array.put(object);
        }
        return compress(array.toString());
    }

    private static String compress(String text) throws IOException {
        String result = null;
        if (!TextUtils.isEmpty(text)) {
            // Uses the platform default charset to get the bytes.
            byte[] compressedData = CompressUtils.compress(text.getBytes());
            if (compressedData != null && compressedData.length > 0) {
                result = Base64Utils.encode(compressedData);
            }
        }
        return result;
    }

}
