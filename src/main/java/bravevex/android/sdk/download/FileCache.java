/*
 * Keeps downloaded data as files in a cache directory, one file name per key, and copies streams
 * into them. getFile turns a key into a file through the name generator and falls back to the
 * reserve directory when the main one can't be created. put either appends to the existing file or
 * removes it first. It reports progress to the CopyListener before copying and after each buffered
 * write, then checks the final byte count against the declared length.
 */
package bravevex.android.sdk.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileCache {
    public static final int DEFAULT_BUFFER_SIZE = 32 * 1024;
    /**
     * put() reports progress against this many bytes when existing plus declared length is not
     * positive.
     */
    public static final int DEFAULT_TOTAL_SIZE = 500 * 1024;

    protected final File cacheDir;
    protected final File reserveCacheDir;
    protected FileNameGenerator nameGenerator;
    protected int bufferSize = DEFAULT_BUFFER_SIZE;

    public FileCache(File cacheDir) {
        this(cacheDir, null);
    }

    public FileCache(File cacheDir, File reserveCacheDir) {
        this(cacheDir, reserveCacheDir, new HashCodeFileNameGenerator());
    }

    public FileCache(File cacheDir, File reserveCacheDir, FileNameGenerator fileNameGenerator) {
        if (cacheDir == null) {
            throw new IllegalArgumentException("cacheDir must be not null.");
        }
        if (fileNameGenerator == null) {
            throw new IllegalArgumentException("fileNameGenerator must be not null.");
        }

        this.cacheDir = cacheDir;
        this.reserveCacheDir = reserveCacheDir;
        this.nameGenerator = fileNameGenerator;
    }

    public void setFileNameGenerator(FileNameGenerator fileNameGenerator) {
        this.nameGenerator = fileNameGenerator;
    }

    public File getDirectory() {
        return cacheDir;
    }

    public File get(String key) {
        return getFile(key);
    }

    /**
     * totlaLen counts only the incoming bytes, so on append the expected total adds the bytes
     * already on disk: a 1000-byte file plus 500 declared gives 1500. Returns false on a listener
     * veto before writing or on a read failure, true otherwise, and throws when the count check
     * fails.
     */
    public boolean put(String key, InputStream in, long totlaLen, boolean append, CopyListener copyListener) throws IOException {
        if (!append) {
            remove(key);
        }
        File targetFile = getFile(key);
        long totalBytesRead = targetFile.length();
        long expectedLength = totalBytesRead + totlaLen;
        // An unknown length, such as -1 with an empty file, gives -1 here, so progress is measured
        // against the 500 KB default instead.
        if (expectedLength <= 0) {
            expectedLength = DEFAULT_TOTAL_SIZE;
        }
        // The first callback reports the bytes already on disk; a veto here returns before the
        // file is opened.
        if (!copyListener.onBytesCopied(totalBytesRead, expectedLength)) {
            return false;
        }
        // When not appending, the file was deleted above, so writing starts from an empty file.
        FileOutputStream os = new FileOutputStream(targetFile, append);
        byte[] bytes = new byte[bufferSize];
        int count;
        while (true) {
            try {
                count = in.read(bytes, 0, bufferSize);
            } catch (Exception e) {
                os.flush();
                os.close();
                return false;
            }
            // read returns -1 at end of stream; a 0 count also ends the loop.
            if (count <= 0) {
                break;
            }
            try {
                os.write(bytes, 0, count);
            } catch (IOException e) {
                os.close();
                throw e;
            }
            totalBytesRead += count;
            // Breaking here leaves count above zero, which the check below treats as incomplete
            // when no length was declared.
            if (!copyListener.onBytesCopied(totalBytesRead, expectedLength)) {
                break;
            }
        }
        os.flush();
        os.close();
        // With a declared length any mismatch, short or long, deletes the file and throws; without
        // one only a listener veto does. A read failure keeps the file.
        if (totlaLen > 0 ? totalBytesRead != expectedLength : count > 0) {
            // For example, an expected 1500 with only 1400 copied deletes the partial file before
            // throwing.
            remove(key);
            throw new IOException("data aren't complete.");
        }
        return true;
    }

    /**
     * Returns the result of File.delete, so false when no file exists for the key.
     */
    public boolean remove(String key) {
        return getFile(key).delete();
    }

    /**
     * Deletes only the direct entries of cacheDir, never the reserve directory; a non-empty
     * subdirectory stays because File.delete fails on it.
     */
    public void clear() {
        File[] files = cacheDir.listFiles();
        if (files != null)
            for (File f : files) {
                f.delete();
            }
    }

    /**
     * Creates the cache directory as a side effect. When both directories fail, the path still
     * points into cacheDir. The same key can resolve to different directories across calls if
     * cacheDir later becomes creatable.
     */
    protected File getFile(String key) {
        String fileName = nameGenerator.getName(key);
        File dir = cacheDir;
        // fall back to the reserve directory when the cache directory can't be created
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            if (reserveCacheDir != null && (reserveCacheDir.exists() || reserveCacheDir.mkdirs())) {
                dir = reserveCacheDir;
            }
        }
        return new File(dir, fileName);
    }

    /**
     * Used both as the array size and as the length of each read in put.
     */
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }
}
