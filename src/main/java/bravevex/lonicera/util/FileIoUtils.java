package bravevex.lonicera.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件及流的读写工具类
 */
public class FileIoUtils {

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    public static byte[] readBytes(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return readBytes(in);
        } finally {
            in.close();
        }
    }

    public static void writeBytes(File file, byte[] data) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * 读出流中的全部文本，读完后关闭流
     */
    public static String readText(InputStream in, String charset) throws IOException {
        try {
            return new String(readBytes(in), charset);
        } finally {
            in.close();
        }
    }

    public static String readText(File file, String charset) throws IOException {
        return readText(new FileInputStream(file), charset);
    }

    public static String readText(String path, String charset) throws IOException {
        return readText(new File(path), charset);
    }

    public static void writeText(File file, String text, String charset) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes(charset));
        } finally {
            out.close();
        }
    }

    public static void writeText(String path, String text, String charset) throws IOException {
        writeText(new File(path), text, charset);
    }

    /**
     * 把流写入文件，写完后关闭流
     *
     * @param append 是否追加到文件末尾
     */
    public static void writeStream(File file, InputStream in, boolean append) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file, append);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    public static void writeStream(String path, InputStream in, boolean append) throws IOException {
        writeStream(new File(path), in, append);
    }
}
