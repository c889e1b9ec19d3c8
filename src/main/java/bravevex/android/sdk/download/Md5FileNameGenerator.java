/*
 * Names a file by hashing the key's UTF-8 bytes with Md5Utils.md5, so equal keys always share one
 * file.
 */
package bravevex.android.sdk.download;

import java.nio.charset.Charset;

import bravevex.lonicera.util.Md5Utils;

/**
 * 以键的MD5(32位十六进制)作为文件名，不同的键几乎不会得到相同的文件名
 */
public class Md5FileNameGenerator extends FileNameGenerator {

    @Override
    public String generate(String key) {
        return Md5Utils.md5(key.getBytes(Charset.forName("utf-8")));
    }
}
