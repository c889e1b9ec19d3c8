/*
 * Turns SQL text into a compact coded form and back.
 */
package bravevex.lonicera.db.init.sqlcoding;

/**
 * sql编解码器
 */
public interface SqlCoder {

    String encode(String sql);

    String decode(String sqlX);

}
