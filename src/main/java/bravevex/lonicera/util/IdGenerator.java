package bravevex.lonicera.util;

import java.util.UUID;

import bravevex.lonicera.utils.LongIdGenerator;

/**
 * ID生成器
 */
public class IdGenerator {

    /**
     * 生成一个字符串ID(32位十六进制，不含连字符)
     */
    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 生成一个数值ID，见 LongIdGenerator
     */
    public static long nextId() {
        return LongIdGenerator.next();
    }
}
