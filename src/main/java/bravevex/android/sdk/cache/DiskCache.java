/*
 * Stores each entry's body as one file in a directory, named by Md5Utils.md5 of the key's bytes,
 * and reads the file back whole. Every method except initialize and invalidate is synchronized on
 * the instance, and invalidate goes through the synchronized remove, so reads, writes, removals,
 * clearing and size scans on one DiskCache do not interleave. put calls initialize itself, so the
 * directory does not have to exist beforehand. An I/O error prints a stack trace and becomes a
 * miss: get returns null, and put deletes its file.
 */
package bravevex.android.sdk.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import bravevex.lonicera.util.FileIoUtils;
import bravevex.lonicera.util.Md5Utils;

/**
 * 磁盘缓存：每个键的数据保存为缓存目录中的一个文件，文件名为键的MD5。
 * 读写失败时按缓存不存在处理。
 */
public class DiskCache implements Cache {

    private final File directory;

    public DiskCache(File directory) {
        this.directory = directory;
    }

    @Override
    public void initialize() {
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    private File fileOf(String key) {
        // Equal keys always hash to the same name, which is how get, put and remove reach the same
        // file.
        return new File(directory, Md5Utils.md5(key.getBytes()));
    }

    @Override
    public synchronized Entry get(String key) {
        File file = fileOf(key);
        // A missing path, or a directory with that name, counts as a miss rather than an error.
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                return new Entry(key, FileIoUtils.readBytes(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public synchronized void put(String key, Entry entry) {
        initialize();
        File file = fileOf(key);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // A null body is written as an empty file, so a later get returns a zero-length
                // body rather than null.
                out.write(entry.getBody() != null ? entry.getBody() : new byte[0]);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Deleting the partly written file keeps get from returning a truncated body for this
            // key.
            file.delete();
        }
    }

    @Override
    public synchronized void remove(String key) {
        fileOf(key).delete();
    }

    @Override
    public synchronized void clear() {
        File[] files = directory.listFiles();
        // listFiles returns null when the directory is missing or unreadable; clear treats that as
        // nothing to delete, and getCacheSize reports 0.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Override
    public synchronized long getCacheSize() {
        long size = 0;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }

    @Override
    public void invalidate(String key) {
        remove(key);
    }
}
