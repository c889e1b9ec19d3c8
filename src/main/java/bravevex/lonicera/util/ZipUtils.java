package bravevex.lonicera.util;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * zip 文件相关的工具类
 */
public class ZipUtils {

    /**
     * 读取 zip 文件的注释，没有注释时返回 null
     */
    public static String readZipComment(File file) throws IOException {
        ZipFile zipFile = new ZipFile(file);
        try {
            return zipFile.getComment();
        } finally {
            zipFile.close();
        }
    }
}
