/*
 * Client platforms with codes 1 to 3 and a reverse lookup from a code.
 */
package bravevex.lonicera.model;

/**
 * 客户端平台，code保存在服务器的数据中
 */
public enum Platform {
    ANDROID(1), IOS(2), WEB(3);

    public final int code;

    Platform(int code) {
        this.code = code;
    }

    /**
     * Inverse of code; any other value throws.
     */
    public static Platform fromCode(int code) {
        // A linear search over values(); unknown codes throw rather than default.
        for (Platform platform : values()) {
            if (platform.code == code) {
                return platform;
            }
        }
        throw new IllegalArgumentException("unknown value:" + code);
    }
}
