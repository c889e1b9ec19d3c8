/*
 * Copies Uri content into files from TempFileManager and converts between Uri strings and file
 * paths. Each copy opens a read-only descriptor through the ContentResolver and streams it with
 * FileIoUtils. An IOException is printed and the method then returns null or false.
 */
package bravevex.lonicera.util;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.files.TempFileManager;

public class UriUtils {

    /**
     * 复制文件到临时文件
     */
    public static File copyUriToTempFile(Context context, Uri sourceUri) {
        // Passes the fixed name "temp", the same name used by copyPathToTempUri and by the
        // fallback in copyUriToCacheFile.
        String fileName = "temp";
        File file = TempFileManager.getFile(context, fileName);
        // try-with-resources closes the stream and then the descriptor. A missing source raises
        // FileNotFoundException, an IOException, so the method returns null.
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(sourceUri, "r");
             FileInputStream inputStream = new FileInputStream(descriptor.getFileDescriptor())) {
            FileIoUtils.writeStream(file.getAbsolutePath(), inputStream, false);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * 将Uri转路径
     */
    public static String uriToPath(String uriString) {
        if (TextUtils.isEmpty(uriString)) {
            return uriString;
        }
        if (uriString.startsWith("/")) {
            return uriString;
        }
        return Uri.parse(uriString).getPath();
    }

    /**
     * uri集合转List<String>
     */
    public static List<String> uriListToStrings(List<Uri> uris) {
        // Returns null, not an empty list, for null or empty input.
        if (uris == null || uris.isEmpty()) {
            return null;
        }
        List<String> uriStrings = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) {
            uriStrings.add(uris.get(i).toString());
        }
        return uriStrings;
    }


    /**
     * 将Uri数据复制到指定路径
     */
    public static boolean copyUriToFile(Context context, Uri sourceUri, String targetFileName) {
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(sourceUri, "r");
             FileInputStream inputStream = new FileInputStream(descriptor.getFileDescriptor())) {
            FileIoUtils.writeStream(targetFileName, inputStream, false);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Uri copyPathToTempUri(String sourcePath) {
        String fileName = "temp";
        File file = TempFileManager.getFile(LoniceraApplication.getInstance(), fileName);
        // Same rule as uriToPath: a leading "/" marks a plain path, and anything else is parsed as
        // a Uri.
        String srcPath = sourcePath.startsWith("/") ? sourcePath : Uri.parse(sourcePath).getPath();
        try {
            FileUtils.copyFile(srcPath, file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // A failed copy returns null. Otherwise the temp file is handed out through
        // FileUris.getFileUri.
        return FileUris.getFileUri(LoniceraApplication.getInstance(), file);
    }

    /**
     * 复制Uri数据到缓存文件
     */
    public static File copyUriToCacheFile(Context context, Uri sourceUri) {
        // The name falls back in steps: the document's display name reduced to its last segment,
        // then the last segment of the Uri path, then "temp". For example, a Uri ending in /1234
        // with no display name yields "1234".
        androidx.documentfile.provider.DocumentFile documentFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, sourceUri);
        String fileName = null;
        if (documentFile != null) {
            fileName = documentFile.getName();
        }
        if (!TextUtils.isEmpty(fileName)) {
            fileName = new File(fileName).getName();
        }
        if (!isPlainFileName(fileName)) {
            fileName = new File(sourceUri.getPath()).getName();
        }
        if (!isPlainFileName(fileName)) {
            fileName = "temp";
        }
        File file = TempFileManager.getFile(context, fileName);
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(sourceUri, "r");
             FileInputStream inputStream = new FileInputStream(descriptor.getFileDescriptor())) {
            FileIoUtils.writeStream(file.getAbsolutePath(), inputStream, false);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    private static boolean isPlainFileName(String name) {
        // A plain name is non-empty, is not "." or "..", and has no forward or back slash, so it
        // stays a single path segment.
        return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

}
