/*
 * Static helpers that copy, move, delete, name, read and write local files, and that copy bundled
 * assets to disk. The directory copy and move walk the tree recursively and send every regular
 * file through copyFile(File, File). A target that already exists with the same length is skipped,
 * so a second run only copies entries whose size differs. Deletion goes through deleteRecursively,
 * which removes children before their folder and throws IOException at the first delete that
 * fails. No method keeps state between calls, and each opens and closes its own streams.
 */
package bravevex.lonicera.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * file操作工具类
 */
public class FileUtils {

    /**
     * 将文件复制为指定文件
     *
     * @param fromFilePath 原文件路径
     * @param toFilePath   新文件路径
     * @throws IOException
     */
    public static void copyFile(String fromFilePath, String toFilePath) throws IOException {
        File fromFile = new File(fromFilePath);
        File toFile = new File(toFilePath);
        // Delegates to the File overload, so overwrite and stream-closing behaviour are the same
        // for both.
        copyFile(fromFile, toFile);
    }

    /**
     * 将文件复制为指定文件(覆盖已有目标文件)
     *
     * @param fromFile 原文件
     * @param toFile   新文件
     * @throws IOException
     */
    public static void copyFile(File fromFile, File toFile) throws IOException {
        // Both streams start as null so the finally block can tell which were opened; if opening
        // toFile fails, the already opened input is still closed.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(fromFile);
            // FileOutputStream truncates an existing toFile, which is why the copy overwrites
            // rather than appends; a missing parent folder makes this throw FileNotFoundException.
            out = new FileOutputStream(toFile);
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4096-byte chunks until read signals end of stream, so memory use stays
            // fixed whatever the file size.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            // Close failures are only printed, so an exception from the copy loop is the one the
            // caller sees.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 复制文件夹内所有文件到指定文件夹（已存在且大小相同的文件跳过）
     *
     * @param dir      原文件夹路径
     * @param targetDir     新文件夹路径
     * @throws IOException
     */
    public static void copyDirectory(File dir, File targetDir) throws IOException {
        // listFiles returns null when dir is not a readable directory. In that case, as with an
        // empty folder, nothing is copied and targetDir is not created.
        File[] list = dir.listFiles();
        if (list != null && list.length > 0) {
            // mkdirs returning false means the folder could not be made; that is reported as
            // FileNotFoundException carrying the absolute path.
            if (!targetDir.exists()) {
                boolean success = targetDir.mkdirs();
                if (!success) {
                    throw new FileNotFoundException(targetDir.getAbsolutePath());
                }
            }
            for (int i = 0; i < list.length; i++) {
                File tmpFile = list[i];
                File targetFile = new File(targetDir, tmpFile.getName());
                if (tmpFile.isFile()) {
                    // Length alone decides the skip: a 10-byte source over an existing 10-byte
                    // target is not copied even if the bytes differ, while over a 9-byte target it
                    // is.
                    if (targetFile.exists() && (targetFile.length() == tmpFile.length())) {
                        continue;
                    }
                    copyFile(tmpFile, targetFile);
                } else {
                    // Anything that is not a regular file is treated as a folder; its counterpart
                    // is made and the walk recurses, with the mkdirs result ignored.
                    targetFile.mkdirs();
                    copyDirectory(tmpFile, targetFile);
                }
            }
        }
    }

    /**
     * 复制指定路径的文件到指定文件夹
     *
     * @param paths   文件路径
     * @param toFile  新文件夹路径
     * @throws IOException
     */
    public static void copyFiles(List<String> paths, File toFile) throws IOException {
        // A null or empty list returns before the target folder is created.
        if (paths == null || paths.isEmpty()) {
            return;
        }
        if (!toFile.exists()) {
            boolean success = toFile.mkdirs();
            if (!success) {
                throw new FileNotFoundException(toFile.getAbsolutePath());
            }
        }
        for (int i = 0; i < paths.size(); i++) {
            File tmpFile = new File(paths.get(i));
            // Only the file's own name is kept, so two paths ending in the same name write one
            // target, the later overwriting the earlier.
            copyFile(tmpFile, new File(toFile.getAbsolutePath() + File.separator + tmpFile.getName()));
        }
    }

    /**
     * 移动文件夹内所有文件到指定文件夹(复制后删除原文件)
     *
     * @param dir      原文件夹路径
     * @param targetDir     新文件夹路径
     * @throws IOException
     */
    public static void moveDirectory(File dir, File targetDir) throws IOException {
        // Same walk as copyDirectory, but each source entry is deleted once handled; a source file
        // whose target already has the same length is deleted without being copied.
        File[] list = dir.listFiles();
        if (list != null && list.length > 0) {
            if (!targetDir.exists()) {
                boolean success = targetDir.mkdirs();
                if (!success) {
                    throw new FileNotFoundException(targetDir.getAbsolutePath());
                }
            }
            for (int i = 0; i < list.length; i++) {
                File tmpFile = list[i];
                File targetFile = new File(targetDir, tmpFile.getName());
                if (tmpFile.isFile()) {
                    if (!targetFile.exists() || targetFile.length() != tmpFile.length()) {
                        copyFile(tmpFile, targetFile);
                    }
                    // File.delete reports failure by returning false, which is ignored here, so a
                    // file that can't be removed stays in the source without any error.
                    try {
                        tmpFile.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    targetFile.mkdirs();
                    moveDirectory(tmpFile, targetFile);
                    // The source folder is deleted only after its contents were moved, because
                    // File.delete can't remove a folder that still holds entries.
                    try {
                        tmpFile.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 返回一个不存在的文件对象(不创建文件)
     */
    public static File createUniqueFile(File parent) {
        // Null means no extension is appended.
        return createUniqueFile(parent, null);
    }

    /**
     * 返回一个不存在的文件对象(不创建文件)
     */
    public static File createUniqueFile(File parent, String ext) {
        // Loops until a generated name is absent from parent; with ext "jpg" the candidate is the
        // generated name followed by ".jpg".
        while (true) {
            String name = IdGenerator.generate();
            if (!TextUtils.isEmpty(ext)) {
                name += ("." + ext);
            }
            File file = new File(parent, name);
            if (!file.exists()) {
                return file;
            }
        }
    }

    /**
     * 判断是否是安卓外部存储的目录
     */
    public static boolean isExternalStoragePath(String path) {
        // The trailing slash makes this a whole-folder prefix test: a path equal to the root with
        // no slash returns false, and so does a sibling whose name merely begins with the root's
        // name.
        String externalPath = Environment.getExternalStorageDirectory().getPath() + "/";
        return (path != null && path.startsWith(externalPath));
    }

    /**
     * 删除指定文件或文件夹(支持目录递归删除)
     *
     * @param path 文件或文件夹路径
     * @throws IOException
     */
    public static void deleteFile(String path) throws IOException {
        // A path that StringUtils.isBlank accepts raises NullPointerException, not IOException, so
        // callers catching only IOException won't see it.
        if (StringUtils.isBlank(path)) {
            throw new NullPointerException("path is null," + "can't execute delete file by this path description.");
        }
        File file = new File(path);
        deleteRecursively(file);
    }

    /**
     * 递归删除文件
     *
     * @param file 文件对象
     * @throws IOException
     */
    public static void deleteRecursively(File file) throws IOException {
        if (file == null) {
            throw new NullPointerException("file is null," + "can't execute delete this file.");
        }
        // A missing file counts as already deleted and returns quietly.
        if (!file.exists()) {
            return;
        }

        // An entry that exists but is neither a regular file nor a folder is left alone without
        // error.
        if (file.isFile()) {
            boolean success = file.delete();
            if (!success) {
                throw new IOException(TagFormatter.format(file.getAbsolutePath(),
                        "target file delete failed,please check your limits of authority for write."));
            }
        } else if (file.isDirectory()) {
            // listFiles gives null for an unreadable folder; then no children are removed, and the
            // folder delete below fails if entries remain.
            File[] childFiles = file.listFiles();
            if (childFiles != null && childFiles.length != 0) {
                for (int i = 0; i < childFiles.length; i++) {
                    File childFile = childFiles[i];
                    deleteRecursively(childFile);
                }
            }
            // The folder goes only after all its children, since a non-empty folder can't be
            // removed; the first failure aborts with IOException and leaves the rest in place.
            boolean success = file.delete();
            if (!success) {
                throw new IOException(TagFormatter.format(file.getAbsolutePath(),
                        "target file delete failed,please check your limits of authority for write."));
            }
        }
    }


    /**
     * 把文本写入文件
     *
     * @param append 为 false 时覆盖原有内容
     */
    public static void writeString(File file, String content, String charset, boolean append) throws IOException {
        // With append false the file is truncated on open; an unknown charset name then throws
        // UnsupportedEncodingException after that, leaving the file empty.
        OutputStream out = new FileOutputStream(file, append);
        try {
            out.write(content.getBytes(charset));
        } finally {
            out.close();
        }
    }

    /**
     * 读出文件的全部文本
     */
    public static String readString(File file, String charset) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The whole file is buffered in 8192-byte chunks and decoded once at the end, so a
            // multi-byte character split across two chunks still decodes correctly.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString(charset);
        } finally {
            in.close();
        }
    }

    /**
     * 把 assets 中 assetDir 目录下的文件复制到 dir；已存在的文件不覆盖，复制失败的文件跳过
     */
    public static void copyAssets(Context context, String assetDir, File dir) {
        String[] names;
        try {
            // A failing or null listing ends the method silently with nothing copied.
            names = context.getAssets().list(assetDir);
        } catch (IOException e) {
            return;
        }
        if (names == null) {
            return;
        }
        // The mkdirs result is ignored; if dir can't be made, each FileOutputStream fails and that
        // asset is skipped.
        dir.mkdirs();
        for (String name : names) {
            File target = new File(dir, name);
            // Existing targets are never overwritten, even when their size differs from the asset.
            if (target.exists()) {
                continue;
            }
            try {
                InputStream in = context.getAssets().open(assetDir + "/" + name);
                OutputStream out;
                try {
                    // If the output can't be opened, the input is closed here before rethrowing,
                    // because the finally below only runs once both streams exist.
                    out = new FileOutputStream(target);
                } catch (IOException e) {
                    in.close();
                    throw e;
                }
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } catch (IOException e) {
                // Any IOException removes the partly written target, so a later run, which skips
                // existing files, tries that asset again.
                target.delete();
            }
        }
    }
}
