package bravevex.lonicera.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import bravevex.lonicera.util.StringUtils;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * A null filter accepts everything. A rejected file fails. A rejected directory passes if any
     * descendant at any depth is accepted, and fails when it is empty or cannot be listed.
     */
    public static boolean filter(File target, FileFilter filter) {
        if (target == null) {
            throw new NullPointerException("file is null.");
        }
        if (filter == null) {
            return true;
        }
        boolean hasNoMatch = false;
        if (!filter.accept(target)) {
            // 未被接受的目录只要有一个子文件被接受即算匹配
            if (target.isDirectory()) {
                File[] subFiles = target.listFiles();
                if (subFiles == null || subFiles.length == 0) {
                    return false;
                }
                for (int i = 0; i < subFiles.length; i++) {
                    File subFile = subFiles[i];
                    if (filter(subFile, filter)) {
                        return true;
                    }
                }
            }
            hasNoMatch = true;
        }
        return !hasNoMatch;
    }

    public static void searchFiles(Collection<String> store, File dir, String name, String[] suffixFeature) throws FileNotFoundException {
        // An empty name or a missing dir is reported as NullPointerException, not
        // FileNotFoundException.
        if (StringUtils.isBlank(name) || dir == null || !dir.exists()) {
            throw new NullPointerException("dir or name is null, can't execute search.");
        }
        File file = new File(dir, name);
        searchFiles(store, file, suffixFeature);
    }

    public static void searchFiles(Collection<String> store, String path, String[] suffixFeature) throws FileNotFoundException {
        if (StringUtils.isBlank(path)) {
            throw new NullPointerException("path is null, can't execute search.");
        }
        File file = new File(path);
        searchFiles(store, file, suffixFeature);
    }

    public static void searchFiles(Collection<String> store, String dirPath, String name, String[] suffixFeature) throws FileNotFoundException {
        if (StringUtils.isBlank(dirPath) || StringUtils.isBlank(name)) {
            throw new NullPointerException("dirPath or name is null, can't execute search.");
        }
        File file = new File(dirPath, name);
        searchFiles(store, file, suffixFeature);
    }

    /**
     * 搜索目标文件夹下面的所有文件,并支持某选某类型的方法.
     *
     * @param store         a collection to place the file absolute path object.
     * @param target        a target dir, to search the dir.
     * @param suffixFeature a suffix feature array, to select the specified file.
     * @throws FileNotFoundException If the dir is not found, throw this exception.
     */
    public static void searchFiles(Collection<String> store, File target, String[] suffixFeature) throws FileNotFoundException {
        if (store == null) {
            throw new NullPointerException("store is null,can't execute search.");
        }
        if (target == null) {
            throw new NullPointerException("dir is null,can't execute search.");
        }
        if (suffixFeature == null) {
            throw new NullPointerException("suffixFeature is null,can't execute search.");
        }
        // This is also thrown for a child that disappears during the walk, which aborts the search
        // with partial results already in store.
        if (!target.exists()) {
            throw new FileNotFoundException(LogUtils.formatError(target.getAbsolutePath(), "dir not found,can't execute search."));
        }
        // Files are matched by suffix and added as absolute paths; an empty suffix array adds
        // every file.
        if (target.isFile()) {
            if (isFileSuffixMatch(target.getName(), suffixFeature)) {
                store.add(target.getAbsolutePath());
            }
        } else if (target.isDirectory()) {
            File[] files = target.listFiles();
            // listFiles gives null on an I/O error, which is treated like an empty directory.
            if (files == null || files.length == 0) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                searchFiles(store, file, suffixFeature);
            }
        }
    }

    /**
     * 删除目标文件
     *
     * @param target the target file to delete
     * @throws IOException if the target file delete failed.
     */
    public static void deleteFile(File target) throws IOException {
        if (target == null) {
            throw new NullPointerException("file is null,can't execute delete this file.");
        }
        // A missing target throws NullPointerException, not IOException.
        if (!target.exists()) {
            throw new NullPointerException(LogUtils.formatError(target.getAbsolutePath(), "file is not exists,can't execute delete file."));
        }
        if (target.isFile()) {
            if (!target.delete()) {
                throw new IOException(LogUtils.formatError(target.getAbsolutePath(),
                        "target file delete failed,please check your limits of authority for write."));
            }

        } else if (target.isDirectory()) {
            // Children are deleted first because File.delete fails on a non-empty directory. The
            // first failure stops the walk, and whatever was already deleted stays gone.
            File[] files = target.listFiles();
            if (files != null && files.length != 0) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    deleteFile(file);
                }
            }
            if (!target.delete()) {
                throw new IOException(LogUtils.formatError(target.getAbsolutePath(),
                        "target file delete failed,please check your limits of authority for write."));
            }
        }
    }

    public static void deleteFile(String dirPath, String name) throws IOException {
        if (StringUtils.isBlank(dirPath) || StringUtils.isBlank(name)) {
            throw new NullPointerException("dir or name is null,can't execute delete file by dirPath and name description.");
        }
        File file = new File(dirPath, name);
        deleteFile(file);
    }

    /**
     * 删除文件
     *
     * @param dir  目标文件所属文件夹
     * @param name 目标文件名
     * @throws IOException if the target file delete failed.
     */
    public static void deleteFile(File dir, String name) throws IOException {
        // Unlike the String overload, dir must exist before the name is joined.
        if (StringUtils.isBlank(name) || dir == null || !dir.exists()) {
            throw new NullPointerException("dir or name is null,can't execute delete file by dir and name description.");
        }
        File file = new File(dir, name);
        deleteFile(file);
    }

    /**
     * 删除文件
     *
     * @param path the target file's path to delete.
     */
    public static void deleteFile(String path) throws IOException {
        if (StringUtils.isBlank(path)) {
            throw new NullPointerException("path is null,can't execute delete file by this path description.");
        }
        File file = new File(path);
        deleteFile(file);
    }

    /**
     * Match the fileName suffix is match the suffixFeature array style.
     *
     * @param fileName      the fileName to match.
     * @param suffixFeature the match suffixFeature array style.
     * @return Yes:means MATCH!
     */
    public static boolean isFileSuffixMatch(String fileName, String[] suffixFeature) {
        // No suffixes means a match. The comparison ignores case and needs no dot, so "txt"
        // matches both "a.TXT" and "atxt".
        if (suffixFeature == null || suffixFeature.length == 0) {
            return true;
        }
        boolean hasMatch = false;
        for (int i = 0; i < suffixFeature.length; i++) {
            String suffix = suffixFeature[i];
            if (fileName.length() >= suffix.length() && fileName.substring(fileName.length() - suffix.length()).equalsIgnoreCase(suffix)) {
                hasMatch = true;
                break;
            }
        }
        return hasMatch;
    }

    /**
     * to write file and close the IO.
     *
     * @param oldPath file source path.
     * @param newPath file dest path.
     * @throws IOException if the copy fails.
     */
    public static void copyFile(String oldPath, String newPath) throws IOException {
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        // A missing source returns silently; later errors are printed and thrown again, so callers
        // learn that a copy failed.
        if (!oldFile.exists()) {
            return;
        }
        try (InputStream inStream = new FileInputStream(oldFile)) {
            newFile.createNewFile();
            // Opening the stream truncates an existing destination. A missing parent folder ends
            // in an IOException.
            try (FileOutputStream fs = new FileOutputStream(newPath)) {
                int byteread = 0;
                byte[] buffer = new byte[1024];
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 复制文件夹内所有文件到指定文件夹，见 util.FileUtils.copyDirectory
     */
    public static void copyDir(File dir, File targetDir) throws IOException {
        bravevex.lonicera.util.FileUtils.copyDirectory(dir, targetDir);
    }
}
