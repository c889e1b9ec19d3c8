/*
 * Routes decoding to a coder chosen by the version character after a leading '#', while encoding
 * always uses the v0 coder. Empty text, or text not starting with '#', is returned unchanged
 * (trimmed), so coded and plain SQL can be mixed in one input.
 */
package bravevex.lonicera.db.init.sqlcoding;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import bravevex.lonicera.util.CodeUtils;

/**
 * sql编解码的分发器
 */
public class SqlCoderDispatcher implements SqlCoder {

    private static Map<Integer, SqlCoder> coders = new HashMap<>();

    static {
        coders.put(0, new SqlCoderV0());
    }

    private static SqlCoder defaultCoder = new SqlCoderV0();

    public SqlCoderDispatcher() {

    }

    @Override
    public String encode(String sql) {
        return defaultCoder.encode(sql);
    }

    //根据版本号进行分发控制
    @Override
    public String decode(String sqlX) {
        if (TextUtils.isEmpty(sqlX)) {
            return sqlX;
        }

        sqlX = sqlX.trim();

        if (sqlX.charAt(0) != '#') {
            return sqlX;
        }

        // The version is the second character of a coded string; an unregistered version throws
        // instead of returning the raw text.
        String decodeVersion = String.valueOf(sqlX.charAt(1));
        int version = CodeUtils.toIndex(decodeVersion);

        SqlCoder coder = coders.get(version);
        if (coder == null) {
            //找不到对应的解码器
            throw new RuntimeException("Not found SqlCoding for version:" + version);
        }

        return coder.decode(sqlX);
    }
}
